/*
 * Reads one column value from a result row as a String.
 */
package cn.melvoza.util;

import java.util.Map;

/**
 * 数据库结果行的取值
 */
public class SqlUtil {

    /**
     * 取行中的值,ignoreCase时键名不区分大小写(数据库可能以小写返回列名)
     */
    public static String getString(Map row, String key, boolean ignoreCase) {
        // The exact key is tried first. A null, from a missing key or a stored null, falls back to
        // a case-insensitive scan in which the first match in key-set order wins: key text finds
        // column TEXT.
        Object value = row.get(key);
        if (value == null && ignoreCase) {
            for (Object k : row.keySet()) {
                if (k != null && key.equalsIgnoreCase(k.toString())) {
                    value = row.get(k);
                    break;
                }
            }
        }
        return value == null ? null : value.toString();
    }
}
