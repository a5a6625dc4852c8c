/*
 * STAND-IN for the file service, which this machine does not have. POST /file/upload (multipart part "file",
 * headers invoker and jstoken) stores the file under its folder and answers {"code":200,"data":{"fileId":..}};
 * POST /file/download (form fileId) answers its bytes, an unknown id 404. A request without invoker or
 * jstoken answers code 1 with a message.
 */
package cn.melvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.tomcat.util.http.fileupload.MultipartStream;

public class FileServiceStub {

    public static HttpServer start(int port, File dir) throws Exception {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/file/upload", exchange -> {
            Map<String, Object> answer = new HashMap<String, Object>();
            String missing = missingHeader(exchange);
            if (missing != null) {
                answer.put("code", 1);
                answer.put("msg", missing + " is missing.");
            } else {
                String fileId = UUID.randomUUID().toString();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] boundary = type.replaceAll(".*boundary=([^;]+).*", "$1").getBytes("ISO-8859-1");
                MultipartStream parts = new MultipartStream(exchange.getRequestBody(), boundary, 8192, null);
                for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
                    String headers = parts.readHeaders();
                    try (OutputStream out = headers.contains("name=\"file\"")
                            ? new FileOutputStream(new File(dir, fileId)) : OutputStream.nullOutputStream()) {
                        parts.readBodyData(out);
                    }
                }
                answer.put("code", 200);
                answer.put("data", Collections.singletonMap("fileId", fileId));
            }
            reply(exchange, 200, ConfigCenterStub.toJson(answer));
        });
        server.createContext("/file/download", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String fileId = form.startsWith("fileId=") ? URLDecoder.decode(form.substring(7), "UTF-8") : "";
            File file = new File(dir, fileId);
            if (missingHeader(exchange) != null || !fileId.matches("[\\w-]+") || !file.isFile()) {
                reply(exchange, 404, new byte[0]);
            } else {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return server;
    }

    static String missingHeader(HttpExchange exchange) {
        for (String name : new String[]{"invoker", "jstoken"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value == null || value.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
