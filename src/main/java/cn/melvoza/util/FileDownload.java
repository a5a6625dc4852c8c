/*
 * Downloads a file from a gateway by POSTing its file id with invoker and jstoken headers and
 * streaming a successful response body into the given local file. A null url, invoker or token is
 * rejected with code U001 before any request is sent. A non-2xx status or an I/O failure ends in
 * BaseException.
 */
package cn.melvoza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 文件下载
 */
public class FileDownload {

    /**
     * 文件下载
     *
     * @param url     网关地址
     * @param fileId  文件唯一编号
     * @param file    文件对象
     * @param invoker 调用者信息
     * @param token   权限凭证
     * @throws BaseException 调用异常
     */
    public static void download(String url, String fileId, File file, String invoker, String token) {

        // The client is opened first so try-with-resources closes it even when the argument checks
        // below throw.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

            if (url == null) {
                throw new BaseException("U001", "gateway's url is null. ");
            }

            if (invoker == null) {
                throw new BaseException("U001", "invoker is null. ");
            }

            if (token == null) {
                throw new BaseException("U001", "token is null. ");
            }

            HttpUriRequest request = RequestBuilder
                    .post(url)
                    .addHeader("invoker", invoker)
                    .addHeader("jstoken", token)
                    .addParameter("fileId", fileId)
                    .build();
            ResponseHandler<String> responseHandler = response -> {

                int status = response.getStatusLine().getStatusCode();

                // Only 2xx statuses count as success; for example a 404 skips the write, so the
                // target file is neither created nor changed.
                if (status >= 200 && status < 300) {

                    // 将response的结果写入到file中
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        response.getEntity().writeTo(out);
                    }

                    return null;
                } else {
                    throw new BaseException("upload failed. Unexpected response status: " + status);
                }
            };
            httpclient.execute(request, responseHandler);
        } catch (IOException e) {
            // I/O failures, including those while writing the local file, are rethrown carrying
            // only the original message.
            throw new BaseException(e.getMessage());
        }
    }

}
