/*
 * Acts as the launcher screen. onCreate sends a user with no stored token to LoginActivity and
 * finishes; otherwise it builds a padded vertical list inside a scroll view. Each onResume fetches
 * the "home" data on a worker thread and posts rendering back to the UI thread through show, which
 * rebuilds the list from scratch. A second worker runs AlertPoll.check. The list field is set only
 * in onCreate, so load and show rely on onResume doing nothing once the activity is finishing.
 */
package pro.valvolix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: sends a signed-out user to LoginActivity, else lists the user's jobs and
 * bookings, reloading them and checking for alerts on each resume.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The column that show empties and refills; it stays null when onCreate redirects to sign-in.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning right after finish leaves list unset, which is why onResume checks isFinishing
        // before loading.
        if (!Session.signedIn(this)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // Padding of 20 dp is converted to pixels for this screen, so at density 2.0 it is 40 px
        // on every side.
        int p = Ui.dp(this, 20); list.setPadding(p, p, p, p);
        ScrollView sc = new ScrollView(this); sc.setBackgroundColor(Color.parseColor("#F4F8FD")); sc.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(sc);
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume still runs after a redirecting onCreate, and without this check show would
        // later run against the unset list.
        if (isFinishing()) return;
        load();
        // The alert check runs on its own thread, independent of the home load, so neither waits
        // for the other.
        new Thread(() -> AlertPoll.check(this)).start();
    }

    /**
     * Network work stays off the main thread, and both success and failure are posted back with
     * runOnUiThread because views and toasts must be touched there. A failure shows the exception
     * message as a long toast and leaves the previous rows in place.
     */
    private void load() { new Thread(() -> { try { JSONObject r = Api.call(this, "home", new JSONObject()); runOnUiThread(() -> show(r)); } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); } }).start(); }

    /** Rebuilds the list: jobs open JobActivity, bookings open their chat. Non-object rows are skipped. */
    private void show(JSONObject data) {
        // Clearing first makes each resume replace the earlier rows instead of appending to them.
        list.removeAllViews();
        list.addView(Ui.title(this, "Jobs")); Ui.gap(list, Ui.dp(this, 8));
        JSONArray jobs = data.optJSONArray("jobs");
        // A missing or empty jobs array gives one placeholder line. Otherwise each job object
        // becomes a card whose detail joins area and status with a middle dot, e.g. "Marina ·
        // open", and whose intent carries the job id.
        if (jobs == null || jobs.length() == 0) list.addView(Ui.muted(this, "No jobs yet."));
        else for (int i = 0; i < jobs.length(); i++) { JSONObject j = jobs.optJSONObject(i); if (j == null) continue; row(j.optString("title"), j.optString("area") + " · " + j.optString("status"), new Intent(this, JobActivity.class).putExtra("id", j.optString("id"))); }
        Ui.gap(list, Ui.dp(this, 16));
        list.addView(Ui.title(this, "Bookings")); Ui.gap(list, Ui.dp(this, 8));
        JSONArray bookings = data.optJSONArray("bookings");
        // Bookings follow the same pattern, but with a fixed detail line and an intent to
        // ChatActivity that carries both the id and the title.
        if (bookings == null || bookings.length() == 0) list.addView(Ui.muted(this, "No bookings yet."));
        else for (int i = 0; i < bookings.length(); i++) { JSONObject b = bookings.optJSONObject(i); if (b == null) continue; row(b.optString("title"), "Open the chat", new Intent(this, ChatActivity.class).putExtra("id", b.optString("id")).putExtra("title", b.optString("title"))); }
    }

    /**
     * Builds one card with a navy title over a grey detail line. The listener sits on the card,
     * not the text, so a tap anywhere on it starts the given intent.
     */
    private void row(String title, String detail, Intent open) {
        LinearLayout card = Ui.card(this);
        TextView text = new TextView(this); text.setTextColor(Ui.NAVY); text.setText(title);
        card.addView(text); card.addView(Ui.muted(this, detail));
        card.setOnClickListener(v -> startActivity(open));
        list.addView(card);
    }
}
