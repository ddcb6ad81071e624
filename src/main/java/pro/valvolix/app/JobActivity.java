/*
 * Shows one job and its offers, loaded through the "job" operation using the "id" intent extra.
 * The job's "mine" flag splits the screen. The owner sees every offer and can accept submitted
 * ones. Anyone else sees their own offer and, while the job is "open", a form to send a fixed
 * price. Loading, accepting and offering each run on a worker thread and report back on the UI
 * thread. A sent offer triggers a full reload, while an accepted one closes the screen.
 */
package pro.valvolix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobActivity extends AppCompatActivity {
    /**
     * Scrolling column that show empties and refills on each load.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String id=getIntent().getStringExtra("id");
        list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        int p=Ui.dp(this,20); list.setPadding(p,p,p,p);
        ScrollView sc=new ScrollView(this); sc.setBackgroundColor(Color.parseColor("#F4F8FD")); sc.addView(list,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(sc); load(id);
    }
    private void load(String id){ new Thread(()->{ try{JSONObject q=new JSONObject(); q.put("id",id); JSONObject r=Api.call(this,"job",q); runOnUiThread(()->show(id,r));}catch(Exception e){runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show());}}).start(); }
    /**
     * A reply without a "job" object leaves the screen blank. Offer cards read "providerName · AED
     * amount", for example "… · AED 350"; the amount comes through optInt, so a missing value
     * shows 0. Whether the price form appears depends on the job status at load time, so the
     * reload after an offer decides whether it is shown again.
     */
    private void show(String id, JSONObject data){ list.removeAllViews(); JSONObject job=data.optJSONObject("job"); if(job==null) return; boolean mine=job.optBoolean("mine"); list.addView(Ui.title(this,job.optString("title"))); Ui.gap(list,Ui.dp(this,6)); list.addView(Ui.muted(this,job.optString("area")+" · "+job.optString("status"))); Ui.gap(list,Ui.dp(this,10)); TextView desc=Ui.muted(this,job.optString("description")); desc.setTextColor(Ui.NAVY); list.addView(desc); Ui.gap(list,Ui.dp(this,16)); list.addView(Ui.title(this,mine?"Offers":"Your offer")); Ui.gap(list,Ui.dp(this,8)); JSONArray offers=data.optJSONArray("offers"); if(offers==null||offers.length()==0){ list.addView(Ui.muted(this,mine?"No offers yet.":"You have not sent a price yet.")); } else for(int i=0;i<offers.length();i++){ JSONObject o=offers.optJSONObject(i); if(o==null) continue; LinearLayout card=Ui.card(this); TextView text=new TextView(this); text.setTextColor(Ui.NAVY); text.setText(o.optString("providerName")+" · AED "+o.optInt("amount")); card.addView(text); card.addView(Ui.muted(this,o.optString("proposal"))); if(mine&&"submitted".equals(o.optString("status"))){ Button accept=Ui.button(this,"Accept"); String offerId=o.optString("id"); accept.setOnClickListener(v->accept(offerId)); card.addView(accept);} else card.addView(Ui.muted(this,o.optString("status"))); list.addView(card);} if(!mine&&"open".equals(job.optString("status"))){ Ui.gap(list,Ui.dp(this,8)); EditText amount=Ui.field(this,"Price in AED"); amount.setInputType(InputType.TYPE_CLASS_NUMBER); EditText proposal=Ui.field(this,"What is included"); Button send=Ui.button(this,"Send fixed price"); list.addView(amount); Ui.gap(list,Ui.dp(this,8)); list.addView(proposal); Ui.gap(list,Ui.dp(this,8)); list.addView(send); send.setOnClickListener(v->sendOffer(id,amount,proposal,send)); } }
    /**
     * Finishing right after success returns to the previous screen instead of refreshing this one.
     */
    private void accept(String offerId){ new Thread(()->{ try{JSONObject q=new JSONObject(); q.put("offerId",offerId); Api.call(this,"accept",q); runOnUiThread(()->{Toast.makeText(this,"Booking confirmed",Toast.LENGTH_SHORT).show(); finish();});}catch(Exception e){runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show());}}).start(); }
    /**
     * Empty or non-numeric price text makes Integer.parseInt throw before any request is sent; the
     * catch then re-enables the button and shows the exception message. On success the button
     * stays disabled because load replaces it with freshly built views.
     */
    private void sendOffer(String id, EditText amount, EditText proposal, Button b){ b.setEnabled(false); new Thread(()->{ try{JSONObject q=new JSONObject(); q.put("jobId",id); q.put("amount",Integer.parseInt(amount.getText().toString().trim())); q.put("proposal",proposal.getText().toString().trim()); Api.call(this,"offer",q); runOnUiThread(()->{Toast.makeText(this,"Offer sent",Toast.LENGTH_SHORT).show(); load(id);});}catch(Exception e){runOnUiThread(()->{b.setEnabled(true); Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();});}}).start(); }
}
