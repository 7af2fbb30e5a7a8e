// Small working replacement for the STS server and the OSS bucket, which can't be had here.
// GET /sts issues fresh temporary credentials; PUT /<bucket>/<key> stores the body in the folder
// and answers with its MD5 as ETag; GET /<bucket>/<key> serves it back, 404 when absent.
// Start: java -cp target/classes ossserver.OssServer PORT FOLDER, or OssServer.start from a test.
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Serves a local folder over HTTP as a bucket plus an /sts endpoint. Unlike OSS, which rejects
 * requests without a valid signature, this server checks no header, so any PUT or GET goes
 * through, and the keys that /sts returns are random UUIDs that nothing later checks.
 */
public class OssServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path);
                if (path.equals("/sts")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String json = "{\"StatusCode\":200,\"AccessKeyId\":\"" + UUID.randomUUID()
                            + "\",\"AccessKeySecret\":\"" + UUID.randomUUID()
                            + "\",\"SecurityToken\":\"" + UUID.randomUUID()
                            + "\",\"Expiration\":\"" + format.format(new Date(System.currentTimeMillis() + 3600000)) + "\"}";
                    reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
                } else if (exchange.getRequestMethod().equals("PUT")) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), body);
                    byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
                    exchange.getResponseHeaders().add("ETag", "\"" + String.format("%032X", new BigInteger(1, md5)) + "\"");
                    reply(exchange, 200, new byte[0]);
                } else if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
