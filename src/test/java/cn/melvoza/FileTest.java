/*
 * Uploads a file through FileUpload to FileServiceStub, downloads it back through FileDownload,
 * and checks the errors for bad input. A second test acts as an HTTP server on a raw socket to
 * check that download closes its connection.
 */
package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.stubs.FileServiceStub;
import cn.melvoza.util.BaseException;
import cn.melvoza.util.FileDownload;
import cn.melvoza.util.FileUpload;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileTest {

    @Test
    void uploadsDownloadsAndRefuses() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        String url = "http://127.0.0.1:" + FileServiceStub.start(0, new File(dir, "store")).getAddress().getPort();
        File file = new File(dir, "contract.pdf");
        // 70000 bytes from a fixed seed, so every run uploads the same content.
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);

        String fileId = FileUpload.upload(url + "/file/upload", file, "crm", "t", "r1", "application/pdf", "a", "b", "c");
        File copy = new File(dir, "copy.pdf");
        FileDownload.download(url + "/file/download", fileId, copy, "crm", "t");
        // Byte-for-byte equality shows the content was not changed on the way.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // A null token fails with error code U001.
        BaseException noToken = assertThrows(BaseException.class,
                () -> FileUpload.upload("http://127.0.0.1:9/none", file, "crm", null, null, null, null, null, null));
        assertEquals("U001", noToken.getErrcode());
        // A directory given in place of a file also fails with U001.
        assertEquals("U001", assertThrows(BaseException.class,
                () -> FileUpload.upload(url + "/file/upload", dir, "crm", "t", null, null, null, null, null)).getErrcode());
        // An empty token fails with a message that names jstoken.
        assertTrue(assertThrows(BaseException.class,
                () -> FileUpload.upload(url + "/file/upload", file, "crm", "", null, null, null, null, null))
                .getMessage().contains("jstoken is missing."));
        File none = new File(dir, "none.pdf");
        // An unknown id throws and leaves no file at the target path.
        assertThrows(BaseException.class, () -> FileDownload.download(url + "/file/download", "nope", none, "crm", "t"));
        assertFalse(none.exists());
    }

    @Test
    void downloadClosesItsConnection() throws Exception {
        File copy = File.createTempFile("copy", ".bin");
        // Listens on loopback only, with a backlog of 1; the test accepts exactly one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Runs in its own thread because download blocks until the test answers on the socket.
            Thread client = new Thread(() -> FileDownload.download(
                    "http://127.0.0.1:" + server.getLocalPort() + "/file/download", "f1", copy, "crm", "t"));
            client.start();
            try (Socket socket = server.accept()) {
                // A minimal reply, Content-Length 2 with body ok, while the test keeps the socket
                // open.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                client.join(5000);
                assertEquals("ok", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
                // With a 3-second read timeout, a client that never closes makes read throw, and
                // assertDoesNotThrow then fails.
                socket.setSoTimeout(3000);
                InputStream in = socket.getInputStream();
                // the request is read to its end; a connection kept open times out instead
                assertDoesNotThrow(() -> {
                    while (in.read() != -1) {
                    }
                });
            }
        }
    }
}
