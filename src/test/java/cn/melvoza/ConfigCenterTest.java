/*
 * Serves a properties file over HTTP with ConfigCenterStub and points IConfig at it through system
 * properties. It then follows one value through the first pull, a concurrent read, Spring
 * placeholder resolution, a change notice and deletion of the file.
 */
package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.stubs.ConfigCenterStub;
import cn.melvoza.util.IConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class ConfigCenterTest {

    static class Holder {
        @Value("${remote}")
        String remote;
    }

    /**
     * Sets the modification time a second ahead, so each rewrite counts as newer even when it
     * falls in the same second as the one before.
     */
    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(System.currentTimeMillis() + 1000);
    }

    @Test
    void pullsRefreshesAndNotifies() throws Exception {
        // a second thread asks for a value while the first pull of init is still waiting for the center
        String[] seen = new String[1];
        Thread reader = new Thread(() -> seen[0] = IConfig.getInstance().get("remote"));
        // The first call of lastModified on this file starts reader and waits up to a second for
        // it, so the read happens while that call is still in progress.
        File file = new File(File.createTempFile("center", ".properties").getPath()) {
            @Override
            public long lastModified() {
                if (reader.getState() == Thread.State.NEW) {
                    reader.start();
                    try {
                        reader.join(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return super.lastModified();
            }
        };
        // Keys carry the demo.default prefix, which get("remote") resolves.
        write(file, "demo.default.remote=center\ndemo.default.overridden=center\nother.default.remote=no\n");
        int port = ConfigCenterStub.start(0, file).getAddress().getPort();
        System.setProperty("jsapplication.config.svr", "http://127.0.0.1:" + port + "/config");
        System.setProperty("jsapplication.config.checkinterval", "2");
        // The file also sets demo.default.overridden; the JVM value must win, as asserted below.
        System.setProperty("overridden", "jvm");
        IConfig config = IConfig.getInstance();
        assertEquals("center", config.get("remote"));
        reader.join();
        // The reader waited for init and saw the pulled value, not null.
        assertEquals("center", seen[0]);
        assertEquals("jvm", config.get("overridden"));

        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Holder.class)
                .web(WebApplicationType.NONE).run()) {
            assertEquals("center", context.getBean(Holder.class).remote);
        }

        BlockingQueue<Map<String, String>> notices = new ArrayBlockingQueue<>(10);
        config.addNotify(notices::add);
        write(file, "demo.default.remote=changed\n");
        // Waits up to 10 seconds for the notice; its map carries the full prefixed key.
        assertEquals("changed", notices.poll(10, TimeUnit.SECONDS).get("demo.default.remote"));
        assertEquals("changed", config.get("remote"));
        // getDifferent gives the earlier value and then the current one.
        assertArrayEquals(new String[]{"center", "changed"}, config.getDifferent("demo.default", "remote"));

        file.delete();
        // Once the file is gone, the last pulled value is still returned.
        Thread.sleep(3000);
        assertEquals("changed", config.get("remote"));
        config.stop();
    }
}
