/*
 * Starts a full Spring Boot web app on a random port and checks the auth interceptor, access
 * logging and CORS answers over real HTTP. The app uses a Dubbo registry on an embedded ZooKeeper,
 * with gateway and auth services exported through PlatformStub. Tests run in @Order sequence and
 * share static state: the context, the exported gateway and the message list filled by the
 * MqProducer bean. Order 4 unexports the gateway, so every check that needs a working gateway must
 * come before it; order 5 then expects a preflight to answer 200 with the gateway gone.
 */
package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.izen.ApiGateway;
import cn.melvoza.izen.ApiGatewayProxy;
import cn.melvoza.izen.DubboIzenConfig;
import cn.melvoza.spring.CommonConfig;
import cn.melvoza.spring.DubboConsumerConfig;
import cn.melvoza.stubs.PlatformStub;
import cn.melvoza.transfer.mq.Message;
import cn.melvoza.transfer.mq.MqProducer;
import cn.melvoza.util.BaseException;
import cn.melvoza.util.IConfig;
import cn.melvoza.web.AuthInterceptor;
import cn.melvoza.web.RestExceptionHandler;
import cn.melvoza.web.WebMvcConfig;

import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebTest {
    /**
     * VALID is handed to exportAuth as the accepted token and MULTI as the multi-tenant one; any
     * other token, such as "bad.token", counts as refused.
     */
    static final String VALID = "eyJpZCI6InUxIn0.valid";
    static final String MULTI = "eyJpZCI6InUyIn0.multi";
    static ServletWebServerApplicationContext context;
    static ServiceConfig<ApiGateway> gateway;
    /**
     * Filled by the webLogSender bean so the tests can read the access-log messages; it is
     * copy-on-write because request threads add to it while the test thread reads.
     */
    static List<Message> messages = new CopyOnWriteArrayList<>();

    @RestController
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    @Import({CommonConfig.class, DubboConsumerConfig.class, DubboIzenConfig.class, WebMvcConfig.class,
            RestExceptionHandler.class})
    static class App {
        // messages::add implements MqProducer's single publish method, so each published message
        // lands in the shared list.
        @Bean
        public MqProducer webLogSender() {
            return messages::add;
        }

        @GetMapping({"/hello", "/open/hello"})
        public String hello() {
            return "hello";
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The ZooKeeper port is chosen first so the registry address can go into
        // dubbo.registry.address before the Spring context reads it. The IConfig keys are put in
        // before startup for the same reason.
        int zk = DubboTest.freePort();
        RegistryConfig registry = new RegistryConfig("zookeeper://127.0.0.1:" + zk);
        System.setProperty("dubbo.registry.address", registry.getAddress());
        IConfig config = IConfig.getInstance();
        config.getIconfig().put(config.getRealKey("web.authinterceptor"), "Y");
        config.getIconfig().put(config.getRealKey("web.authinterceptor.excludeurl"), "/open/**");
        config.getIconfig().put(config.getRealKey("web.log.topic"), "accesslog");
        // ZooKeeper must be running before the services are exported to the registry.
        PlatformStub.startZooKeeper(zk);
        int port = DubboTest.freePort();
        // The gateway and the auth service share one Dubbo port. The gateway's ServiceConfig is
        // kept so that order 4 can unexport it.
        gateway = PlatformStub.exportGateway(registry, port);
        PlatformStub.exportAuth(registry, port, VALID, MULTI);
        // server.port=0 lets Spring pick a free port, which get reads back through
        // getWebServer().getPort().
        context = (ServletWebServerApplicationContext) new SpringApplicationBuilder(App.class)
                .properties("server.port=0").run();
    }

    /**
     * Sends a GET with the token in the "jstoken" header when it is not null, plus any extra
     * headers given as name, value pairs. Only the body is returned, so callers detect refusals by
     * the errCode text in it.
     */
    static String get(String path, String token, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + context.getWebServer().getPort() + path));
        if (token != null) {
            request.header("jstoken", token);
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(1)
    void tokenCheckAnswers() throws Exception {
        assertEquals("hello", get("/hello", VALID));
        // Expected codes: no token gives AUTH01, a refused token gives AUTH05 with the auth
        // message, and a multi-tenant token gives AUTH98 with the delegate ids.
        assertTrue(get("/hello", null).contains("\"errCode\":\"AUTH01\""));
        String refused = get("/hello", "bad.token");
        assertTrue(refused.contains("\"errCode\":\"AUTH05\"") && refused.contains("token is invalid."), refused);
        String multi = get("/hello", MULTI);
        assertTrue(multi.contains("\"errCode\":\"AUTH98\"") && multi.contains("\"delegate_userid\":\"u1,u2\""), multi);
        assertEquals("hello", get("/open/hello", null));
        // An Origin header on an excluded path must not change the answer.
        assertEquals("hello", get("/open/hello", null, "Origin", "http://other.example"));
    }

    @Test
    @Order(2)
    void accessLogCarriesTheTokensId() throws Exception {
        // Cleared first, because the requests of order 1 may have logged too.
        messages.clear();
        get("/hello?q=1", VALID);
        // The access log arrives asynchronously, so this polls up to 20 × 100 ms = 2 s; if nothing
        // arrives, get(0) throws.
        for (int i = 0; i < 20 && messages.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Message message = messages.get(0);
        assertEquals("accesslog", message.getTopic());
        assertEquals("MELVOZA.UMP.WEB.ACCESSLOG", message.getMsgDetailType());
        String body = new String(message.getBody(), "UTF-8");
        // The "offsets" header holds lengths separated by ";" whose sum must equal the body
        // length; for example, "2;5" fits a 7-character body.
        int sum = 0;
        for (String n : message.getHeaders().get("offsets").split(";")) {
            sum += Integer.parseInt(n);
        }
        assertEquals(body.length(), sum);
        // The body must start with the id u1 carried by the token and end with the path followed
        // by the query parameters as JSON.
        assertTrue(body.startsWith("u1") && body.endsWith("/hello{\"q\":\"1\"}"), body);
    }

    @Test
    @Order(3)
    void deprecatedInterceptorReadsTheAttribute() throws Exception {
        // The interceptor is built by hand with a null second argument, outside the Spring chain,
        // and reads the token from the "jstoken" request attribute instead of the header.
        AuthInterceptor legacy = new AuthInterceptor(context.getBean(ApiGatewayProxy.class), null);
        HandlerMethod handler = new HandlerMethod(new App(), App.class.getMethod("hello"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hello");
        BaseException noToken = assertThrows(BaseException.class,
                () -> legacy.preHandle(request, new MockHttpServletResponse(), handler));
        assertEquals("AUTH01", noToken.getErrcode());
        request.setAttribute("jstoken", VALID);
        assertTrue(legacy.preHandle(request, new MockHttpServletResponse(), handler));
        MockHttpServletRequest preflight = new MockHttpServletRequest("OPTIONS", "/hello");
        preflight.addHeader("Origin", "http://other.example");
        preflight.addHeader("Access-Control-Request-Method", "GET");
        // A CORS preflight whose handler is not a HandlerMethod must pass without any token.
        assertTrue(legacy.preHandle(preflight, new MockHttpServletResponse(), new Object()));
    }

    @Test
    @Order(4)
    void gatewayDownAnswersAuth03() throws Exception {
        // Waits 1 s after unexporting so the registry change can reach the consumer; a valid token
        // must then give AUTH03.
        gateway.unexport();
        Thread.sleep(1000);
        assertTrue(get("/hello", VALID).contains("\"errCode\":\"AUTH03\""));
    }

    @Test
    @Order(5)
    void preflightIsAnsweredWithoutCredentials() throws Exception {
        HttpRequest preflight = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + context.getWebServer().getPort() + "/hello"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .headers("Origin", "http://other.example", "Access-Control-Request-Method", "GET",
                        "Access-Control-Request-Headers", "jstoken").build();
        java.net.http.HttpResponse<String> answer = HttpClient.newHttpClient().send(preflight,
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals("*", answer.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // Requires a wildcard origin and no Allow-Credentials header, even though the preflight
        // asks for the jstoken header.
        assertFalse(answer.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
    }
}
