/*
 * Checks how IConfig layers values from files, JVM properties and entries put in at runtime, and
 * how it adds and strips key prefixes.
 */
package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.util.IConfig;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class IConfigTest {

    @Test
    void layersFilesJvmPropertiesAndPrefixes() {
        // Must beat any file value for the same key, as asserted below.
        System.setProperty("overridden", "jvm");
        IConfig config = IConfig.getInstance();
        assertEquals("second", config.get("greeting"));
        assertEquals("yes", config.get("default", "extra"));
        // The short key, the default-prefixed form and the full demo.default form all reach the
        // same value.
        assertEquals("yes", config.get("demo", "default", "extra"));
        assertEquals("jvm", config.get("overridden"));
        assertEquals("none", config.getWithDefault("missing", "none"));
        assertEquals("demo.default.extra", config.getRealKey("extra"));

        Map<String, String> filtered = config.getFilterConfig("demo.default");
        assertEquals("second", filtered.get("greeting"));
        // With two nulls, keys lose the demo.default prefix and the JVM value wins. With one null,
        // other.db.url keeps its full name. With other and db, only url is left.
        Properties props = config.getFilterProperties(null, null);
        assertEquals("jvm", props.getProperty("overridden"));
        assertNull(props.getProperty("demo.default.overridden"));
        config.getIconfig().put("other.db.url", "jdbc:x");
        assertEquals("jdbc:x", config.getFilterProperties(null).getProperty("other.db.url"));
        assertEquals("jdbc:x", config.getFilterProperties("other", "db").getProperty("url"));
        // A missing file gives empty Properties rather than an exception.
        assertTrue(IConfig.loadProperties("absent.properties").isEmpty());
    }
}
