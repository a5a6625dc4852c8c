/*
 * STAND-IN for the izen platform around a service: one program that starts ZooKeeper (real, in process) and
 * the stand-ins for the gateway, izen-auth, the config center, the file service and the monitoring agent,
 * with the settings of platform.properties beside it.
 */
package cn.melvoza.stubs;

import cn.melvoza.izen.ApiGateway;
import cn.melvoza.izen.ModuleService;
import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class PlatformStub {

    public static ServerCnxnFactory startZooKeeper(int port) throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        return factory;
    }

    public static <T> ServiceConfig<T> export(Class<T> type, T ref, String group, RegistryConfig registry, int port) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        ApplicationConfig application = new ApplicationConfig("izen-platform");
        application.setQosEnable(false);
        service.setApplication(application);
        service.setRegistry(registry);
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(type);
        service.setRef(ref);
        service.setGroup(group);
        service.setVersion("1.0");
        service.export();
        return service;
    }

    public static ServiceConfig<ApiGateway> exportGateway(RegistryConfig registry, int port) {
        ApplicationConfig application = new ApplicationConfig("izen-gateway");
        application.setQosEnable(false);
        return export(ApiGateway.class, new GatewayStub(application, registry), null, registry, port);
    }

    public static ServiceConfig<ModuleService> exportAuth(RegistryConfig registry, int port, String valid, String multiTenant) {
        AuthStub auth = new AuthStub(Arrays.asList(valid.split(",")), Arrays.asList(multiTenant.split(",")));
        return export(ModuleService.class, auth, "izen-auth", registry, port);
    }

    public static void main(String[] args) throws Exception {
        IConfig.propFileName = "platform.properties";
        IConfig config = IConfig.getInstance();
        startZooKeeper(Integer.parseInt(config.get("zookeeper.port")));
        RegistryConfig registry = new RegistryConfig(config.get("dubbo.registry.address"));
        int port = Integer.parseInt(config.get("dubbo.port"));
        exportGateway(registry, port);
        exportAuth(registry, port, config.get("auth.validtokens"), config.get("auth.multitenanttokens"));
        ConfigCenterStub.start(Integer.parseInt(config.get("configcenter.port")), new File(config.get("configcenter.file")));
        FileServiceStub.start(Integer.parseInt(config.get("fileservice.port")), new File(config.get("fileservice.dir")));
        MonitorAgentStub.start(1988);
        System.out.println("izen platform stand-in is up.");
    }
}
