/*
 * STAND-IN for the config center, which this machine does not have. It takes the TrafficParam JSON that
 * IConfig posts, reads "class.subclass.item=value" lines from a properties file it re-reads on every call,
 * and answers the C_CLASS/C_SUBCLASS/C_ITEM/C_VALUE rows of the asked "app:module" pairs, only when the
 * file changed after the caller's lastupdate. A missing file answers result 1.
 */
package cn.melvoza.stubs;

import cn.melvoza.util.JsonUtil;
import cn.melvoza.util.Result;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigCenterStub {

    public static HttpServer start(int port, File file) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> answer = new HashMap<String, Object>();
            try (InputStream in = exchange.getRequestBody()) {
                Map request = JsonUtil.fromJson(new String(in.readAllBytes(), "UTF-8"), Map.class);
                answer.put("respData", query((Map) request.get("reqData"), file));
                answer.put("result", Result.SUCCESS);
            } catch (Exception ex) {
                answer.put("result", Result.FAIL);
                answer.put("errCode", "CFG001");
                answer.put("errMsg", String.valueOf(ex.getMessage()));
            }
            byte[] body = toJson(answer);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Map<String, Object> query(Map reqData, File file) throws Exception {
        if (!file.isFile()) {
            throw new Exception("config file " + file + " not found");
        }
        long modified = file.lastModified();
        long lastupdate = Long.parseLong(String.valueOf(reqData.get("lastupdate")));
        List<String> pairs = Arrays.asList(String.valueOf(reqData.get("appsandmodules")).split("[,;]"));
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (modified > lastupdate) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
            for (String name : p.stringPropertyNames()) {
                String[] parts = name.split("\\.", 3);
                if (parts.length == 3 && pairs.contains(parts[0] + ":" + parts[1])) {
                    Map<String, String> row = new HashMap<String, String>();
                    row.put("C_CLASS", parts[0]);
                    row.put("C_SUBCLASS", parts[1]);
                    row.put("C_ITEM", parts[2]);
                    row.put("C_VALUE", p.getProperty(name));
                    rows.add(row);
                }
            }
        }
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("lastupdate", modified);
        resp.put("configdata", rows);
        return resp;
    }

    static byte[] toJson(Object obj) {
        try {
            return JsonUtil.toJson(obj).getBytes("UTF-8");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
