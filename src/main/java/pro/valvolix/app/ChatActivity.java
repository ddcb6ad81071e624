/*
 * Builds the chat screen in code: a title, a weighted scroll area of message cards, and a text
 * field with a Send button. The conversation key comes from the "id" intent extra and is sent as
 * "id" with both the "messages" and "send" operations. Each network call runs on a new thread and
 * posts its result back to the UI thread.
 */
package pro.valvolix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows the messages of one conversation and a composer to send a reply;
 *  the list reloads after each sent message. */
public class ChatActivity extends AppCompatActivity {
    /**
     * Rebuilt from scratch by show on each load and touched only on the UI thread.
     */
    private LinearLayout messages;
    private ScrollView   scroll;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String bookingId = getIntent().getStringExtra("id");
        String bookingTitle = getIntent().getStringExtra("title");
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.parseColor("#F4F8FD"));
        int padding = Ui.dp(this, 16);
        column.setPadding(padding, padding, padding, padding);
        // Falls back to "Chat" when the "title" extra is missing or empty.
        column.addView(Ui.title(this, bookingTitle == null || bookingTitle.length() == 0 ? "Chat" : bookingTitle));
        Ui.gap(column, Ui.dp(this, 10));
        messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(this); scroll.addView(messages);
        // Zero height with weight 1 lets the scroll area take whatever space the composer leaves.
        column.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        EditText draft = Ui.field(this, "Message");
        Button send = Ui.button(this, "Send");
        column.addView(draft); Ui.gap(column, Ui.dp(this, 8)); column.addView(send);
        setContentView(column);
        send.setOnClickListener(v->send(bookingId, draft, send));
        load(bookingId);
    }
    /**
     * Network calls run on a worker thread, since they throw on the main thread; results go back
     * through runOnUiThread.
     */
    private void load(String bookingId){ new Thread(()->{ try{ JSONObject q=new JSONObject(); q.put("id",bookingId); JSONObject r=Api.call(this,"messages",q); runOnUiThread(()->show(r.optJSONArray("messages"))); }catch(Exception e){ runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show()); } }).start(); }
    /**
     * Rows that are not objects are skipped. The "mine" flag gives blue text for the user's own
     * messages and navy for others. The scroll is posted so it runs after the new cards are laid
     * out, which brings the newest message into view.
     */
    private void show(JSONArray rows){ messages.removeAllViews(); if(rows==null||rows.length()==0){ messages.addView(Ui.muted(this,"No messages yet.")); return; } for(int i=0;i<rows.length();i++){ JSONObject m=rows.optJSONObject(i); if(m==null) continue; LinearLayout card=Ui.card(this); TextView body=new TextView(this); body.setTextColor(m.optBoolean("mine")?Ui.BLUE:Ui.NAVY); body.setText(m.optString("body")); card.addView(body); messages.addView(card); } scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN)); }
    /**
     * A blank or whitespace-only draft sends nothing. The button stays disabled until the call
     * ends, which blocks double sends. On success the draft is cleared and the list reloads; on
     * failure the draft is kept so it can be sent again.
     */
    private void send(String bookingId,EditText draft,Button button){ String text=draft.getText().toString().trim(); if(text.length()==0) return; button.setEnabled(false); new Thread(()->{ try{ JSONObject q=new JSONObject(); q.put("id",bookingId); q.put("body",text); Api.call(this,"send",q); runOnUiThread(()->{draft.setText(""); button.setEnabled(true); load(bookingId);}); }catch(Exception e){ runOnUiThread(()->{button.setEnabled(true); Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}); } }).start(); }
}
