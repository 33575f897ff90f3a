/*
 * Stand-in: the replication server that WSCall and the connection handlers talk to, which cannot
 * be had. A small HTTP server on 127.0.0.1 (JDK only). A GET answers the deployment package: a zip
 * holding the database file it was given, under that file's name. A POST answers a JSON object
 * built from what was posted ({"Message", "Data"} for WSCall): the message, the data and their
 * length. Every request is recorded; setStatus makes it answer a status code with an empty body.
 *
 * Runs on its own: java accenture.cas.ngm.stubs.ReplicationServer <port> [database file]
 */
package accenture.cas.ngm.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplicationServer implements AutoCloseable {

    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File database;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    public ReplicationServer(int port, File database) throws IOException {
        this.database = database;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> requests() {
        return requests;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body));
        int code = status;
        byte[] answer;
        try {
            answer = code != 200 ? new byte[0]
                    : exchange.getRequestMethod().equals("GET") ? deploymentPackage() : postAnswer(body);
        } catch (JSONException e) {
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
            code = 400;
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] deploymentPackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(database.getName()));
            zip.write(Files.readAllBytes(database.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static byte[] postAnswer(String body) throws JSONException {
        JSONObject posted = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        String data = posted.optString("Data", body);
        return new JSONObject().put("Message", posted.optString("Message", ""))
                .put("Data", data).put("Received", data.length()).toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File database = new File(args.length > 1 ? args[1] : "CasMobile.db");
        ReplicationServer server = new ReplicationServer(port, database);
        System.out.println("Replication server stand-in at " + server.url() + " serving " + database);
    }
}
