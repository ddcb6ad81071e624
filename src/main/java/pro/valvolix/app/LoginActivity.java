/*
 * Signs the user in or creates an account through Api.sign, using one form whose mode flips with a
 * toggle button. The mode decides whether the name field is shown, which labels the buttons carry
 * and whether a name is sent. Input is checked locally first. The request then runs on a worker
 * thread, and on success MainActivity replaces this screen.
 */
package pro.valvolix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private EditText name; private EditText email; private EditText password;
    /**
     * True in account-creation mode; only the toggle changes it, and submit reads it.
     */
    private boolean create;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.parseColor("#F4F8FD"));
        int padding = Ui.dp(this,24); column.setPadding(padding,padding,padding,padding);
        column.addView(Ui.title(this,"ValvoLix")); Ui.gap(column,Ui.dp(this,6));
        column.addView(Ui.muted(this,"Sign in with the same account you use on the site.")); Ui.gap(column,Ui.dp(this,18));
        // The name field starts hidden because the form opens in sign-in mode.
        name = Ui.field(this,"Your name"); name.setVisibility(View.GONE); email = Ui.field(this,"Email"); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = Ui.field(this,"Password"); password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        column.addView(name); Ui.gap(column,Ui.dp(this,10)); column.addView(email); Ui.gap(column,Ui.dp(this,10)); column.addView(password);
        Ui.gap(column,Ui.dp(this,16)); Button submit = Ui.button(this,"Sign in"); Button toggle = Ui.button(this,"Create an account"); toggle.setBackgroundColor(Color.TRANSPARENT); toggle.setTextColor(Ui.BLUE);
        column.addView(submit); column.addView(toggle); setContentView(column);
        toggle.setOnClickListener(v->{create = !create; name.setVisibility(create?View.VISIBLE:View.GONE); submit.setText(create?"Create account":"Sign in"); toggle.setText(create?"I already have an account":"Create an account");});
        submit.setOnClickListener(v->submit(submit));
    }
    private void submit(Button button){
        String mail = email.getText().toString().trim(); String pass = password.getText().toString(); String nick = name.getText().toString().trim();
        // Only lengths are checked: at least 3 characters for the email and at least 8 for the
        // password. The password is counted untrimmed, so any spaces in it are kept and sent.
        if(mail.length()<3 || pass.length()<8){ Toast.makeText(this,"Use a real email and at least 8 characters.",Toast.LENGTH_LONG).show(); return; }
        // Without a usable name, new accounts are named after the part of the email before '@'.
        String finalName = create && nick.length()<2 ? mail.substring(0,mail.indexOf('@')>0?mail.indexOf('@'):mail.length()) : nick;
        // For example, creating an account with a one-letter name and an email like "user@domain"
        // sends "user" as the name. An email with no '@', or one starting with '@', is used whole.
        // On success MainActivity starts and this activity finishes, so Back does not return to
        // the form.
        button.setEnabled(false); new Thread(()->{ try{ Api.sign(this,mail,pass,finalName,create); runOnUiThread(()->{startActivity(new Intent(this,MainActivity.class)); finish();}); }catch(Exception e){ runOnUiThread(()->{button.setEnabled(true); Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}); } }).start();
    }
}
