/*
 * Uploads a local file to a gateway as a multipart POST and returns the file id the gateway
 * assigns. Arguments are checked first, then the file goes out as the part named file while caller
 * identity, token, reference id, content type and three business categories travel as headers. The
 * response body is parsed as WebResult JSON whose code must be 200 and whose data map must carry a
 * fileId.
 */
package cn.melvoza.util;

import cn.melvoza.model.WebResult;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 文件上传
 */
public class FileUpload {

    /**
     * 文件上传
     *
     * @param url         网关地址
     * @param file        文件对象
     * @param invoker     调用者信息
     * @param token       权限凭证
     * @param refId       业务文件关联id
     * @param contentType 文件内容类型
     * @param mtype       文件业务分类(合同)
     * @param mtype2      文件业务分类(创建合同)
     * @param mtype3      文件业务分类(扫描件)
     * @return 返回的文件id
     * @throws BaseException 调用异常
     */
    public static String upload(String url, File file, String invoker, String token, String refId, String contentType,
                                String mtype, String mtype2, String mtype3) throws BaseException {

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

            // The file must exist and not be a directory; null, missing paths and folders all fail
            // with U001 before any request is made.
            if (file == null || file.isDirectory() || !file.exists()) {
                throw new BaseException("U001", "file is null or is not a real file. ");
            }

            // The part is sent as generic binary under the file's own name, and the UTF-8 charset
            // applies to text such as that name.
            HttpEntity data = MultipartEntityBuilder
                    .create()
                    .setCharset(Charset.forName("UTF-8"))
                    // 浏览器兼容模式
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName())
                    .build();

            HttpUriRequest request = RequestBuilder
                    .post(url)
                    .setEntity(data)
                    .addHeader("invoker", invoker)
                    .addHeader("jstoken", token)
                    .addHeader("refid", refId)
                    .addHeader("contenttype", contentType)
                    .addHeader("mtype", mtype)
                    .addHeader("mtype2", mtype2)
                    .addHeader("mtype3", mtype3)
                    .build();
            ResponseHandler<String> responseHandler = response -> {

                int status = response.getStatusLine().getStatusCode();

                if (status >= 200 && status < 300) {

                    HttpEntity entity = response.getEntity();

                    // A 2xx response without an entity yields null, which is what reaches the JSON
                    // parse below.
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                    throw new BaseException("upload failed. Unexpected response status: " + status);
                }
            };
            String responseBody = httpclient.execute(request, responseHandler);


            // Besides the HTTP status, the service reports its own code in the body, and only 200
            // is accepted.
            WebResult result = JsonUtil.fromJson(responseBody, WebResult.class);

            if (result.getCode() != 200) {
                throw new BaseException("upload failed." + result.getMsg());
            }

            // The data field has to deserialize as a map, from which fileId is read as a string.
            Map map = (Map) result.getData();
            if (map == null) {
                throw new BaseException("result fileId is null. ");
            }
            String fileId = (String) map.get("fileId");

            if (fileId == null) {
                throw new BaseException("result fileId is null. ");
            }

            return fileId;
        } catch (Exception ex) {
            // Every failure leaves as BaseException: ones already of that type pass through
            // unchanged, others are wrapped with just their message.
            throw ex instanceof BaseException ? (BaseException) ex : new BaseException(ex.getMessage());
        }
    }

}
