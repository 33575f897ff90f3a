/*
 * Robolectric tests of the plugin's network paths against servers on the loopback address. These
 * are the ReplicationServer stub, which serves a zip of a one-row SQLite database built over JDBC
 * in setup, and small JDK HttpServers that give fixed, slow or failing answers. Each test launches
 * the app, builds CasMobile.db with the Customer row 'deployed', starts the stub and stores an
 * authentication token through secureSet. stopServer closes the stub afterwards. Work that
 * finishes on other threads is awaited with waitFor, which polls the stub's request list or the
 * results recorded by ShadowDBAdapter.
 */
package accenture.cas.ngm.plugins.dba;

import static accenture.cas.ngm.com.AppHarness.array;
import static accenture.cas.ngm.com.AppHarness.call;
import static accenture.cas.ngm.com.AppHarness.error;
import static accenture.cas.ngm.com.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import accenture.cas.ngm.com.AppHarness;
import accenture.cas.ngm.com.MainActivity;
import accenture.cas.ngm.stubs.ReplicationServer;
import accenture.cas.ngm.stubs.ShadowDBAdapter;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private MainActivity activity;
    private NgmDBAdapterPlugin plugin;
    private ReplicationServer server;
    private File database;

    @Before
    public void startAppAndServer() throws Exception {
        activity = AppHarness.launch().get();
        plugin = AppHarness.plugin(activity);
        // Built in the cache directory with the JDBC SQLite driver. Its single row 'deployed' is
        // what customer() reads back to prove that a deployment landed.
        database = new File(activity.getCacheDir(), "CasMobile.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
                Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE Customer (Name TEXT); INSERT INTO Customer VALUES ('deployed')");
        }
        // Port 0 lets the system pick a free port, and url() reports the one that was bound.
        server = new ReplicationServer(0, database);
        // The authentications array stored here is where replication takes its token; the stub
        // should see it as "Bearer abc".
        call(plugin, "secureSet", new JSONArray().put("authentications").put("[{\"token\":\"abc\"}]"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Calls startReplication with the database name, the stub's URL, "corp", "ada" (posted as
     * User) and an empty last argument.
     */
    private JSONObject replicate() throws Exception {
        return call(plugin, "startReplication", array("CasMobile.db", server.url(), "corp", "ada", ""));
    }

    private String customer() throws Exception {
        // Reads Name from the first row of Customer. If the table is empty this throws, so a
        // missing deployment fails the test here.
        return call(plugin, "select", "SELECT Name FROM Customer").getJSONArray("results").getJSONObject(0).getString("Name");
    }

    @Test
    public void deploymentFetchesThePackageAndInitOpensItsDatabase() throws Exception {
        // On success the results array starts with "Processed". The whole reply is the assertion
        // message, so a failure shows what came back.
        JSONObject reply = call(plugin, "startDeployment", array("", server.url(), "corp", "ada", "pin", false));
        assertEquals(reply.toString(), "Processed", reply.getJSONArray("results").getString(0));

        // init runs after the deployment so that it opens the database file the package unpacked.
        call(plugin, "init", array("", "no", ""));
        assertEquals("deployed", customer());
        // The package fetch must be a GET with an octet-stream content type and, unlike
        // replication, no Authorization header.
        ReplicationServer.Request request = server.requests().get(0);
        assertEquals("GET", request.method);
        assertEquals("application/octet-stream", request.headers.getFirst("Content-Type"));
        assertNull(request.headers.getFirst("Authorization"));
    }

    @Test
    public void replicationPostsWithTheStoredTokenAndRecordsTheAnswer() throws Exception {
        JSONObject reply = replicate();
        // Element 1 of results holds the server's answer as a JSON string. The stub echoes Message
        // and Data, so "Replication" and the User field show what was posted.
        JSONObject answer = new JSONObject(reply.getJSONArray("results").getString(1));
        assertEquals("Replication", answer.getString("Message"));
        assertTrue(answer.getString("Data").contains("\"User\":\"ada\""));
        ReplicationServer.Request request = server.requests().get(0);
        assertEquals("POST", request.method);
        assertEquals("Bearer abc", request.headers.getFirst("Authorization"));

        // CallWebService takes one pipe-separated string: the URL, "Upload", an empty field, the
        // payload and the message "Msg7". It returns before the request is done, which is why the
        // test waits for a second recorded request.
        assertTrue(MainActivity.CallWebService(server.url() + "|Upload||payload|Msg7", false));
        assertTrue(waitFor(() -> server.requests().size() == 2));
        assertEquals("{\"Message\":\"Msg7\",\"Data\":\"payload\"}", server.requests().get(1).body);
        // The answer to that upload is written to received.dat under the plugin's files path. A
        // non-empty file shows that the reply was saved.
        File received = new File(NgmDBAdapterPlugin.getFilesPath(), "received.dat");
        assertTrue(waitFor(() -> received.length() > 0));
    }

    /** A server that answers every request with this status and body. */
    private static HttpServer answering(int status, String body) throws Exception {
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The request body is drained before answering so that the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        pages.start();
        return pages;
    }

    private static String url(HttpServer pages) {
        return "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
    }

    @Test
    public void serverErrorsEndTheReplicationWithTheirMessage() throws Exception {
        // Each status maps to its own error_detail. 500 and 400 carry the code as "Replication
        // Server (n)", 204 means no deployment package, and 401 gives the bare "DeviceIDNotValid".
        server.setStatus(500);
        JSONObject reply = replicate();
        assertEquals("Replication failed.", error(reply));
        assertTrue(reply.getJSONObject("results").getString("error_detail").contains("Replication Server (500)"));
        server.setStatus(400);
        assertTrue(replicate().getJSONObject("results").getString("error_detail").contains("Replication Server (400)"));
        server.setStatus(204);
        assertTrue(replicate().getJSONObject("results").getString("error_detail").contains("No deployment package available"));
        server.setStatus(401);
        assertEquals("DeviceIDNotValid", replicate().getJSONObject("results").getString("error_detail"));
    }

    @Test
    public void cancelActionStopsARunningReplicationAndALaterOneAnswers() throws Exception {
        // The slow server holds every reply until this latch is released, so a replication sent to
        // it stays in flight while the canceller acts.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        slow.start();
        call(plugin, "init", array("", "no", ""));
        // After one second it sends cancelAction through executeBackground. Its CallbackContext
        // drops the result, since only the replication's reply is checked.
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(1000);
                JSONObject request = new JSONObject().put("anchor_id", "c").put("operation", "cancelAction").put("transaction", "false");
                plugin.execute("executeBackground", array(request.toString()), new CallbackContext("c", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        canceller.start();
        try {
            // This call blocks until the cancel arrives, and its reply must carry error_code
            // "Cancelled".
            JSONObject reply = call(plugin, "startReplication", array("CasMobile.db", "http://127.0.0.1:" + slow.getAddress().getPort() + "/", "corp", "ada", ""));
            assertEquals("Cancelled", reply.getJSONObject("results").getString("error_code"));
            assertEquals("Replication failed.", error(reply));

            // the cancelled call ends while the next replication waits; its answer is not that one's
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                answer.countDown();
            }).start();
            // The cancelled call's thread still waits on the latch, so a new replication is
            // refused with "A web service call is still running." The helper thread releases the
            // latch a second later.
            assertEquals("A web service call is still running.", replicate().getJSONObject("results").getString("error_detail"));
            // callWebServiceThread returning to null marks the end of the old call. Only then is a
            // further replication expected to be processed.
            assertTrue(waitFor(() -> WSCall.GetWSCall().callWebServiceThread == null));
            assertEquals("Processed", replicate().getJSONArray("results").getString(0));
        } finally {
            // The latch is released again in finally so that a failed assertion never leaves the
            // slow handler blocked. Waiting for the thread to clear keeps it from running into the
            // next test.
            answer.countDown();
            assertTrue(waitFor(() -> WSCall.GetWSCall().callWebServiceThread == null));
            slow.stop(0);
        }
    }

    @Test
    public void unzipDeploymentAndTheReplicationSwitches() throws Exception {
        // The zip holds the setup database under the entry name CasMobile.db, the same layout the
        // stub serves for a GET.
        File zip = new File(activity.getCacheDir(), "package.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("CasMobile.db"));
            out.write(Files.readAllBytes(database.toPath()));
        }
        call(plugin, "init", array("", "no", ""));
        // After init, unzipping the package from a local path replaces the database, so customer()
        // reads 'deployed'.
        assertEquals("true", call(plugin, "startUnzipDeployment", array(zip.getAbsolutePath(), "1234")).getString("success"));
        assertEquals("deployed", customer());
        // A path that does not exist gives "Deployment failed." rather than an exception.
        assertEquals("Deployment failed.", error(call(plugin, "startUnzipDeployment", array("/nowhere.zip", "1234"))));

        // Each of these operations must answer success "true" when called with no arguments.
        for (String operation : new String[] { "enableReplication", "disableReplication", "cancelAction", "setNetworkCredentials" }) {
            assertEquals(operation, "true", call(plugin, operation, null).getString("success"));
        }
    }

    @Test
    public void webCallGetsAPageAndHandsOnTheBackendVersion() throws Exception {
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", exchange -> {
            // Paths containing IdentityServerMetadata get JSON carrying DllVersion. Other paths
            // get a page with both CRLF and LF line ends, which content must keep exactly.
            byte[] body = (exchange.getRequestURI().getPath().contains("IdentityServerMetadata")
                    ? "{\"DllVersion\":\"9.1\"}" : "<p>hello</p>\r\n<p>bye</p>\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
        String base = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
        try {
            JSONObject page = call(plugin, "webCall", array(new JSONObject().put("url", base + "page").put("method", "GET")))
                    .getJSONObject("results");
            assertEquals(200, page.getInt("status"));
            assertEquals("<p>hello</p>\r\n<p>bye</p>\n", page.getString("content"));

            // Lowercase "get" is accepted. The DllVersion "9.1" from the metadata answer must
            // reach both the shadow adapter and the secure backend version.
            call(plugin, "webCall", array(new JSONObject().put("url", base + "IdentityServerMetadata").put("method", "get")));
            assertEquals("9.1", ShadowDBAdapter.getBackendVersion());
            assertEquals("9.1", NgmMainAdapter.secureGetBackendVersion());

            JSONObject post = call(plugin, "webCall", array(new JSONObject().put("url", base + "page").put("method", "POST")));
            // Only GET is accepted; POST gives an error that names the method.
            assertEquals("http method \"POST\" not supported", error(post));
        } finally {
            pages.stop(0);
        }
        // A 404 with an empty body still yields results with status 404 and empty content instead
        // of an error.
        server.setStatus(404);
        JSONObject missing = call(plugin, "webCall", array(new JSONObject().put("url", server.url()).put("method", "GET"))).getJSONObject("results");
        assertEquals(404, missing.getInt("status"));
        assertEquals("", missing.getString("content"));
        // Names under the .invalid top-level domain never resolve, so the failed lookup maps to
        // "Server address is not valid".
        JSONObject unknown = call(plugin, "webCall", array(new JSONObject().put("url", "http://no-such-host.invalid/").put("method", "GET")));
        assertEquals("Server address is not valid", unknown.getJSONObject("results").getString("error_detail"));

        // The private static mapper is reached by reflection so it can be fed an
        // SSLHandshakeException, which a plain loopback HTTP server cannot produce.
        java.lang.reflect.Method mapError = NgmDBAdapter.class.getDeclaredMethod("getWebCallAsyncExceptionResult", Exception.class, JSONArray.class);
        mapError.setAccessible(true);
        JSONObject handshake = (JSONObject) mapError.invoke(null, new javax.net.ssl.SSLHandshakeException(null), array(new JSONObject()));
        assertEquals("Error connecting to the server", handshake.getJSONObject("results").getString("error_detail"));
    }

    private String connectionsHandlerResult(String name) throws Exception {
        // Results arrive on another thread, so waitFor polls until the shadow has one recorded
        // under the service name.
        assertTrue(waitFor(() -> ShadowDBAdapter.getConnectionsHandlerResult(name) != null));
        return ShadowDBAdapter.getConnectionsHandlerResult(name);
    }

    @Test
    public void jsonConnectionsHandlerRequests() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Registers 16777216 blocks for the storage directory, of which 2097152 are free and
        // 2097152 available.
        ShadowStatFs.registerStats(storage, 16777216, 2097152, 2097152);
        // Each call copies this base via toString, so extra fields put by one service never leak
        // into the next request.
        JSONObject request = new JSONObject().put("serverUrl", server.url()).put("httpMethod", "POST");

        MainActivity.callJSONWebService(new JSONObject(request.toString()).put("serviceName", "Remote_Request_ID").put("requestId", "r-1").toString());
        // Remote_Request_ID answers success with the requestId it was given echoed back.
        assertEquals("{\"success\":true,\"response\":{\"requestId\":\"r-1\"}}", connectionsHandlerResult("Remote_Request_ID"));

        MainActivity.callJSONWebService(new JSONObject(request.toString()).put("serviceName", "Deployment_Status").put("lu", "LU7").put("dbSize", "2").toString());
        assertEquals("{\"success\":true,\"response\":\"True\"}", connectionsHandlerResult("Deployment_Status"));
        // The last recorded body is what Deployment_Status posted, built from lu and the device's
        // facts.
        JSONObject facts = new JSONObject(server.requests().get(server.requests().size() - 1).body);
        assertEquals("LU7", facts.getString("LU"));
        // With ShadowStatFs's 4096-byte blocks, 2097152 free blocks are 8 GB, and 2097152 of
        // 16777216 blocks is 12.5 percent, reported as "12".
        assertEquals("8", facts.getString("RemainingDiskSpaceInGB"));
        assertEquals("12", facts.getString("RemainingDiskSpacePercentage"));
        assertEquals("MOBILE", facts.getString("DeviceType"));
        assertEquals("1.0", facts.getString("AppVersion"));

        server.setStatus(500);
        // With the stub answering 500, the OTP service still records a result, whose response
        // carries errorCode 500. Its posted body maps otp to Password.
        MainActivity.callJSONWebService(new JSONObject(request.toString()).put("serviceName", "INIT_DATA_MOBILITY_WITH_OTP").put("otp", "1").toString());
        JSONObject failed = new JSONObject(connectionsHandlerResult("INIT_DATA_MOBILITY_WITH_OTP"));
        assertEquals(500, failed.getJSONObject("response").getInt("errorCode"));
        assertEquals("{\"Password\":\"1\"}", server.requests().get(server.requests().size() - 1).body);

        HttpServer pages = answering(200, "Zo\u00eb");
        try {
            // Same service against a server answering 200 "Zoë". Waiting until the stored result
            // loses "500" shows the earlier failure was replaced, and the non-ASCII reply must
            // come back unchanged.
            MainActivity.callJSONWebService(new JSONObject(request.toString()).put("serverUrl", url(pages)).put("serviceName", "INIT_DATA_MOBILITY_WITH_OTP").put("otp", "1").toString());
            assertTrue(waitFor(() -> !ShadowDBAdapter.getConnectionsHandlerResult("INIT_DATA_MOBILITY_WITH_OTP").contains("500")));
            assertEquals("{\"success\":true,\"response\":\"Zo\u00eb\"}", connectionsHandlerResult("INIT_DATA_MOBILITY_WITH_OTP"));
        } finally {
            pages.stop(0);
        }
    }

    private String remoteSupport(String name, String params) throws Exception {
        // RequestObject is an inner class, so it is created through the handler's singleton.
        RemoteSupportConnectionsHandler.RequestObject request = RemoteSupportConnectionsHandler.getInstance().new RequestObject();
        request.setContext(activity);
        request.setName(name);
        request.setParam_list(params);
        int before = server.requests().size();
        RemoteSupportConnectionsHandler.getInstance().execute(request);
        // Waits for both a new request at the stub and a result under the name, since execute
        // returns before the work is done.
        assertTrue(waitFor(() -> server.requests().size() > before && ShadowDBAdapter.getRemoteSupportResult(name) != null));
        return ShadowDBAdapter.getRemoteSupportResult(name);
    }

    @Test
    public void remoteSupportRequests() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16777216, 2097152, 2097152);
        // A request with no context and no parameters is run first. Neither it nor the refused
        // request below may record a Remote_RequestID result.
        RemoteSupportConnectionsHandler.RequestObject noContext = RemoteSupportConnectionsHandler.getInstance().new RequestObject();
        noContext.setName("Remote_RequestID");
        RemoteSupportConnectionsHandler.getInstance().execute(noContext);
        HttpServer refusing = answering(400, "");
        try {
            RemoteSupportConnectionsHandler.RequestObject refused = RemoteSupportConnectionsHandler.getInstance().new RequestObject();
            refused.setContext(activity);
            refused.setName("Remote_RequestID");
            // Parameters are pipe-separated: the URL, lowercase "post" and the id "r-3". That
            // server answers 400 with no body.
            refused.setParam_list(url(refusing) + "|post|r-3");
            RemoteSupportConnectionsHandler.getInstance().execute(refused);
            // The stub's echo has an empty Message because nothing named Message was posted.
            // Waiting for it also gives the refused request time to finish before the null check.
            assertTrue(remoteSupport("Remote_DeviceID", server.url() + "|POST").contains("\"Message\":\"\""));
            assertNull(ShadowDBAdapter.getRemoteSupportResult("Remote_RequestID"));
        } finally {
            refusing.stop(0);
        }
        // Against the stub, the id "r-2" from the parameters comes back as the result.
        assertEquals("r-2", remoteSupport("Remote_RequestID", server.url() + "|post|r-2"));
        // For Deployment_Status the parameters are the URL, the method, the LU "LU3" and "4". The
        // result is "True", and the posted LU is then read back from the body.
        assertEquals("True", remoteSupport("Deployment_Status", server.url() + "|POST|LU3|4"));
        assertEquals("LU3", new JSONObject(server.requests().get(server.requests().size() - 1).body).getString("LU"));
    }
}
