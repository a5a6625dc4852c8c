/*
 * Supplies Brave Tracing to Dubbo's extension lookup when zipkin.host is configured, reporting
 * spans asynchronously over HTTP to that address; otherwise, and for other types, it returns null.
 */
package cn.melvoza.spring;

import brave.Tracing;
import brave.sampler.Sampler;

import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.common.extension.ExtensionFactory;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;

import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Sender;
import zipkin2.reporter.okhttp3.OkHttpSender;

public class TracingExtensionFactory  implements  ExtensionFactory{
    @Override
    public <T> T getExtension(Class<T> type, String name) {
        if(IConfig.getInstance().get("zipkin.host")==null) return  null;
        if(type != Tracing.class)  return  null;

        // Each call builds a new Tracing with its own reporter and sender. A sampler rate of 1.0
        // records every trace, and the name argument is ignored.
        return (T) Tracing.newBuilder()
                .localServiceName(IConfig.getInstance().get("jsapplication.name"))
                .spanReporter(this.spanReporter())
                .sampler(Sampler.create(1.0f))
                .build();
    }

    AsyncReporter<Span> spanReporter() {
        // On close, the reporter waits up to 500 ms to flush pending spans.
        return AsyncReporter.builder(sender()).closeTimeout(500, TimeUnit.MILLISECONDS).build();
    }
    @Bean
    public Sender sender(){
        return OkHttpSender.create(IConfig.getInstance().get("zipkin.host"));
    }
}
