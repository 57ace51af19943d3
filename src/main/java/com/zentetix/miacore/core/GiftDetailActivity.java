/*
 * Shows one gift voucher and lets the user open or share its PDF. onCreate reads the "params" JSON
 * and the intent for the voucher code, takes the session token, then calls onCreateContentView,
 * which builds the backend URL from user id, vcode and token and requests the voucher. The JSON
 * reply is applied on the UI thread by setUpUIData, which also sets pdf_download_url, recipient
 * and pdf_file_name. The download and mail buttons use those three fields, so they only find a PDF
 * once the reply has been applied. Both buttons reuse a copy already in the downloads folder, or
 * else call downloadPdf, which saves the file and then calls showPDF or sendMail.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GiftDetailActivity extends ZenteTixActivity {

    private ImageView img;
    private TextView title;
    private TextView price;
    private TextView doneeName;
    private TextView message;
    private LinearLayout downloadPdf;
    private LinearLayout sendViaMail;
    /**
     * Session token. It is sent as the "token" query parameter of the voucher request.
     */
    private String token_user_id = "";
    private DownloadImagesTask downloadImageTask;
    /**
     * Voucher code that selects which voucher the backend returns. It stays "" if neither the
     * params JSON nor the intent supplies it.
     */
    private String vcode = "";
    /**
     * Set by setUpUIData from the voucher's "url". downloadPdf fetches this address.
     */
    private String pdf_download_url = "";
    private String recipient = "";
    /**
     * Set by setUpUIData to "Voucher_" plus the uniqueid plus ".pdf". It names the local copy in
     * the downloads folder that every button handler looks for.
     */
    private String pdf_file_name = "";
    /**
     * Filled from the voucher's "message" and "to" fields. sendMail joins them into the mail body.
     */
    String message_s;
    String donee_name_s;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_detail_layout, R.id.wrapper);
        HashMap<String, Object> params = Utils.getBundleValues(this);

        try {
            // If there is no "params" entry, or the JSON has no "vcode", an exception is thrown
            // and caught below, and vcode keeps its "" default.
            String jsonString = params.get("params").toString();
            LinkedTreeMap<String, Object> parents_params = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(jsonString, LinkedTreeMap.class);

            vcode = parents_params.get("vcode").toString();

            // Each top-level JSON entry is passed, with this activity's intent, to
            // Utils.copyBundleValue.
            for (Map.Entry<String, Object> entry : parents_params.entrySet())
                Utils.copyBundleValue(entry.getKey(), entry.getValue(), this.getIntent());

        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Falls back to a "vcode" extra read straight from the intent. If that fails too, the
            // exception is only printed, and the request goes out with an empty vcode.
            if(vcode == "" || vcode == null)
                vcode = Utils.getBundleValue(this.getIntent(), "vcode").toString();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The token has to be read before onCreateContentView, because the request URL built there
        // includes it.
        HashMap<String, String> user = SessionProvider.sessionManager(this);
        token_user_id = user.get(UserData.KEY_TOKEN);
        onCreateContentView();
        hideProgressDialog();
    }


    /**
     * The Gson map holds nested objects as LinkedTreeMap, which is why product and price are cast
     * to that type. A missing "product" object throws here, while a missing price is caught
     * further down.
     */
    private void setUpUIData(HashMap<String,Object> vocher_detail){
        bgContainer.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));
        LinkedTreeMap product = (LinkedTreeMap) vocher_detail.get("product");
        String image_filename = (String) product.get("image");
        String unique_id =   (String)  vocher_detail.get("uniqueid");
        getImage(image_filename);
        String title_s = (String) product.get("title");
        String price_s = "";

         pdf_download_url = (String) vocher_detail.get("url");
         // strip the backslashes left over from JSON escaping
         if(pdf_download_url != null)
            pdf_download_url = pdf_download_url.replaceAll("\\\\","");
         recipient = (String) vocher_detail.get("recipient");
         // When the voucher has no recipient, the session email is used instead. The recipient
         // only appears in the mail subject.
         if(recipient == null ||  recipient.length() == 0)
            recipient = SessionProvider.sessionManager(this).get(UserData.KEY_EMAIL);
        try{
            // A null uniqueid gives "Voucher_null.pdf".
            pdf_file_name = "Voucher_" + unique_id + ".pdf";
        }
        catch (Exception e){}

        try{

            // The price is read from price.data.value and price.data.currency: value "25.00" and
            // currency "EUR" give "25.00 EUR". If any level is missing, the exception is caught
            // and price_s stays "".
            LinkedTreeMap price = (LinkedTreeMap) vocher_detail.get("price");
            LinkedTreeMap price_data = (LinkedTreeMap ) price.get("data");
            String value =   (String) price_data.get("value");
            String currency = (String)price_data.get("currency");
            price_s = value + " " +currency;

        }catch(Exception e){e.printStackTrace();}
        donee_name_s = (String) vocher_detail.get("to");
        message_s = (String) vocher_detail.get("message");

        title.setText(title_s);
        price.setText(price_s);
        doneeName.setText(donee_name_s);
        message.setText(message_s);


        Logger.onChannel(Channel.DEBUG,"# GIFT DETAIL ACTIVITY LOADED : pdf_download_url : " + pdf_download_url);
        Logger.onChannel(Channel.DEBUG,"# GIFT DETAIL ACTIVITY LOADED : pdf_file_name : " + pdf_file_name);
        Logger.onChannel(Channel.DEBUG,"# GIFT DETAIL ACTIVITY LOADED : recipient : " + recipient);

    }

    @Override
    public void onCreateContentView() {
        img = (ImageView) findViewById(R.id.pic);
        title = (TextView)findViewById(R.id.title);
        price = (TextView)findViewById(R.id.price);
        doneeName = (TextView) findViewById(R.id.doneeName);
        message = (TextView)findViewById(R.id.message);
        downloadPdf = (LinearLayout)findViewById(R.id.downloadPdf);
        sendViaMail = (LinearLayout)findViewById(R.id.sendViaMail);

        String endpoint = "https://api.backend.example/v2/getuservouchers.php";
        // The user id comes from a string resource. Example: "?userid=7&vcode=AB1&token=t9".
        String param = "?userid=" + getResources().getString(R.string.user_id) + "&vcode=" + vcode + "&token=" + token_user_id;

        // Only the JSON callback acts. The image and error callbacks are empty, so a failed
        // request leaves the views unfilled.
        HttpBackgroundThread ht = new HttpBackgroundThread(this,endpoint+param,new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onImageDownloadComplete(ResponseObject data, int width, int height, Class<?> t, String url, String request_tag) {}

            @Override
            public void onJSONDownloadListener(ResponseObject jsonData, final Class<?> t, String type, String request_tag) {
                String stringResponse = Utils.inputStreamToString(jsonData.getInputStream());
                // Gson parsing into HashMap.class returns nested objects as LinkedTreeMap and
                // numbers as Double.
                final  HashMap<String,Object> vocher_detail = new Gson().fromJson(stringResponse, HashMap.class);
                // The callback posts the view updates to the UI thread instead of touching the
                // views directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       setUpUIData(vocher_detail);
                    }
                });

            }

            @Override
            public void onError(ResponseObject r, Class<?> t, final String m) {
            }
        });
        ht.setReq_mode("GET");
        ht.setResp_type(33);

        ht.run();

       downloadPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[]{"android.permission-group.STORAGE"}, new ResponseCallback() {
                        @Override
                        public void onResponseReady(ArrayList<String> granted_names, ArrayList<Permission> denied, ArrayList<Permission> granted) {

                            // Only the storage group is requested. The branch runs when at least
                            // one entry is denied, or when the denied and granted lists have the
                            // same size, for example both empty.
                            if (denied.size() > 0 || denied.size() == granted.size()) {
                                // If a previous tap already saved the PDF, it is opened without
                                // downloading it again.
                                File file = new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name));
                                if (file.exists())
                                    showPDF();
                                else
                                    downloadPdf(true, false);
                            }
                        }
                    });
                }catch (Exception e){ e.printStackTrace();}

            }
        });


        sendViaMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the file already exists, the mail is sent without any permission request.
                File file = new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name));
                if(file.exists()){
                    sendMail();
                }
                else{

                    try {
                        PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[]{"android.permission-group.STORAGE"}, new ResponseCallback() {
                            @Override
                            public void onResponseReady(ArrayList<String> granted_names, ArrayList<Permission> denied, ArrayList<Permission> granted) {

                                if (denied.size() > 0 || denied.size() == granted.size()) {

                                    File file = new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name));
                                    if (file.exists())
                                        sendMail();
                                    else
                                        downloadPdf(false, true);
                                }
                            }
                        });
                    }catch(Exception e){e.printStackTrace();}
                }
            }
        });

        // Both icons use the webfont.ttf typeface and pick their glyph by a hex code string.
        AwesomeTextView download_icon = (AwesomeTextView) findViewById(R.id.pdfIcon);
        download_icon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
        download_icon.setIcon("f019");

        AwesomeTextView mail_icon = (AwesomeTextView) findViewById(R.id.emailIcon);
        mail_icon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
        mail_icon.setIcon("f064");

    }

    /**
     * Opens a share chooser with the saved PDF attached through the app's FileProvider. The To
     * field holds one empty address. The subject is "recipient - Voucher_A12.pdf" and the body is
     * "to - message".
     */
    private void sendMail()
    {

        String[] email = {""};
        File file = new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name));
        // The authority is the package name plus ".fileprovider". It has to match a FileProvider
        // declared for this app, or getUriForFile throws.
        Uri path = FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", file);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, recipient +" - " + pdf_file_name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, donee_name_s +" - " + message_s);
        emailIntent.setType("application/pdf");
        // the attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        // Lets the app the user picks read the content URI of the attachment.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(emailIntent, ""));

    }

    /**
     * Opens the saved PDF in a viewer chosen by the user, passing it as a FileProvider content
     * URI.
     */
    private void showPDF(){
        File file = new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name));
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", file),"application/pdf");
        // setFlags replaces all existing flags. NO_HISTORY keeps the viewer out of the back stack,
        // and the read grant lets it open the URI.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(target, ""));
    }

    /**
     * The download button calls this with showpcl true, which shows snackbars and then opens the
     * PDF. The mail path calls it with sendviamail true, which shares the PDF once it is saved.
     */
    private void downloadPdf(final boolean showpcl, final boolean sendviamail){
        HttpBackgroundThread ht = new HttpBackgroundThread(this,pdf_download_url
                , new HttpBackgroundThread.OnDownloadListener() {


            @Override
            public void onImageDownloadComplete(ResponseObject inputStream, int w, int h, Class<?> t, String url, String request_tag) {

            }


            @Override
            public void onJSONDownloadListener(ResponseObject jsonData, Class<?> t, String type, String request_tag) {
                // A null stream counts as a failed download, and the error dialog is posted to the
                // UI thread.
                if(jsonData.getInputStream() == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getApplication().getResources().getString(R.string.cannot_download_pdf_now));
                        }
                    });

                }
                else{
                    String sd = PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name);

                    File file = new File(sd);

                    // The file is created before Utils.writeFile writes the stream into it. If
                    // creation fails, the exception is only printed and the write is still
                    // attempted.
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Utils.writeFile(jsonData.getInputStream(), file);

                    if(showpcl){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                {
                                    UXUtils.showSimpleSnackBar(GiftDetailActivity.this, "Pdf salvato nella cartella downloads");
                                }
                            }
                        });
                    }
                    // sendMail and showPDF run directly on the callback's thread, without
                    // runOnUiThread.
                    if(sendviamail)
                        sendMail();
                    else{
                         showPDF();
                    }

                }

            }

            @Override
            public void onError(ResponseObject r, Class<?> t, String error_msg) {

            }
        });
        ht.setReq_mode("GET");
        ht.setResp_type(33);

        ht.run();
        // The "starting download" snackbar appears only on the download-button path.
        if(showpcl){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UXUtils.showSimpleSnackBar(GiftDetailActivity.this, "Avvio download...");
                }
            });

        }
    }


    private void getImage(String image_filename)
    {
        LinearLayout progr = (LinearLayout)findViewById(R.id.id_progressBar);
        String imageurl = "";
        // The image URL is CDN base + user id + "/" + device width + "x0/" + file name. With width
        // 1080 and file "g.jpg" it ends in "/1080x0/g.jpg".
        imageurl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x0/" + image_filename;
        img.setTag(imageurl);
        // Any earlier image task is cancelled, so only the latest request keeps running.
        if (downloadImageTask != null)
            downloadImageTask.cancel(true);

        downloadImageTask = new DownloadImagesTask(widthDevice,getActivity(), progr);
        downloadImageTask.execute(new ImageView[]{img});

    }

}
