/*
 * Base for the end-to-end tests: before each test it makes sure one stub server (stubs/server.py
 * under python3) is running, points Api.baseUrl at it and clears AppState. The server starts once
 * per JVM and lives in a static field, so all tests share its data and each test builds its own
 * family. Helpers start activities through Robolectric, type and click like a user, and wait by
 * idling the main looper, where Api delivers its callbacks. Device is a second client with its own
 * cookie, for changes made outside the app.
 */
package com.example.shareb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts stubs/server.py once on a free port, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Base URL with a trailing '/', null until the first test starts the server.
     */
    private static String server;
    /**
     * Per-test list of started activities, torn down in closeActivities.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before public void startServer() throws Exception {
        if (server == null) {
            int port;
            // Binding port 0 picks a free port; the socket is closed again so the Python server
            // can bind it.
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            // Server output and errors both go to target/server.log.
            Process p = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
            // The process runs for the whole JVM and is killed by this hook on exit.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Tries to connect every 50 ms; after 102 failed attempts (about 5 s of sleeping) the
            // last connection error is rethrown.
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) { break; } catch (Exception e) {
                    if (i > 100) throw e;
                    Thread.sleep(50);
                }
            }
            server = "http://127.0.0.1:" + port + "/";
        }
        // Reset every time because a test may point Api elsewhere, such as the unreachable port 1
        // in JobsTest.
        Api.baseUrl = server;
        // AppState is static, so without this a test would start with the previous test's family.
        AppState.clear();
    }

    @After public void closeActivities() {
        // Runs each activity down to destroy, so fragments unregister from AppState in onPause and
        // nothing outlives the test.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    /** Idles the main looper until the condition holds (network callbacks arrive there). */
    static void waitFor(BooleanSupplier cond) {
        // Up to 500 rounds 20 ms apart, about 10 s plus idle time, before failing with "timed
        // out".
        for (int i = 0; i < 500; i++) {
            // Runs tasks posted to the main looper, including Api callbacks posted from worker
            // threads, here on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    static void waitForToast(String text) {
        // Only the most recent toast counts; a matching toast followed by another one never
        // satisfies this.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start and resume so its views and fragments
        // exist.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** MainActivity from the launcher, up to the LoginActivity it opens. */
    MainActivity launch() {
        MainActivity main = start(MainActivity.class, null);
        // peek leaves the request pending, so openLogin and returnResult can still read it.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return main;
    }

    LoginActivity openLogin(MainActivity main) {
        // Starts LoginActivity with the exact intent MainActivity sent, so its extras carry over.
        return start(LoginActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    /** Hands the login screen's result back to MainActivity. */
    static void returnResult(MainActivity main, LoginActivity login) {
        // LoginActivity sets its result before finishing, so waiting for isFinishing makes the
        // result available.
        waitFor(login::isFinishing);
        // get consumes the pending request, so each launch returns one result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    static void type(View v, int id, String text) { ((EditText) v.findViewById(id)).setText(text); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /** Creates a family through the login screen; returns the main screen with the state loaded. */
    MainActivity createFamily(String family, String name) {
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        click(login, R.id.link_create_family);
        type(login, R.id.input_family_name, family);
        type(login, R.id.input_create_name, name);
        type(login, R.id.input_create_password, "pass1");
        click(login, R.id.btn_create_family);
        returnResult(main, login);
        // Waits until the state loaded after login names the new member.
        waitFor(() -> name.equals(AppState.state.meName));
        return main;
    }

    /** Reloads the state as the app does after a write, and waits for it. */
    static void refresh() {
        boolean[] done = {false};
        // Forced so the held version is not sent with the request.
        AppState.refresh(true, new Api.Cb<Void>() {
            @Override public void ok(Void d) { done[0] = true; }
            // A failure throws from the callback, which runs inside waitFor's idle call.
            @Override public void fail(String msg) { throw new AssertionError(msg); }
        });
        waitFor(() -> done[0]);
    }

    static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(true, d.isShowing());
        return d;
    }

    /** The RecyclerView's row at the position, laid out. */
    static View row(View root, int listId, int pos) {
        RecyclerView rv = root.findViewById(listId);
        // An exact width of 1080 and a height spec of 0 (UNSPECIFIED) let the list measure to its
        // content so rows are laid out; findViewByPosition gives null for a row that was not.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    /** A small image file, as a QR picker hands it in. */
    static File imageFile() throws Exception {
        File f = File.createTempFile("pay_qr", ".png");
        f.deleteOnExit();
        // An 8×8 black PNG written with desktop ImageIO, since the tests run on the JVM.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * A file Uri in the intent's data, as an image picker hands back its choice.
     */
    static Intent pickedImage() throws Exception { return new Intent().setData(Uri.fromFile(imageFile())); }

    /** Runs an Api call and waits for its answer, which must succeed. */
    static JSONObject sync(Consumer<Api.Cb<JSONObject>> call) {
        JSONObject[] out = {null};
        call.accept(new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) { out[0] = d; }
            @Override public void fail(String msg) { throw new AssertionError(msg); }
        });
        // A non-null answer marks completion; a failure throws AssertionError instead.
        waitFor(() -> out[0] != null);
        return out[0];
    }

    static View tab(MainActivity main, String tag) {
        // Each tab is a fragment found by its tag, "bills", "settle" or "members"; an unknown tag
        // ends in a NullPointerException.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Another device that creates a family with the given members; returns the family code. */
    static String familyWith(Device d, String... names) throws Exception {
        // The first name creates the family and logs the device in; the others are added with that
        // session.
        String code = d.form("api/auth.php", "action", "create_family", "family_name", "Home",
                "name", names[0], "password", "pass1").getString("family_code");
        for (int i = 1; i < names.length; i++) d.form("api/members.php", "action", "add", "name", names[i], "password", "pass1");
        return code;
    }

    /** A bill written through the app's own Api, as the bill dialog sends it. */
    static void bill(String title, double amount, int payer, int... parts) throws Exception {
        JSONArray ids = new JSONArray();
        for (int p : parts) ids.put(p);
        JSONObject body = new JSONObject().put("action", "create").put("title", title)
                .put("amount", amount).put("payer_id", payer).put("participant_ids", ids);
        sync(cb -> Api.postJson("api/bills.php", body, cb));
        // Reloads AppState so the new bill and the balances it causes can be asserted right away.
        refresh();
    }

    static Models.Member member(String name) {
        // Throws with the name as message when no member matches.
        for (Models.Member m : AppState.state.members) if (m.name.equals(name)) return m;
        throw new AssertionError(name);
    }

    /** The main screen of a new family: me plus members added through the app. */
    MainActivity family(String... others) throws Exception {
        MainActivity main = createFamily("Home", "Me");
        // Members are added with the app's own session and without a QR file; refresh then brings
        // them into AppState.
        for (String o : others) sync(cb -> Api.postForm("api/members.php",
                Map.of("action", "add", "name", o, "password", "pass1"), null, null, cb));
        refresh();
        return main;
    }

    /**
     * Presses the positive button of the newest AlertDialog, as Ui.confirm builds it.
     */
    static void confirmDialog() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** On the family code step, enters a known code and waits for the login step. */
    LoginActivity loginStep(MainActivity main, String code) {
        LoginActivity login = openLogin(main);
        type(login, R.id.input_code, code);
        click(login, R.id.btn_check_code);
        // The login step becomes visible only after the server has answered for the code.
        waitFor(() -> login.findViewById(R.id.step_login).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Another device: its own session against the same server. */
    static class Device {
        /**
         * This device's session, kept apart from the app's static Api cookie.
         */
        private String cookie;

        JSONObject json(String path, JSONObject body) throws Exception {
            return call(path, "application/json", body.toString());
        }

        /**
         * kv holds name, value pairs in turn; each pair becomes one part under the fixed boundary
         * XX.
         */
        JSONObject form(String path, String... kv) throws Exception {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                b.append("--XX\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n")
                        .append(kv[i + 1]).append("\r\n");
            }
            return call(path, "multipart/form-data; boundary=XX", b.append("--XX--\r\n").toString());
        }

        private JSONObject call(String path, String type, String body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
            // Every call writes a body, so HttpURLConnection sends it as a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            // Any status but 200 fails the test before the body is read.
            assertEquals(200, c.getResponseCode());
            // Keeps only the name=value part, replacing the device's session whenever the server
            // sends a new one.
            if (c.getHeaderField("Set-Cookie") != null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
