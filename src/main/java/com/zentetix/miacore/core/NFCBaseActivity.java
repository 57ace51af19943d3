/*
 * Abstract activity base that sets the app locale, configures the Facebook library with the
 * `permissions` array, and, on NFC devices not opened with the `fromTabBar` marker, builds the
 * foreground-dispatch objects that `onResume` enables and `onPause` disables. NFC text records
 * delivered to `onNewIntent` are decoded, parsed as JSON into a map, given fixed schedule and
 * app-policy entries, and each is passed to `ActionDataManager.executeAction`. Activity results go
 * to the Facebook library and then to the share panel if one exists. Permission results go to
 * `PermissionManager` and to every attached fragment. Cart and share panels are created on first
 * request and then reused.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.ActivityUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public abstract class NFCBaseActivity extends AppCompatActivity {

    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;
    /**
     * Set while `onNewIntent` is processing NDEF messages, so a call that arrives meanwhile
     * returns at once without doing anything; it is cleared when processing ends.
     */
    private boolean onLoad;
    protected CartPanel cartPanel;
    protected SharePanel sharePanel;
    /**
     * Read once in `onCreate` when building the Facebook configuration, so a new value only takes
     * effect if it is assigned before that call.
     */
    public Permission[] permissions = new Permission[] {Permission.USER_PHOTOS, Permission.EMAIL, Permission.PUBLISH_ACTION, Permission.USER_BIRTHDAY, Permission.USER_LOCATION};
    /**
     * False after `onCreate` and true after every `onPause`; nothing in this class resets it on
     * resume.
     */
    boolean hasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasPaused = false;
        //set the current locale of the app
        LocaleUtils.getInstance().setLocale(LocaleUtils.getInstance().getLocale(this));
        //init Facebook library
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getResources().getString(R.string.app_id))
                .setNamespace(getResources().getString(R.string.app_name))
                .setPermissions(permissions)
                .build();
        SimpleFacebook.setConfiguration(configuration);
        SimpleFacebook.initialize(this);
        // When the device has no NFC, or the screen came from the tab bar, `mNfcAdapter` stays
        // null, and `onResume` and `onPause` then skip foreground dispatch.
        if (Utils.haveNFC(this)) {
            String fromTabBar = "";
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromTabBar")) {
                fromTabBar = getIntent().getExtras().getString("fromTabBar");
            }
            boolean showTabBar = false;
            // Only the value "fromTabBar" under the key "fromTabBar", with case ignored, turns NFC
            // setup off; a missing key leaves "" and a null value is guarded.
            if (fromTabBar != null && fromTabBar.equalsIgnoreCase("fromTabBar")) {
                showTabBar = true;
            }
            if (!showTabBar) {
                try {
                    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                    // The pending intent targets the concrete subclass itself, and `SINGLE_TOP`
                    // makes a tag read while this instance is on top arrive through `onNewIntent`
                    // instead of a new instance.
                    mPendingIntent = PendingIntent.getActivity(this, 0,
                            new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                    try {
                        ndef.addDataType("*/*");
                        mIntentFilters = new IntentFilter[]{ndef};
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Passed as the tech-list argument of `enableForegroundDispatch` in
                    // `onResume`.
                    mNFCTechLists = new String[][]{new String[]{NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName()}};
                }catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
        }
        ActivityUtils.overrideEnterTransition(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook library sees every result first, then the share panel (only once
        // `getSharePanel` has created it), then the superclass.
        SimpleFacebook.getInstance().onActivityResult(requestCode, resultCode, data);
        // Callback for social activity
        if (sharePanel != null) {
            sharePanel.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideExitTransition(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            String pageName = this.getClass().getSimpleName();
            if (mNfcAdapter != null) {
                // Foreground dispatch is turned on here and off in `onPause`, because Android only
                // allows it while the activity is resumed.
                mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);
            }
            SimpleFacebook.getInstance(this);
        }catch (Throwable ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            if (mNfcAdapter != null) {
                // Dispatch is disabled before `super.onPause()`, since Android requires it to be
                // turned off before the pause completes.
                mNfcAdapter.disableForegroundDispatch(this);
            }
            super.onPause();
        }catch (Throwable ex){
            ex.printStackTrace();
        }
        // Set even when the try block threw.
        hasPaused = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (onLoad) {
            return;
        }
        onLoad = true;
        // An intent without NDEF messages goes straight to clearing `onLoad`.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            String action = "";
            for (int i = 0; i < rawMsgs.length; i++) {
                NdefMessage ndefMessage = (NdefMessage) rawMsgs[i];
                NdefRecord[] ndefRecords = ndefMessage.getRecords();
                for (int j = 0; j < ndefRecords.length; j++) {
                    // Reset for each record, so a non-text record does not reuse the previous
                    // record's text; an empty string makes Gson return null, and the record is
                    // skipped.
                    action = "";
                    if (ndefRecords[j].getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecords[j].getType(), NdefRecord.RTD_TEXT)) {
                        byte[] id = ndefRecords[j].getId();
                        String des = new String(id);
                        byte[] payload = ndefRecords[j].getPayload();
                        // The first payload byte of a text record holds the encoding in bit 7 and
                        // the language-code length in its low 6 bits. For example, the payload
                        // bytes 0x02 'e' 'n' 'h' 'i' give UTF-8 and length 2, so the text starts
                        // at offset 3 with length 5 - 2 - 1 = 2, which is "hi".
                        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                        int languageCodeLength = payload[0] & 0x3f;
                        try {
                            // If decoding throws, `action` stays "" and the record is later
                            // skipped as null.
                            action = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (action != null && action.length() > 0) {
                        action = action.trim();
                    }
                    Gson gson = new Gson();
                    HashMap<String, Object> parameters;
                    try {
                        // Text that is not JSON throws and skips only this record. With a raw
                        // `HashMap` target, Gson returns nested objects as maps and numbers as
                        // `Double`.
                        parameters = gson.fromJson(action, HashMap.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    // no text payload to run
                    if (parameters == null) {
                        continue;
                    }
                    //create default SCHEDULE
                    TreeMap<String, Object> map = new TreeMap<>();
                    TreeMap<String, Object> childMap = new TreeMap<>();
                    childMap.put("type", "s");
                    childMap.put("value", "0");
                    map.put("repeat_rule", childMap);
                    //create default APP_POLICY
                    TreeMap<String, Object> map2 = new TreeMap<>();
                    TreeMap<String, Object> childMap2 = new TreeMap<>();
                    // The app policy carries the `R.string.user_id` resource as `app_id`.
                    childMap2.put("app_id", getResources().getString(R.string.user_id));
                    map2.put("app_rule", childMap2);
                    // These puts overwrite any same-named keys read from the tag, so a tag cannot
                    // supply its own schedule or app policy.
                    parameters.put(ActionExecutionPolicy.SCHEDULE_NAME, map);
                    parameters.put(ActionExecutionPolicy.APP_POLICY_NAME, map2);
                    // Each text record is executed as a separate action, in the order it appears
                    // across the messages.
                    ActionDataManager.executeAction(this, parameters);
                }
            }
        }
        onLoad = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // `PermissionManager` is told first, then each fragment, because the support library does
        // not always forward results to fragments from an activity override; the list itself may
        // be null.
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment fragment : fragments) {
                if(fragment != null)
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Writes a fixed key and value into the bundle before the framework adds its own
            // state; any throwable during saving is printed and swallowed.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }catch (Throwable ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Created on the first call and reused after that, so every caller shares one panel per
     * activity.
     */
    public CartPanel getCartPanel() {
        if (cartPanel == null) {
            cartPanel = new CartPanel(this);
        }
        return cartPanel;
    }
    /**
     * Also makes `sharePanel` non-null, which lets `onActivityResult` start forwarding results to
     * it.
     */
    public SharePanel getSharePanel() {
        if (sharePanel == null) {
            sharePanel = new SharePanel(this);
        }
        return sharePanel;
    }
    /**
     * Reports `RESULT_OK` to the caller and closes through `finish`, which also applies the exit
     * transition.
     */
    public void finishFromOutside(){
        setResult(Activity.RESULT_OK);
        finish();
    }

}
