/*
 * Converts objects to JSON and back through one shared Jackson ObjectMapper, configured once when
 * the class loads.
 */
package cn.melvoza.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json与对象的相互转换
 */
public class JsonUtil {
    /**
     * Unknown JSON properties are skipped rather than failing, so a reply with extra fields still
     * parses.
     */
    private static ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object obj) throws Exception {
        return mapper.writeValueAsString(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws Exception {
        return mapper.readValue(json, clazz);
    }
}
