/*
 * Static helpers for a servlet request: the client address taken from proxy headers, and the
 * parameters as a flat map.
 */
package cn.melvoza.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * http请求的辅助方法
 */
public class HttpUtil {

    /**
     * 客户端地址:先取X-Forwarded-For的第一个地址,再取X-Real-IP,最后取连接的地址
     */
    public static String getClientIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip != null && ip.trim().length() > 0) {
            // Keeps the first entry of the comma list, trimmed: " a , b " gives "a".
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (ip != null && ip.trim().length() > 0) {
            return ip.trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * 请求参数,按charset读取
     */
    public static Map<String, String> getRequestParameters(HttpServletRequest request, String charset) throws Exception {
        // An encoding that is already set is kept; setting one has effect only before the
        // parameters are first read.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding(charset);
        }
        Map<String, String> map = new HashMap<String, String>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // getParameter gives the first value of a repeated parameter, so any later values are
            // lost.
            map.put(name, request.getParameter(name));
        }
        return map;
    }
}
