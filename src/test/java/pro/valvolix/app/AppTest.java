/*
 * Drives the app's screens under Robolectric against a JDK HttpServer bound to a free local port,
 * whose address goes into the valvolix.origin system property. Every request is parsed, tagged
 * with its path and Cookie header, and recorded in sent. Its reply comes from the replies map,
 * keyed by op for /api/mobile and by path otherwise. Each test sets its replies, starts an
 * activity, then waits with until, which sleeps for worker threads and drains the main looper so
 * posted UI work runs. Assertions read rendered views by text or hint, and recorded requests
 * through last and count.
 */
package pro.valvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each through its screens, against a small site on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A reply holding one job and one offer. %s takes the mine flag, so job(true) gets the owner
     * view and job(false) gets the provider form.
     */
    private static final String JOB = "{\"job\":{\"id\":\"j1\",\"title\":\"Fix sink\",\"area\":\"Marina\",\"status\":\"open\","
        + "\"description\":\"Leaks\",\"mine\":%s},\"offers\":[{\"id\":\"o1\",\"providerName\":\"Ann\",\"amount\":300,"
        + "\"proposal\":\"Parts included\",\"status\":\"submitted\"}]}";
    /** Every request body, with its path and Cookie header added as _path and _cookie. */
    private static final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    /** Status and body by op, or by path outside /api/mobile; anything else gets 200 {}. */
    private static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /**
     * Sent as Set-Cookie with every reply, and null sends none. It is volatile because the server
     * thread reads it while a test thread changes it.
     */
    private static volatile String setCookie;
    /**
     * Created once and shared by all tests in the JVM, since setUp returns early after the first
     * start.
     */
    private static HttpServer server;

    @Before public void setUp() throws Exception {
        // Per-test state is reset before the early return, so each test starts with no recorded
        // requests, default replies and a session_token cookie.
        sent.clear(); replies.clear(); setCookie = "session_token=t1; Path=/; HttpOnly";
        if (server != null) return;
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                // Every request body must parse as JSON. One that does not goes to the catch and
                // gets a bare 500.
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String path = ex.getRequestURI().getPath();
                body.put("_path", path).put("_cookie", String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                sent.add(body);
                // Mobile calls share one path and differ only by their op field, so replies are
                // looked up by op there and by path for the auth endpoints. Unknown keys get 200
                // with an empty object.
                Object[] reply = replies.getOrDefault(path.equals("/api/mobile") ? body.getString("op") : path, new Object[] {200, "{}"});
                if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
                byte[] out = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
                // The content length is the byte count of the UTF-8 body, not its character count.
                ex.sendResponseHeaders((Integer) reply[0], out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.start();
        // Set after start, so the origin holds the real port chosen for this run.
        System.setProperty("valvolix.origin", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test public void signInSavesTheSessionAndOpensHome() throws Exception {
        reply("/api/auth/sign-in/email", 200, "{\"token\":\"t1\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Spaces around the email are typed on purpose; the recorded body shows them trimmed.
        type(login, "Email", " ann@x.io "); type(login, "Password", "secret123");
        find(login, "Sign in").performClick();
        // The next started activity appears only after the worker's answer has been posted back
        // and handled.
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(Session.signedIn(login));
        JSONObject body = last("/api/auth/sign-in/email");
        assertEquals("ann@x.io", body.getString("email"));
        assertEquals("secret123", body.getString("password"));
        // Sign-in sends no name field; only sign-up does.
        assertFalse(body.has("name"));
    }

    @Test public void createAccountFallsBackToTheEmailName() throws Exception {
        reply("/api/auth/sign-up/email", 200, "{\"token\":\"t1\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switching to account creation must show the name field before it can be filled in.
        find(login, "Create an account").performClick();
        assertEquals(View.VISIBLE, find(login, "Your name").getVisibility());
        type(login, "Your name", "A"); type(login, "Email", "sam@x.io"); type(login, "Password", "secret123");
        find(login, "Create account").performClick();
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("sam", last("/api/auth/sign-up/email").getString("name"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void homeListsJobsAndBookingsAndReloadsOnResume() throws Exception {
        Session.save(app(), "t1", "session_token=t1");
        reply("home", 200, "{\"jobs\":[{\"id\":\"j1\",\"title\":\"Fix sink\",\"area\":\"Marina\",\"status\":\"open\"}],"
            + "\"bookings\":[{\"id\":\"b1\",\"title\":\"Paint wall\"}]}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Waits for both onResume workers: the home rows have rendered, and the alert poll has
        // reached the server.
        until(() -> find(home, "Paint wall") != null && last("alerts") != null);
        // The cookie string stored by Session.save is what the server sees on the home call.
        assertEquals("session_token=t1", last("home").getString("_cookie"));
        assertNotNull(find(home, "Marina · open"));
        ((View) find(home, "Fix sink").getParent()).performClick();
        // The clicks go to each title's parent card, which holds the listener. The started intents
        // name JobActivity with the job id, then ChatActivity with id and title.
        Intent job = shadowOf(home).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), job.getComponent().getClassName());
        assertEquals("j1", job.getStringExtra("id"));
        ((View) find(home, "Paint wall").getParent()).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("b1", chat.getStringExtra("id"));
        assertEquals("Paint wall", chat.getStringExtra("title"));
        // Clearing sent makes the next wait prove that a pause and resume issues fresh home and
        // alerts calls.
        sent.clear();
        controller.pause().resume();
        until(() -> last("home") != null && last("alerts") != null);
    }

    @Test public void jobShowsTheOwnerOffersAndTheProviderForm() throws Exception {
        JobActivity owner = job(true);
        until(() -> find(owner, "Accept") != null);
        assertEquals("j1", last("job").getString("id"));
        assertNotNull(find(owner, "Offers"));
        // An offer line joins the provider name and amount with AED, so Ann and 300 give "Ann ·
        // AED 300".
        assertNotNull(find(owner, "Ann · AED 300"));
        // The owner view has no offer form, and the provider view below has no Accept button.
        assertNull(find(owner, "Send fixed price"));
        JobActivity provider = job(false);
        until(() -> find(provider, "Send fixed price") != null);
        assertNotNull(find(provider, "Your offer"));
        assertNull(find(provider, "Accept"));
    }

    @Test public void sendFixedPrice() throws Exception {
        JobActivity provider = job(false);
        until(() -> find(provider, "Send fixed price") != null);
        // Fields are found by their hint, and the typed "250" arrives in the body as the number
        // 250.
        type(provider, "Price in AED", "250"); type(provider, "What is included", "Parts");
        find(provider, "Send fixed price").performClick();
        // The toast is the only visible sign that the offer call finished.
        until(() -> "Offer sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject offer = last("offer");
        assertEquals("j1", offer.getString("jobId"));
        assertEquals(250, offer.getInt("amount"));
        assertEquals("Parts", offer.getString("proposal"));
    }

    @Test public void acceptOfferConfirmsAndCloses() throws Exception {
        JobActivity owner = job(true);
        until(() -> find(owner, "Accept") != null);
        find(owner, "Accept").performClick();
        until(() -> "Booking confirmed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("o1", last("accept").getString("offerId"));
        // After the confirmation toast, accepting an offer also finishes the job screen.
        assertTrue(owner.isFinishing());
    }

    @Test public void chatShowsTheMessages() throws Exception {
        reply("messages", 200, "{\"messages\":[{\"body\":\"Hi\",\"mine\":true},{\"body\":\"Hello\",\"mine\":false}]}");
        ChatActivity chat = chat();
        until(() -> find(chat, "Hello") != null);
        assertEquals("b1", last("messages").getString("id"));
        assertNotNull(find(chat, "Paint wall"));
        // Own messages are drawn in BLUE and other people's in NAVY.
        assertEquals(Ui.BLUE, ((TextView) find(chat, "Hi")).getCurrentTextColor());
        assertEquals(Ui.NAVY, ((TextView) find(chat, "Hello")).getCurrentTextColor());
    }

    @Test public void chatSendsClearsAndReloads() throws Exception {
        ChatActivity chat = chat();
        type(chat, "Message", "On my way");
        find(chat, "Send").performClick();
        // Two messages calls mean the chat loaded once on start and again after sending.
        until(() -> count("messages") == 2);
        assertEquals("On my way", last("send").getString("body"));
        assertEquals("b1", last("send").getString("id"));
        assertEquals("", ((EditText) find(chat, "Message")).getText().toString());
    }

    @Test public void alertsBecomeNotificationsOnce() throws Exception {
        Session.save(app(), "t1", "session_token=t1");
        reply("alerts", 200, "{\"alerts\":[{\"id\":\"a1\",\"title\":\"New offer\",\"body\":\"Ann sent AED 300\",\"read\":false}]}");
        // Two checks reach the server twice yet post a single notification, so alert a1 is
        // notified only once.
        AlertPoll.check(app());
        AlertPoll.check(app());
        assertEquals(2, count("alerts"));
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The notification uses the app's channel and icon and copies the alert's title and body.
        assertEquals(Application.CHANNEL, n.getChannelId());
        assertEquals(R.drawable.ic_notification_icon, n.getSmallIcon().getResId());
        assertEquals("New offer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann sent AED 300", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void applicationMakesTheChannel() {
        // Robolectric creates the manifest's application class, so the channel must already exist
        // before any test code runs.
        assertTrue(app() instanceof Application);
        NotificationChannel channel = notifications().getNotificationChannel(Application.CHANNEL);
        assertEquals("ValvoLix", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test public void signInRefusals() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A five-character password fails the local check before any request is made, so sent
        // stays empty.
        type(login, "Email", "ann@x.io"); type(login, "Password", "short");
        find(login, "Sign in").performClick();
        assertEquals("Use a real email and at least 8 characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
        // A 400 reply's nested error.message is what the toast shows, not the top-level message.
        reply("/api/auth/sign-in/email", 400, "{\"message\":\"Unauthorized\",\"error\":{\"message\":\"Wrong email or password\"}}");
        type(login, "Password", "secret123");
        find(login, "Sign in").performClick();
        until(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the button is enabled again for another try.
        assertTrue(find(login, "Sign in").isEnabled());
        reply("/api/auth/sign-in/email", 200, "{\"token\":\"t1\"}");
        // A 200 reply whose Set-Cookie lacks session_token still counts as a failed sign-in:
        // nothing is saved and no screen opens.
        setCookie = "other=1";
        find(login, "Sign in").performClick();
        until(() -> "Could not sign in".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Session.signedIn(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test public void emptyPriceIsRefusedAndTheButtonComesBack() throws Exception {
        JobActivity provider = job(false);
        until(() -> find(provider, "Send fixed price") != null);
        // An empty price field gives a toast and no offer request, and the button becomes usable
        // again.
        find(provider, "Send fixed price").performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertTrue(find(provider, "Send fixed price").isEnabled());
        assertEquals(0, count("offer"));
    }

    @Test public void chatShowsNoMessagesAndIgnoresBlankText() throws Exception {
        ChatActivity chat = chat();
        until(() -> find(chat, "No messages yet.") != null);
        // Whitespace-only text counts as blank, so Send makes no request and stays enabled.
        type(chat, "Message", "   ");
        find(chat, "Send").performClick();
        assertTrue(find(chat, "Send").isEnabled());
        assertEquals(0, count("send"));
    }

    @Test public void alertsSkipReadAndIdlessOnes() throws Exception {
        Session.save(app(), "t1", "session_token=t1");
        // One alert is already read and the other has no id, so neither is notified.
        reply("alerts", 200, "{\"alerts\":[{\"id\":\"a1\",\"read\":true},{\"title\":\"No id\"}]}");
        AlertPoll.check(app());
        assertEquals(1, count("alerts"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test public void signedOutOpensLoginAndAsksNothing() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Without a stored token, the alert check makes no request at all.
        AlertPoll.check(app());
        assertTrue(sent.isEmpty());
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static JobActivity job(boolean mine) {
        // The reply is set first because the activity asks for the job as soon as it is set up.
        reply("job", 200, String.format(JOB, mine));
        return Robolectric.buildActivity(JobActivity.class, new Intent(app(), JobActivity.class).putExtra("id", "j1")).setup().get();
    }

    private static ChatActivity chat() {
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("id", "b1").putExtra("title", "Paint wall");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static void reply(String key, int code, String body) { replies.put(key, new Object[] {code, body}); }

    private static JSONObject last(String key) {
        JSONObject found = null;
        // A body is matched on its op, or on its path when it has no op, so one key works for both
        // kinds of call. The latest match wins, and null means there was none.
        for (JSONObject body : sent) if (key.equals(body.optString("op", body.optString("_path")))) found = body;
        return found;
    }

    private static int count(String key) {
        int n = 0;
        for (JSONObject body : sent) if (key.equals(body.optString("op", body.optString("_path")))) n++;
        return n;
    }

    /** Lets the workers answer and runs what they post to the main thread, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Tries up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round.
        // The final assert fails with "timed out" if done never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void type(Activity activity, String hint, String text) { ((EditText) find(activity, hint)).setText(text); }

    private static View find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    /** The first view showing this text, or this hint. */
    private static View find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
            || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        // Children are searched depth first in order, so the first match in layout order is
        // returned. A missing hint compares as the string "null" through String.valueOf.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
