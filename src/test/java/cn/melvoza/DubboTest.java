/*
 * Runs the gateway path end to end in one JVM. PlatformStub starts ZooKeeper and exports an
 * ApiGateway, and a Spring context with the Dubbo configs and an Echo bean serves the calls. A
 * local HttpServer collects the span posts sent to zipkin.host. All tests share this static setup
 * and run in order, because the last test unexports the gateway.
 */
package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.izen.ApiGateway;
import cn.melvoza.izen.ApiGatewayProxy;
import cn.melvoza.izen.DubboIzenConfig;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.spring.CommonConfig;
import cn.melvoza.spring.DubboConsumerConfig;
import cn.melvoza.spring.DubboModuleServiceConfig;
import cn.melvoza.spring.DubboServerConfig;
import cn.melvoza.stubs.PlatformStub;
import cn.melvoza.util.BaseException;
import cn.melvoza.util.IConfig;
import cn.melvoza.util.Result;

import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DubboTest {
    static ConfigurableApplicationContext context;
    static ServiceConfig<ApiGateway> gateway;
    /**
     * HttpServer handler threads append to this list while a test thread reads it, hence the
     * copy-on-write list.
     */
    static List<String> spans = new CopyOnWriteArrayList<>();

    @Import({CommonConfig.class, DubboServerConfig.class, DubboModuleServiceConfig.class,
            DubboConsumerConfig.class, DubboIzenConfig.class})
    static class App {
        // The bean name echo comes from the method name and is the middle part of each call's
        // path.
        @Bean
        public Echo echo() {
            return new Echo();
        }
    }

    /**
     * Gives the gateway three outcomes: a normal reply, a BaseException, and any other exception.
     */
    public static class Echo {
        public TrafficParam echo(TrafficParam req) {
            TrafficParam resp = new TrafficParam(req).setResult(Result.SUCCESS);
            // Copies the request's text into the reply under the key echo.
            resp.setRespData("echo", req.getReq("text"));
            return resp;
        }

        public TrafficParam refuse(TrafficParam req) {
            throw new BaseException("BIZ01", "bad input");
        }

        public TrafficParam crash(TrafficParam req) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns that port's
     * number.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int zk = freePort();
        String registry = "zookeeper://127.0.0.1:" + zk;
        // Set as JVM properties, which IConfig ranks above its files, before the context is built.
        System.setProperty("dubbo.registry.address", registry);
        System.setProperty("dubbo.service.server.port", String.valueOf(freePort()));
        HttpServer zipkin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zipkin.createContext("/api/v2/spans", exchange -> {
            // Span posts arrive gzip-compressed; each body is unzipped and kept as UTF-8 text.
            spans.add(new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8"));
            // Status 202 with length -1 sends no response body.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        zipkin.start();
        IConfig config = IConfig.getInstance();
        // Put under the prefixed real key so IConfig lookups of zipkin.host return this server's
        // URL.
        config.getIconfig().put(config.getRealKey("zipkin.host"),
                "http://127.0.0.1:" + zipkin.getAddress().getPort() + "/api/v2/spans");
        // ZooKeeper starts first, so the registry address set above is live when the gateway and
        // the context connect.
        PlatformStub.startZooKeeper(zk);
        gateway = PlatformStub.exportGateway(new RegistryConfig(registry), freePort());
        context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run();
    }

    /**
     * demo is the application part of the path, and every call sends text=hi.
     */
    static TrafficParam call(String service, String method) {
        TrafficParam req = new TrafficParam().setPath("demo", service, method).addReqData("text", "hi");
        return context.getBean(ApiGatewayProxy.class).execute(req);
    }

    @Test
    @Order(1)
    void gatewayReachesTheProvidersBean() {
        TrafficParam resp = call("echo", "echo");
        assertTrue(resp.ok());
        assertEquals("hi", resp.getResp("echo"));
    }

    @Test
    @Order(2)
    void errorsComeBackAsCodes() {
        // Unknown bean gives IZEN001 and unknown method gives IZEN002. A BaseException comes back
        // as FAIL with its own code and message, and any other exception comes back as IZEN000.
        assertEquals("IZEN001", call("missing", "echo").getErrCode());
        assertEquals("IZEN002", call("echo", "missing").getErrCode());
        TrafficParam refused = call("echo", "refuse");
        assertEquals(Result.FAIL, refused.getResult());
        assertEquals("BIZ01", refused.getErrCode());
        assertEquals("bad input", refused.getErrMsg());
        assertEquals("IZEN000", call("echo", "crash").getErrCode());
        // An unknown application gives IZEN003.
        TrafficParam unknown = new TrafficParam().setPath("nowhere", "echo", "echo");
        assertEquals("IZEN003", context.getBean(ApiGatewayProxy.class).execute(unknown).getErrCode());
    }

    @Test
    @Order(3)
    void batchRunsEachRequest() {
        // Replies come back in request order, a then b.
        List<TrafficParam> resp = context.getBean(ApiGateway.class).executeBatch(Arrays.asList(
                new TrafficParam().setPath("demo", "echo", "echo").addReqData("text", "a"),
                new TrafficParam().setPath("demo", "echo", "echo").addReqData("text", "b")));
        assertEquals("a", resp.get(0).getResp("echo"));
        assertEquals("b", resp.get(1).getResp("echo"));
    }

    @Test
    @Order(4)
    void tracedCallsReachZipkin() throws Exception {
        String all = "";
        // Polls every 200 ms, at most 50 times (about 10 seconds), until both client and server
        // spans have arrived.
        for (int i = 0; i < 50 && !(all.contains("\"CLIENT\"") && all.contains("\"SERVER\"")); i++) {
            Thread.sleep(200);
            all = String.join("", spans);
        }
        assertTrue(all.contains("\"kind\":\"CLIENT\"") && all.contains("\"kind\":\"SERVER\""), all);
    }

    @Test
    @Order(5)
    void proxyGivesNullWithoutGateway() throws Exception {
        // Runs last because the other tests need the gateway; after a second the proxy returns
        // null instead of throwing.
        gateway.unexport();
        Thread.sleep(1000);
        assertNull(call("echo", "echo"));
    }
}
