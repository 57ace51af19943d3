/*
 * A form for a gift's delivery details: receiver name, sender name, message, and either a receiver
 * email or QR delivery. getData copies the incoming extras into data, and updateUI fills the
 * fields from data, or from defaults when data is empty. The email and QR buttons swap styles and
 * decide whether the email field is visible. Next validates the form, rebuilds data from the
 * fields and returns it as extras. Back returns data as it stands. Both use result code 200.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

import java.util.HashMap;
import java.util.Map;

public class GiftFormActivity extends ZenteTixActivity {


    private Button deleteGift;
    private Button email;
    private Button save_gift;
    private Button next;
    private LinearLayout deleteGiftWrapper;
    private LinearLayout qrcode_wrapper;
    private EditText reciver_email;
    private EditText reciverName;
    private EditText senderName;
    private EditText message;
    /**
     * Form state that is returned as extras. getData must fill it before onCreateContentView runs,
     * because updateUI and the QR preselection read it.
     */
    private HashMap<String,String> data = new HashMap<String,String>();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getData();
        onCreateContentView();
        hideProgressDialog();

    }


    @Override
    public void onCreateContentView(){
        setContentView(R.layout.gift_form_layout,R.id.wrapper);
        bgContainer.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));

        email = (Button)findViewById(R.id.email);
        save_gift = (Button) findViewById(R.id.save_gift);
        qrcode_wrapper = (LinearLayout)findViewById(R.id.qrcode_icon_wrapper);
        reciver_email = (EditText) findViewById(R.id.reciverEmail);
        reciverName = (EditText) findViewById(R.id.reciverName);
        senderName = (EditText) findViewById(R.id.senderName);
        message = (EditText) findViewById(R.id.message);
        next = (Button) findViewById(R.id.next);
        deleteGiftWrapper = (LinearLayout) findViewById(R.id.deleteGiftWrapper);
        deleteGift = (Button) findViewById(R.id.deleteGift);

        // The fields are filled before the listeners are attached.
        updateUI();

        deleteGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored gift and resets the fields to their defaults, which hides the
                // delete button. A later Back then returns an intent with no extras.
                if(data != null)
                    data.clear();
                updateUI();
            }
        });

        // The form starts in email mode, styled like a click on the email button.
        email.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.mail_gift_button_selected));
        save_gift.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.save_gift_button_normal));
        email.setTextColor(getApplication().getResources().getColor(android.R.color.white));
        save_gift.setTextColor(Color.parseColor("#9a9a9a"));

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.mail_gift_button_selected));
                save_gift.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.save_gift_button_normal));
                email.setTextColor(getApplication().getResources().getColor(android.R.color.white));
                save_gift.setTextColor(Color.parseColor("#9a9a9a"));
                reciver_email.setVisibility(View.VISIBLE);
                qrcode_wrapper.setVisibility(View.GONE);

            }
        });

        save_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.save_gift_button_selected));
                email.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.mail_gift_button_normal));
                save_gift.setTextColor(getApplication().getResources().getColor(android.R.color.white));
                email.setTextColor(Color.parseColor("#9a9a9a"));
                reciver_email.setVisibility(View.GONE);
                qrcode_wrapper.setVisibility(View.VISIBLE);
                // Clears any typed address when switching to QR mode.
                reciver_email.getText().clear();


            }
        });

        // A saved gift in QR mode reopens with the QR option selected.
        if(data != null && "1".equals(data.get("delivery_mode")))
            save_gift.performClick();

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isValidFormData()){

                    // The old values are replaced completely by the current field contents.
                    if(data != null)
                        data.clear();

                    data.put("reciver_name",reciverName.getText().toString());
                    data.put("sender_name",senderName.getText().toString());
                    data.put("message",message.getText().toString());
                    data.put("reciver_email",reciver_email.getText().toString());
                    // The mode is taken from the email field's visibility: visible gives "0",
                    // hidden (QR) gives "1".
                    data.put("delivery_mode",(reciver_email.getVisibility() == View.VISIBLE) ? "0" : "1");
                    Intent  result = makeIntentData();
                    setResult(200, result);
                    finish();


                }
            }
        });

        AwesomeTextView qrcode_icon = (AwesomeTextView) findViewById(R.id.qrCodeIconText);
        qrcode_icon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
        qrcode_icon.setIcon("f029");

    }

    /**
     * Checks the sender, then the receiver, then the email (only when the email field is visible).
     * The first empty field shows its error dialog and returns false. A whitespace-only value
     * passes, because only length is checked.
     */
    private boolean isValidFormData(){

        if(senderName.getText().toString().length() == 0){
            showErrorDialog( getApplication().getResources().getString(R.string.gift_form_required_sender_name));
            return false;
        }


        if(reciverName.getText().toString().length() == 0){
            showErrorDialog( getApplication().getResources().getString(R.string.gift_form_required_reciver_name));
            return false;
        }

        if(reciver_email.getVisibility() == View.VISIBLE){
            if(reciver_email.getText().toString().length() == 0){
                showErrorDialog( getApplication().getResources().getString(R.string.gift_form_required_reciver_email));
                return false;
            }
        }

        return  true;
    }
    @Override
    public void onBackPressed(){

         // Back returns data as last loaded or saved, not any unsaved edits in the fields, still
         // with code 200.
         setResult(200, makeIntentData());
         finish();

    }


    /**
     * Each data entry becomes a string extra with the same key, matching the keys getData reads.
     */
    private Intent makeIntentData()
    {
        Intent  result = new Intent ();
        for(Map.Entry<String, String> entry : data.entrySet()){
            result.putExtra(entry.getKey(), entry.getValue());
        }
        return  result;
    }

    private void updateUI(){

        HashMap<String, String> user = SessionProvider.sessionManager(this);
        // The default sender name is the session first name, a space, and the surname.
        String default_sender_name = user.get(UserData.KEY_USER_FIRST_NAME) + " " + user.get(UserData.KEY_USER_SURNAME);
        if(data != null && data.size() > 0){

            reciverName.setText(data.get("reciver_name"));
            // An empty or missing stored sender name is replaced by the session default.
            senderName.setText( (data.get("sender_name") == null || data.get("sender_name").length() == 0) ? default_sender_name : data.get("sender_name") );
            message.setText(data.get("message"));
            reciver_email.setText(data.get("reciver_email"));
            deleteGiftWrapper.setVisibility(View.VISIBLE);

        }
        else {
            reciverName.setText("");
            senderName.setText(default_sender_name);
            message.setText("");
            reciver_email.setText("");
            deleteGiftWrapper.setVisibility(View.GONE);
        }

    }
    private void getData(){

        // When any extras exist, all five keys are stored, even ones that are absent (stored as
        // null). data.size() then becomes 5, so updateUI shows the delete button.
        if( getIntent().getExtras() != null &&  getIntent().getExtras().size() > 0) {
            String reciver_name_s =  getIntent().getExtras().getString("reciver_name");
            String sender_name_s =  getIntent().getExtras().getString("sender_name");
            String message_s =       getIntent().getExtras().getString("message");
            String reciver_email_s = getIntent().getExtras().getString("reciver_email");
            String delivery_mode_s = getIntent().getExtras().getString("delivery_mode");

            data.put("reciver_name",reciver_name_s);
            data.put("sender_name",sender_name_s);
            data.put("message",message_s);
            data.put("reciver_email",reciver_email_s);
            data.put("delivery_mode",delivery_mode_s);


        }

    }
}
