/*
 * Runs the screen that links a physical loyalty card to a user account, with its layout built in
 * code. The user fills in the card number by hand or by a barcode scan, then enters an email and
 * password. On send, the fields are checked and a CardLinkRequest task POSTs them. The server's
 * JSON reply becomes either an error alert or a success dialog, which returns the email and
 * password to the caller and closes the screen. The locked flag links the scan button to
 * onActivityResult, so only results from a scan started here are used.
 */
package it.allenex.puntogrillapp.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zentetix.miacore.core.BarCodeActivity;
import com.zentetix.miacore.core.BaseAppActivity;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.Utils;

import it.allenex.puntogrillapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LinkACardActivity extends ZenteTixActivity
{
    /**
     * Root returned by setContentView; it is used to find the inner views and to get the window
     * token in hideSoftKeyboard.
     */
    private View view;
    private ImageView backgroundImage;
    /**
     * inner holds the scan button, the field container and the send button, in the order they are
     * added; editContainer stacks the three fields with separators between them.
     */
    private LinearLayout inner, editContainer;
    private TextView navBarTitle, scanACard, send;

    private EditText
            cardEditText,
            emailEditText,
            passwordEditText;

    // cleared only while a barcode scan started here is pending
    private boolean locked = true;

    /**
     * Most recent send request, kept so that a click on send can cancel one still running before
     * starting a new one.
     */
    private CardLinkRequest cardLinkRequest = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the flag is already in the launching intent when the
        // superclass's onCreate executes.
        Utils.copyBundleValue("isChild",true,getIntent());
        super.onCreate(savedInstanceState);

        // A new instance ignores every activity result until its own scan has been launched.
        locked = true;

        view = setContentView(R.layout.link_a_card_activity,R.id.container);

        inner = (LinearLayout)view.findViewById(R.id.inner);
        backgroundImage = (ImageView)view.findViewById(R.id.background_image);

        navBarTitle = getNavBarTextView();

        // The form can only be built after inner, backgroundImage and navBarTitle are assigned
        // above, because onCreateContentView uses all three.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView()
    {
        int default_margin =
            getResources().getDimensionPixelOffset(R.dimen.default_margin);

        getResources().getDimensionPixelOffset(R.dimen.default_margin_small);

        int tiny_margin =
            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);

        navBarTitle.setText(getResources().getString(R.string.link_a_card));
        navBarTitle.setTextColor(ColorParser.parseColor("333333"));
        backgroundImage.setBackgroundColor(0xFFEFEFEF);

        LinearLayout.LayoutParams params;

        // Scan button: the full-width dark bar at the top, which starts the camera permission
        // request and then the barcode scan.
        scanACard = new TextView(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.leftMargin = default_margin;
        params.rightMargin = default_margin;
        params.topMargin = default_margin * 2;
        params.bottomMargin = default_margin;
        scanACard.setLayoutParams(params);
        scanACard.setGravity(Gravity.CENTER);
        scanACard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        scanACard.setMaxLines(1);
        scanACard.setSingleLine(true);
        scanACard.setText(getResources().getString(R.string.scan_your_card).toUpperCase());
        scanACard.setTextColor(Color.WHITE);
        scanACard.setBackgroundDrawable(
                Utils.getCustomDrawable(this,
                        0xFF333333,
                        0xFF222222,
                        Color.TRANSPARENT,
                        0,
                        1,
                        0));
        scanACard.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
        // Vertical padding is default_margin plus tiny_margin, and the same padding is used on the
        // fields and the send button so they all have the same height.
        scanACard.setPadding(
                default_margin,default_margin + tiny_margin,
                default_margin,default_margin + tiny_margin);
        scanACard.setOnClickListener(scanACardClickListener);
        inner.addView(scanACard);

        // White box that holds the card, email and password fields, one above the other.
        editContainer = new LinearLayout(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = default_margin;
        params.leftMargin = default_margin;
        params.rightMargin = default_margin;
        editContainer.setLayoutParams(params);
        editContainer.setOrientation(LinearLayout.VERTICAL);
        editContainer.setBackgroundDrawable(
                Utils.getCustomDrawable(this,
                        Color.WHITE,
                        Color.WHITE,
                        Color.WHITE,
                        0, 1,0));
        inner.addView(editContainer);

        cardEditText = new EditText(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        cardEditText.setLayoutParams(params);
        cardEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        cardEditText.setBackgroundColor(Color.TRANSPARENT);
        cardEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cardEditText.setMaxLines(1);
        cardEditText.setSingleLine(true);
        // NEXT moves focus to the email field from the keyboard; the password field uses DONE
        // because it is the last field.
        cardEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Phone input class gives a numeric keypad, which suits card numbers typed by hand.
        cardEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        cardEditText.setHint(getResources().getString(R.string.card_hint));
        cardEditText.setTextColor(Color.BLACK);
        cardEditText.setHintTextColor(0xFFAFAFAF);
        cardEditText.setPadding(
                default_margin,default_margin + tiny_margin,
                default_margin,default_margin + tiny_margin);
        cardEditText.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
        editContainer.addView(cardEditText);

        // Thin line one density unit tall, truncated to whole pixels: density 1.5 gives 1 px and
        // 3.0 gives 3 px.
        View separator = new View(this);
        separator.setLayoutParams(
                new LinearLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)getResources().getDisplayMetrics().density));
        separator.setBackgroundColor(0xFFEFEFEF);
        editContainer.addView(separator);

        emailEditText = new EditText(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        emailEditText.setLayoutParams(params);
        emailEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        emailEditText.setBackgroundColor(Color.TRANSPARENT);
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        emailEditText.setMaxLines(1);
        emailEditText.setSingleLine(true);
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailEditText.setHint(getResources().getString(R.string.email_hint));
        emailEditText.setTextColor(Color.BLACK);
        emailEditText.setHintTextColor(0xFFAFAFAF);
        emailEditText.setPadding(
                default_margin,default_margin + tiny_margin,
                default_margin,default_margin + tiny_margin);
        emailEditText.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
        editContainer.addView(emailEditText);

        separator = new View(this);
        separator.setLayoutParams(
                new LinearLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)getResources().getDisplayMetrics().density));
        separator.setBackgroundColor(0xFFEFEFEF);
        editContainer.addView(separator);

        passwordEditText = new EditText(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        passwordEditText.setLayoutParams(params);
        passwordEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        passwordEditText.setBackgroundColor(Color.TRANSPARENT);
        passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        passwordEditText.setMaxLines(1);
        passwordEditText.setSingleLine(true);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordEditText.setHint(getResources().getString(R.string.password_hint));
        passwordEditText.setTextColor(Color.BLACK);
        passwordEditText.setHintTextColor(0xFFAFAFAF);
        passwordEditText.setPadding(
                default_margin,default_margin + tiny_margin,
                default_margin,default_margin + tiny_margin);
        passwordEditText.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
        editContainer.addView(passwordEditText);

        // Send button: red bar below the fields; its click listener validates the input and starts
        // CardLinkRequest.
        send = new TextView(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.leftMargin = default_margin;
        params.rightMargin = default_margin;
        params.topMargin = default_margin;
        send.setLayoutParams(params);
        send.setGravity(Gravity.CENTER);
        send.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        send.setMaxLines(1);
        send.setSingleLine(true);
        send.setText("INVIA");
        send.setTextColor(Color.WHITE);
        send.setBackgroundDrawable(
                Utils.getCustomDrawable(this,
                        0xFFD20022,
                        0xFFC20012,
                        Color.TRANSPARENT,
                        0,
                        1,
                        0));
        send.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
        send.setPadding(
                default_margin,default_margin + tiny_margin,
                default_margin,default_margin + tiny_margin);
        send.setOnClickListener(sendClickListener);
        inner.addView(send);

        // Closes any progress dialog still showing once the form is built.
        hideProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result that was not preceded by a scan launched from this screen is dropped here and
        // never reaches super.onActivityResult; the flag is set again at once, so each scan lets
        // through exactly one result.
        if(locked) return;
        locked = true;

        if(resultCode == RESULT_OK)
        {
            try
            {
                // The extras of the returned intent, read as a map; the scanned code is under the
                // SCAN_RESULT key.
                HashMap map = Utils.getBundleValues(data);

                if(map.containsKey("SCAN_RESULT"))
                    if(map.get("SCAN_RESULT") != null)
                        if(cardEditText != null)
                        {
                            // A scanned value replaces whatever was typed in the card field.
                            cardEditText.setText(map.get("SCAN_RESULT").toString());

                            // Focus moves to the first of email and password that is still short;
                            // text of length 0 or 1 counts as empty, the same threshold send uses.
                            // If both are filled, focus does not move.
                            if(emailEditText.getEditableText().toString().length() <= 1)
                                emailEditText.requestFocus();
                            else
                                if(passwordEditText.getEditableText().toString().length() <= 1)
                                    passwordEditText.requestFocus();
                        }
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for the camera permission group and, if it is granted, opens the barcode scanner; if it
     * is denied, nothing happens and locked stays true.
     */
    private View.OnClickListener scanACardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // The request is made against the activity held in BaseAppActivity.activity; the
                // callback below launches the scan using this screen.
                PermissionManager.getInstance().buildRequest(BaseAppActivity.activity,
                        new String[]{ Manifest.permission_group.CAMERA },
                        new ResponseCallback()
                        {
                            @Override
                            public void onResponseReady(ArrayList<String> _ALL,
                                                        ArrayList<Permission> _ALLOWED,
                                                        ArrayList<Permission> _DENIED)
                            {
                                // Going on when at least one permission is allowed is enough,
                                // because only the camera group was requested.
                                if(_ALLOWED.size() > 0)
                                {
                                    IntentIntegrator integrator = new IntentIntegrator(LinkACardActivity.this);
                                    integrator.setCaptureActivity(BarCodeActivity.class);
                                    integrator.setPrompt("Scannerizza un Barcode");
                                    // All code types are accepted, and the scanner uses camera 0
                                    // with its orientation locked.
                                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                                    integrator.setCameraId(0);
                                    integrator.setBeepEnabled(true);
                                    integrator.setOrientationLocked(true);

                                    integrator.initiateScan();


                                    // locked is cleared after initiateScan has started the
                                    // scanner, so the next onActivityResult is taken as this
                                    // scan's result.
                                    locked = false;
                                }
                            }
                        });
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    };

    /**
     * Validates the three fields in order and, if they pass, replaces any running request with a
     * new CardLinkRequest.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Hides the keyboard first so that the progress dialog and any alert are not covered
            // by it.
            hideSoftKeyboard();

            // The progress dialog is shown before validation; every failing check goes through
            // showAlertWithText, which closes it again.
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),
                    getResources().getString(R.string.login_progress_text));

            String
                    cardString = cardEditText.getEditableText().toString(),
                    emailString = emailEditText.getEditableText().toString(),
                    passwordString = passwordEditText.getEditableText().toString();

            // Each field needs at least two characters: "7" is rejected and "78" is accepted. The
            // email must also pass EmailUtils.isValidAddress. Only the first failing check is
            // reported.
            if(cardString.length() <= 1)
                showAlertWithText(getResources().getString(R.string.warning),
                                  "Inserisci il numero della carta");
            else
                if(emailString.length() <= 1)
                    showAlertWithText(getResources().getString(R.string.warning),
                            getResources().getString(R.string.email_hint));
                else
                    if(!EmailUtils.isValidAddress(emailString))
                        showAlertWithText(getResources().getString(R.string.warning),
                                        getResources().getString(R.string.email_field_error));
                    else
                        if(passwordString.length() <= 1)
                            showAlertWithText(getResources().getString(R.string.warning),
                                    getResources().getString(R.string.password_hint));
                        else
                        {
                            // Only a task in the RUNNING state is cancelled; a pending or finished
                            // one is just replaced.
                            if(cardLinkRequest != null)
                                if(cardLinkRequest.getStatus() == AsyncTask.Status.RUNNING)
                                    cardLinkRequest.cancel(true);

                            cardLinkRequest = new CardLinkRequest(LinkACardActivity.this,cardString,emailString,passwordString);
                            // The thread pool executor lets this task run without waiting behind
                            // other AsyncTasks on the default serial executor.
                            cardLinkRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
        }
    };

    /**
     * Background request that POSTs card, email and password, and handles the JSON reply through
     * the download listener callbacks it implements.
     */
    class CardLinkRequest extends AsyncTask<Void, Void, Void>
            implements HttpBackgroundThread.OnDownloadListener
    {
        private String
                url = null,
                appid = null,
                card = null,
                usr = null,
                pwd = null;

        private ArrayList<NameValuePair> params = null;

        private HttpBackgroundThread httpBackgroundThread = null;

        /**
         * Passed to HttpBackgroundThread as the context of the request.
         */
        private LinkACardActivity activity;

        public CardLinkRequest(LinkACardActivity _act,
                               String _card,
                               String _usr,
                               String _pwd) { activity = _act; card = _card; usr = _usr; pwd = _pwd; }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The endpoint and appid are set here on the UI thread, before doInBackground reads
            // them.
            url = "https://api.cardservice.example/auth/claimcard.php";
            appid = getResources().getString(R.string.user_id);

            params = new ArrayList<>();

            // Each value is added only if it is non-null and longer than one character; shorter
            // values are left out of the POST rather than sent empty.
            if(appid != null)
                if(appid.length() > 1)
                    params.add(new BasicNameValuePair("appid",appid));

            if(usr != null)
                if(usr.length() > 1)
                    params.add(new BasicNameValuePair("usr",usr));

            if(pwd != null)
                if(pwd.length() > 1)
                    params.add(new BasicNameValuePair("pwd",
                               Md5Encoder.encode(pwd)));

            if(card != null)
                if(card.length() > 1)
                    params.add(new BasicNameValuePair("external_sw_id",card));

            // Shows the sending dialog from the task itself; the callbacks below close it.
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),
                    getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // This task is passed in as the listener, so the reply arrives through
            // onJSONDownloadListener or onError.
            httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
            httpBackgroundThread.setTag("POST");
            httpBackgroundThread.setReq_mode("POST");
            httpBackgroundThread.setResp_type(11);
            httpBackgroundThread.setShowDialog(false);
            httpBackgroundThread.setPostParams(this.params);
            // run() is called directly, so the request runs on this worker thread and
            // doInBackground returns only after it has finished.
            httpBackgroundThread.run();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)  { super.onPostExecute(result); }

        /**
         * Left empty; only the JSON and error callbacks act on this request.
         */
        @Override
        public void onImageDownloadComplete(ResponseObject responseObject, int i, int i2, Class<?> aClass, String s, String s2) {}

        /**
         * Reads the body as JSON and chooses an outcome. A "code" other than "200" (string
         * comparison, ignoring case) shows the matching message. A reply with code 200, or with no
         * "code" field, counts as success. A body that cannot be parsed shows registration_failed.
         */
        @Override
        public void onJSONDownloadListener(ResponseObject responseObject, Class<?> aClass, String s, String s2)
        {
            String nativeResponse = null;

            // With no input stream, no alert is shown and only the progress dialog is closed at
            // the end.
            if(!(responseObject.getInputStream() == null))
            {
                try
                {
                    // If reading fails, nativeResponse stays null, and parsing it below throws
                    // into the catch that shows registration_failed.
                    nativeResponse = Utils.inputStreamToString(responseObject.getInputStream());
                }
                catch (Exception e) { e.printStackTrace(); }

                try
                {
                    JSONObject jsonObject = new JSONObject(nativeResponse);

                    // optString turns a numeric code into text, so {"code":404} and {"code":"404"}
                    // take the same path.
                    if(jsonObject.has("code") && !jsonObject.optString("code").equalsIgnoreCase("200"))
                    {
                        final String code = jsonObject.optString("code");
                        // Codes 404, 500, 503, 506 and 510 each have their own message; any other
                        // non-200 code gets the generic connection message. For example,
                        // {"code":503} selects the message that the email or card number may be
                        // wrong.
                        final String message = code.equalsIgnoreCase("404") ? "La card e' gia' collegata a questo utente, effettua il login con le stesse credenziali."
                                                                            : code.equalsIgnoreCase("500") ? "Encoding: object has no 'profiling' property."
                                                                            : code.equalsIgnoreCase("503") ? "Non e' possibile collegare la carta: l'email ed il numero di tessera specificati potrebbero essere errati."
                                                                            : code.equalsIgnoreCase("506") ? "Non e' possibile collegare la carta: l'email e' gia' associata ad un'altro numero di carta."
                                                                            : code.equalsIgnoreCase("510") ? "La card e' gia' collegata a questo utente, effettua il login o recupera la password se dovessi averla dimenticata."
                                                                            : "Al momento non e' possibile concludere l'operazione. Prego controllare la connessione.";

                        // Alerts are posted to the main looper because this callback may run off
                        // the UI thread.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showAlertWithText(getResources().getString(R.string.error),
                                                message);
                                    }
                                });
                    }
                    else
                        new Handler(Looper.getMainLooper())
                            .post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // On success, a dialog with one OK button confirms the link;
                                    // pressing it is the only way this screen returns a result.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LinkACardActivity.this);
                                    builder.setMessage("Carta collegata con successo.");
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();

                                            // The result intent carries usr and pwd as they are in
                                            // the fields when OK is pressed, read from the edit
                                            // texts, not from the values the task sent.
                                            Intent intent = new Intent();

                                            Utils.copyBundleValue("usr",
                                                    emailEditText.getEditableText().toString(),
                                                    intent);
                                            Utils.copyBundleValue("pwd",
                                                    passwordEditText.getEditableText().toString(),
                                                    intent);

                                            setResult(RESULT_OK,intent);

                                            // finish() follows setResult, so the caller receives
                                            // RESULT_OK together with the credentials.
                                            finish();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    // Any exception while parsing or choosing the outcome ends with the generic
                    // registration_failed alert.
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showAlertWithText(getResources().getString(R.string.error),
                                            getResources().getString(R.string.registration_failed));
                                }
                            });
                }
            }

            // Runs whatever the outcome, including when there was no input stream.
            hideProgressDialog();
        }

        @Override
        public void onError(ResponseObject responseObject, Class<?> aClass, String s)
        {
            hideProgressDialog();
            new Handler(Looper.getMainLooper())
                    .post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showAlertWithText(getResources().getString(R.string.error),
                                    getResources().getString(R.string.registration_failed));
                        }
                    });
        }
    }

    /**
     * Closes the progress dialog first, so the alert is not shown under it; a null title or text
     * is simply left out, and OK only dismisses the alert.
     */
    private void showAlertWithText(String title, String text)
    {
        hideProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if(title != null) builder.setTitle(title);
        if(text != null) builder.setMessage(text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
        });
        builder.show();
    }


    /**
     * Hides the keyboard using the window token of the root view, which is assigned in onCreate,
     * so this needs the screen to be created first.
     */
    private void hideSoftKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
}
