package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.util.JedisConfig;
import cn.melvoza.util.JedisUtil;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RedisTest {

    /**
     * Writes and reads back key "melvoza:<mode>" with the mode name as its value, so a working
     * round trip returns the mode; close runs in finally even when execute throws. The master name
     * "melvoza" matches the name the sentinel config monitors.
     */
    static String setAndGet(String mode, String servers) throws Exception {
        JedisConfig config = new JedisConfig();
        config.setMode(mode);
        config.setServers(servers);
        config.setMastername("melvoza");
        JedisUtil redis = new JedisUtil();
        redis.setConfig(config);
        redis.initial();
        try {
            redis.execute(jedis -> jedis.set("melvoza:" + mode, mode));
            return redis.execute(jedis -> jedis.get("melvoza:" + mode));
        } finally {
            redis.close();
        }
    }

    @Test
    void singleMode() throws Exception {
        assertEquals("single", setAndGet("single", "127.0.0.1:6379"));
    }

    @Test
    void sentinelMode() throws Exception {
        int port = DubboTest.freePort();
        File conf = File.createTempFile("sentinel", ".conf");
        Files.write(conf.toPath(), ("port " + port + "\nbind 127.0.0.1\nsentinel monitor melvoza 127.0.0.1 6379 1\n").getBytes());
        Process sentinel = new ProcessBuilder("redis-server", conf.getPath(), "--sentinel").inheritIO().start();
        try {
            // Waits up to 50 × 100 ms = 5 s for the sentinel port to accept a connection; if it
            // never does, the loop ends silently and the later call fails instead.
            for (int i = 0; i < 50; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            // The trailing ", " requires that a server list with spaces and an empty last entry is
            // accepted.
            assertEquals("sentinel", setAndGet("sentinel", "127.0.0.1:" + port + ", "));
        } finally {
            sentinel.destroy();
        }
    }

    @Test
    void unsupportedModeAndMissingConfig() {
        JedisUtil redis = new JedisUtil();
        // initial without a config must fail with this exact message, and with a mode of "cluster"
        // it must fail with "unsupported mode[cluster]".
        assertEquals("redis config is null.", assertThrows(Exception.class, redis::initial).getMessage());
        redis.setConfig(new JedisConfig());
        redis.getConfig().setMode("cluster");
        assertEquals("unsupported mode[cluster]", assertThrows(Exception.class, redis::initial).getMessage());
    }
}
