/*
 * Starts a local HttpServer on a free loopback port before each test and records every request it
 * gets in received. Each test can then call fetch, request or network through call() on the top
 * page and compare what was sent with what the page was answered. For text, the server answers
 * with the length of the body it got. For any path ending in .bin it answers with a non-text
 * attachment named report.dat, which makes the module save the body as a file. Downloads,
 * connectivity and permission results go through Robolectric shadows instead. Most tests grant NET
 * first; the refused-permission test does not, so that it reaches the denial path.
 */
package io.dcloud.qapp.extend.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.log.FileUtils;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;
import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;

/** system.fetch, system.request and system.network called by a page, against a server the test starts. */
@RunWith(RobolectricTestRunner.class)
public class NetworkModulesTest extends QuickAppModuleTest {
    /**
     * These are the permissions the network modules ask for together, and the denied results in
     * the refusal test are given in this order.
     */
    private static final String[] NET = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    private HttpServer server;
    /**
     * Holds the scheme, host and port of the running server, built after start because port 0 lets
     * the system pick the port.
     */
    private String base;
    /** Each request the server got: "METHOD uri", its headers, its body. */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            JSONObject headers = new JSONObject();
            // Header names are lower-cased and only the first value is kept, so tests can look up
            // "x-token" whatever case the client used.
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            received.add(new JSONObject().fluentPut("request", exchange.getRequestMethod() + " " + exchange.getRequestURI())
                    .fluentPut("headers", headers).fluentPut("body", body));
            byte[] answer;
            if (exchange.getRequestURI().getPath().endsWith(".bin")) {
                // a body that is not text: the page gets it as a file
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.dat\"");
                answer = "二进制".getBytes("UTF-8");
            } else {
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                // The answer "got N", with N the body's char count, shows how much arrived; a GET
                // with no body gives "got 0".
                answer = ("got " + body.length()).getBytes("UTF-8");
            }
            // The length is the byte count, not the char count, because the Chinese text takes
            // several bytes per character.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for running exchanges; the next test starts a new server
        // on a new port.
        server.stop(0);
    }

    @Test
    public void fetchSendsHeadersAndDataAndAnswersTextOrASavedFile() throws Exception {
        grant(NET);
        Replies replies = new Replies();
        // For a GET, data is appended to any query already in the url, with spaces encoded as "+":
        // "/q?a=1" plus b "x y" becomes "/q?a=1&b=x+y".
        call(top(), "system.fetch", "fetch", "{url:'" + base + "/q?a=1',header:{'X-Token':'t1'},data:{b:'x y'}}", replies);
        // The reply comes from another thread, so waitFor polls until it lands instead of idling.
        waitFor(() -> replies.list.size() == 1);
        JSONObject request = received.get(0);
        assertEquals("GET /q?a=1&b=x+y", request.getString("request"));
        assertEquals("t1", request.getJSONObject("headers").getString("x-token"));
        String appAgent = PageManager.getInstance().getPageWebView(top()).getUserAgent();
        // The sent user agent only has to end with a space and the page web view's agent, so
        // something else may come before it.
        assertTrue(request.getJSONObject("headers").getString("user-agent").endsWith(" " + appAgent));
        JSONObject reply = replies.last();
        assertEquals("success", reply.getString("result"));
        assertEquals(200, reply.getJSONObject("data").getIntValue("code"));
        assertEquals("got 0", reply.getJSONObject("data").getString("data"));

        // object data is posted form-encoded, string data as plain text
        call(top(), "system.fetch", "fetch", "{url:'" + base + "/form',method:'POST',data:{b:'x y',c:1}}", replies);
        call(top(), "system.fetch", "fetch", "{url:'" + base + "/text',method:'POST',data:'纯文本'}", replies);
        // The two POSTs may reach the server in either order, so find looks them up by request
        // line rather than by index.
        waitFor(() -> replies.list.size() == 3);
        JSONObject form = find("POST /form"), text = find("POST /text");
        assertEquals("b=x+y&c=1", form.getString("body"));
        assertTrue(form.getJSONObject("headers").getString("content-type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("纯文本", text.getString("body"));
        assertTrue(text.getJSONObject("headers").getString("content-type").startsWith("text/plain"));

        // a body that is not text is saved in the download dir and read back
        call(top(), "system.fetch", "fetch", "{url:'" + base + "/r.bin'}", replies);
        waitFor(() -> replies.list.size() == 4);
        assertEquals("二进制", replies.last().getJSONObject("data").getString("data"));
        assertTrue(new File(PageManager.getInstance().getPageResources(top()).getDownloadDir(), "report.dat").isFile());
    }

    @Test
    public void fetchWithoutUrlOrParamsAnswersAnError() {
        grant(NET);
        Replies replies = new Replies();
        call(top(), "system.fetch", "fetch", "{method:'GET'}", replies);
        // A missing url is answered at once, with no waitFor needed, using errorCode 201.
        assertEquals(JSON.parseObject("{result:'error',data:{errorCode:201,errorMsg:'url not define'}}"), replies.last());
        // An empty object is a separate case and answers "param is empty".
        call(top(), "system.fetch", "fetch", "{}", replies);
        assertEquals("param is empty", replies.last().getJSONObject("data").getString("errorMsg"));
    }

    @Test
    public void fetchDeleteWithoutDataIsSentAsDelete() throws Exception {
        grant(NET);
        Replies replies = new Replies();
        // A DELETE without data goes out as DELETE, with nothing added to the path.
        call(top(), "system.fetch", "fetch", "{url:'" + base + "/item/7',method:'DELETE'}", replies);
        waitFor(() -> replies.list.size() == 1);
        assertEquals("DELETE /item/7", received.get(0).getString("request"));
    }

    @Test
    public void aBadUrlAnswersAnError() throws Exception {
        grant(NET);
        Replies replies = new Replies();
        // The string "no url" is not a usable url, so the call answers errorCode 201.
        call(top(), "system.fetch", "fetch", "{url:'no url'}", replies);
        waitFor(() -> replies.list.size() == 1);
        assertEquals(201, replies.last().getJSONObject("data").getIntValue("errorCode"));

        FileUtils.saveStream(new ByteArrayInputStream("x".getBytes("UTF-8")), PageManager.getInstance().getPageResources(top()).resolveFile("internal://files/up.txt"));
        // An upload to a url with no scheme answers error as well.
        call(top(), "system.request", "upload", "{url:'127.0.0.1/up',files:[{uri:'internal://files/up.txt',type:'text/plain'}]}", replies);
        waitFor(() -> replies.list.size() == 2);
        assertEquals("error", replies.last().getString("result"));
    }

    @Test
    public void aRefusedPermissionAnswers201() {
        // No permission is granted here, so the call goes through the explanation dialog and the
        // system request.
        Replies replies = new Replies();
        call(top(), "system.fetch", "fetch", "{url:'" + base + "/q'}", replies);
        idle(100);
        // the reason is shown first; the system is asked after it, with the module's request code
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(420000, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Denying all three permissions answers error 201 "no Permissions", and the server never
        // sees a request.
        activity.onRequestPermissionsResult(420000, NET, denied);
        assertEquals(JSON.parseObject("{result:'error',data:{errorCode:201,errorMsg:'no Permissions'}}"), replies.last());
        assertTrue(received.isEmpty());
    }

    @Test
    public void requestUploadsAFileAsMultipartForm() throws Exception {
        grant(NET);
        AppFileLocator locator = PageManager.getInstance().getPageResources(top());
        // Multi-byte content checks that the file's text arrives intact inside the multipart body.
        FileUtils.saveStream(new ByteArrayInputStream("上传的内容".getBytes("UTF-8")), locator.resolveFile("internal://files/up.txt"));
        Replies replies = new Replies();
        call(top(), "system.request", "upload", "{url:'" + base + "/up',header:{'X-A':'1'},files:[{uri:'internal://files/up.txt',filename:'up.txt',type:'text/plain'}]}", replies);
        waitFor(() -> replies.list.size() == 1);
        JSONObject request = received.get(0);
        assertEquals("POST /up", request.getString("request"));
        assertEquals("1", request.getJSONObject("headers").getString("x-a"));
        String body = request.getString("body");
        // The entry's filename is sent as given, under the form field name "file".
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"up.txt\""));
        assertTrue(body, body.contains("Content-Type: text/plain"));
        assertTrue(body, body.contains("上传的内容"));
        // The server counts the whole multipart body, so the reply must match the length of the
        // body it recorded.
        assertEquals("got " + body.length(), replies.last().getJSONObject("data").getString("data"));

        // a body that is not text comes back as the uri of the file it was saved in
        call(top(), "system.request", "upload", "{url:'" + base + "/up.bin',files:[{uri:'internal://files/up.txt',type:'text/plain'}],method:'PUT'}", replies);
        waitFor(() -> replies.list.size() == 2);
        assertEquals("PUT /up.bin", received.get(1).getString("request"));
        // The saved answer comes back as its internal uri under mass/download, not as its text.
        assertEquals("internal://mass/download/report.dat", replies.last().getJSONObject("data").getString("data"));
    }

    @Test
    public void requestUploadOfAFileEntryThatCannotBeResolvedAnswersAnErrorAndSendsNothing() throws Exception {
        grant(NET);
        FileUtils.saveStream(new ByteArrayInputStream("x".getBytes("UTF-8")), PageManager.getInstance().getPageResources(top()).resolveFile("internal://files/up.txt"));
        Replies replies = new Replies();
        // The second entry names a file that was never written and has a space in its name. One
        // bad entry fails the whole upload before any request goes out, so even the first file is
        // not sent.
        call(top(), "system.request", "upload", "{url:'" + base + "/up',files:[{uri:'internal://files/up.txt',type:'text/plain'},{uri:'internal://files/my up.txt',type:'text/plain'}]}", replies);
        waitFor(() -> replies.list.size() == 1);
        assertEquals("error", replies.last().getString("result"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void requestDownloadsThroughTheDownloadManagerAndTellsWhenItIsComplete() throws Exception {
        grant(NET);
        Replies replies = new Replies();
        call(top(), "system.request", "download", "{url:'" + base + "/files/app.zip',header:{'X-A':'1'}}", replies);
        // download answers at once with a token. The token parses as a long and is the
        // DownloadManager id used to look the request up.
        String token = replies.last().getJSONObject("data").getString("token");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(Long.parseLong(token)));
        assertEquals(base + "/files/app.zip", request.getUri().toString());
        File target = new File(request.getDestination().getPath());
        // The destination is the page's download dir plus the last segment of the url, app.zip.
        assertEquals(new File(PageManager.getInstance().getPageResources(top()).getDownloadDir(), "app.zip"), target);

        // the system downloads, then tells it is done
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Replies complete = new Replies();
        call(top(), "system.request", "onDownloadComplete", "{token:'" + token + "'}", complete);
        assertTrue(complete.list.isEmpty());
        // The file is written before the status turns successful, as a finished download would
        // leave it.
        FileUtils.saveStream(new ByteArrayInputStream(new byte[]{1, 2}), target);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carrying the same id makes the waiting callback answer with the
        // file's internal uri.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.parseLong(token)));
        idle(100);
        assertEquals(JSON.parseObject("{result:'success',data:{uri:'internal://mass/download/app.zip'}}"), complete.last());

        // a token that names no download, or is no number
        call(top(), "system.request", "onDownloadComplete", "{token:'12345'}", complete);
        assertEquals(1001, complete.last().getJSONObject("data").getIntValue("errorCode"));
        call(top(), "system.request", "onDownloadComplete", "{token:'abc'}", complete);
        assertEquals(1002, complete.last().getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void networkTellsTheTypeAndEachChangeUntilUnsubscribed() {
        grant(NET);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Replies replies = new Replies();
        call(top(), "system.network", "getType", "{}", replies);
        assertEquals("wifi", replies.last().getJSONObject("data").getString("type"));
        // Only the presence of metered is checked, not its value.
        assertTrue(replies.last().getJSONObject("data").containsKey("metered"));

        Replies changes = new Replies();
        call(top(), "system.network", "subscribe", "{}", changes);
        // A connected LTE mobile network is expected to be reported as "4g".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // The shadow does not broadcast on its own, so the test sends CONNECTIVITY_ACTION to reach
        // the subscriber.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertEquals("4g", changes.last().getJSONObject("data").getString("type"));

        call(top(), "system.network", "unsubscribe", "{}");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        // After unsubscribe the second broadcast adds nothing, leaving one change in total.
        assertEquals(1, changes.list.size());
    }

    /**
     * Returns the first recorded request whose "METHOD uri" line matches exactly; on failure it
     * lists everything received.
     */
    private JSONObject find(String request) {
        for (JSONObject r : received) {
            if (request.equals(r.getString("request"))) {
                return r;
            }
        }
        throw new AssertionError(request + " not received: " + received);
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks and leaves closing the stream to the
     * caller.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
