/*
 * Spring Boot web service that loads the library's Spring, Dubbo, database and web configurations
 * and serves one POST endpoint. A call to /notes becomes a TrafficParam addressed to this
 * application's noteService bean and its save method. The request goes through the injected
 * gateway proxy. The stored text comes back in a WebMap with the configured greeting. The service
 * also supplies the MqProducer bean webLogSender.
 */
package cn.melvoza.example;

import cn.melvoza.izen.ApiGatewayProxy;
import cn.melvoza.izen.DubboIzenConfig;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.model.WebMap;
import cn.melvoza.spring.CommonConfig;
import cn.melvoza.spring.DruidConfig;
import cn.melvoza.spring.DubboConsumerConfig;
import cn.melvoza.spring.DubboModuleServiceConfig;
import cn.melvoza.spring.DubboServerConfig;
import cn.melvoza.spring.MybatisConfig;
import cn.melvoza.stubs.MqLogStub;
import cn.melvoza.transfer.mq.MqProducer;
import cn.melvoza.util.IConfig;
import cn.melvoza.web.RestExceptionHandler;
import cn.melvoza.web.WebMvcConfig;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service: the caller's part of the library and no more.
 */
@SpringBootApplication
@RestController
@Import({CommonConfig.class, DubboServerConfig.class, DubboModuleServiceConfig.class, DubboConsumerConfig.class,
        DubboIzenConfig.class, DruidConfig.class, MybatisConfig.class, WebMvcConfig.class, RestExceptionHandler.class})
public class ExampleApp {
    @Autowired
    private ApiGatewayProxy apiGatewayProxy;

    // Filled from the greeting property at startup; the placeholder has no default, so Spring
    // fails to start if no source defines greeting.
    @Value("${greeting}")
    private String greeting;

    /** The MQ stand-in takes the access log. */
    @Bean
    public MqProducer webLogSender() {
        return new MqLogStub();
    }

    /** Stores the text through the gateway and this service's own module bean noteService. */
    @PostMapping("/notes")
    public WebMap save(@RequestParam String text) {
        // The path names the application, the bean and the method, so this reaches
        // NoteService.save; the text goes as request data under the key text.
        TrafficParam resp = apiGatewayProxy.execute(new TrafficParam()
                .setPath(IConfig.APPLICATION_NAME, "noteService", "save").addReqData("text", text));
        // stored is the value NoteService read back and put under the response key text.
        return new WebMap().add("stored", resp.getResp("text")).add("greeting", greeting);
    }

    public static void main(String[] args) {
        // The listener is added before the context starts, so configuration changes pulled while
        // the service runs are logged with the map handed to it.
        IConfig.getInstance().addNotify(map -> LoggerFactory.getLogger(ExampleApp.class).info("config changed: " + map));
        SpringApplication.run(ExampleApp.class, args);
    }
}
