/*
 * Builds a scrolling vertical form from the "inline_model_conf" section of the component's args
 * and exposes it through receptors, signals and dispatcher messages. onCreateView calls initialize
 * to load groups, fields and hidden fields, then creates FormField objects group by group and adds
 * the visible ones to the layout. onViewCreated styles them and reports readiness, and
 * onComponentsReady chains keyboard actions and asks the target component for data. The formFields
 * list built there is the state every later handler walks, matching fields by name without regard
 * to case.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.form.data.BaseFormData;
import com.zentetix.miacore.components.form.data.FormManager;
import com.zentetix.miacore.components.form.fields.FormField;
import com.zentetix.miacore.components.form.fields.FormFieldFactory;
import com.zentetix.miacore.components.form.fields.FormSerializationListener;
import com.zentetix.miacore.components.form.fields.HiddenField;
import com.zentetix.miacore.components.form.serialization.FormSerializationFactory;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"form.perform_data_send","performDataSend"}),
        @Receptor({"serialize","formSerialize"}),
        @Receptor({"deserialize","formDeserialize"}),
        @Receptor({"field_value","getFieldValue"}),
        @Receptor({"set_field_value","setFieldValue"}),
        @Receptor({"select_field","selectField"}),
        @Receptor({"fields_values","setAllFieldValues"})
})
@Signals({
        @Signal({"form.data","onFormData"}),
        @Signal({"form.container_did_load","onFormContainerDidLoad"}),
        @Signal({"validation_err_message","onValidationErrorMessage"}),
        @Signal({"serialized_data","onSerializedData"}),
        @Signal({"field_interaction", "onFieldInteraction"}),
        @Signal({"value", "onValue"})
})
public class MIAFormComponent extends MIABaseComponent {
    private LinearLayout form;
    // Every created field in display order, hidden ones included; it stays null until onCreateView
    // runs, and clearAllFields is the only handler that checks for that.
    private ArrayList<FormField> formFields;
    private ScrollView formContainer;
    // Receives the validity flags computed by onUpdate; it is set by the onUpdateListenerGiven
    // message.
    private MIADataSenderTmpl1.UpdateListener updateListener;
    private String confirm_message;
    private JSONObject actions, args, table_conf;
    private JSONArray groups, fields, hidden_fields;
    private BaseFormData baseFormData;
    // Name stored by selectField and read by setFieldValue, so set_field_value has no effect until
    // select_field has been received.
    private String selectedFieldName;

    // Adds one runtime signal per named field in inline_model_conf, e.g. a field named "email"
    // yields a signal named "s_email", appended after any already registered. A missing args or
    // config object throws inside the try and leaves the list unchanged.
    @Override
    public void makeJunctionableAtRuntime(Object m){

        super.makeJunctionableAtRuntime(m);

        try {

            JSONObject component = this.getComponent();

            JSONObject args = component.optJSONObject("args");

            JSONObject inline_model_conf = args.optJSONObject("inline_model_conf");

            JSONArray fields = inline_model_conf.optJSONArray("fields");

            if(fields == null || fields.length() == 0){
                return;
            }

            for(int f = 0; f < fields.length(); f++){
                JSONObject field = fields.optJSONObject(f);
                if(field != null && field.has("name")){
                    String name = field.optString("name");

                    String s = "s_" + name;
                    String r = "s_" + name;

                    Signal.Runtime runtime = new Signal.Runtime(s, r);

                    this.runtimeSignals.add(this.runtimeSignals.size(), runtime);

                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The scroll view fills its parent and fillViewport stretches the inner form to at least
        // the visible height even when the fields are short.
        formContainer = new ScrollView(getContext());
        formContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        formContainer.setVerticalScrollBarEnabled(false);
        formContainer.setHorizontalScrollBarEnabled(false);
        formContainer.setFillViewport(true);

        form = new LinearLayout(getContext());
        form.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.TOP);

        try {
            // Insets are read in the order top, left, bottom, right and scaled by screen density,
            // e.g. ["8","16","8","16"] at density 2 gives top 16, left 32, bottom 16, right 32
            // pixels. A missing array or fewer than four entries throws and the form keeps no
            // padding.
            JSONArray insets = getComponent().optJSONObject("args").optJSONArray("table_insets");
            int tableInsets[] = new int[insets.length()];
            for (int i = 0; i < insets.length(); i++) {
                tableInsets[i] = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(insets.optString(i)));
            }
            form.setPadding(tableInsets[1], tableInsets[0], tableInsets[3], tableInsets[2]);
            form.setClipToPadding(false);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Must run before the group loop, because it fills groups, fields and hidden_fields and
        // removes fields that have no layout.
        initialize();

        formFields = new ArrayList<>();

        // Fields appear in the order their names are listed in each group, not in the order of the
        // fields array; a name found in neither array creates nothing, and a name matching several
        // entries creates one field per match.
        for (int i = 0; i < this.groups.length(); i++) {
            ArrayList<FormField> group = new ArrayList<>();

            try {
                for (int j = 0; j < this.groups.optJSONObject(i).optJSONArray("fields").length(); j++) {

                    for (int k = 0; k < this.fields.length(); k++) {
                        if (this.fields.optJSONObject(k).optString("name").equalsIgnoreCase(this.groups.optJSONObject(i).optJSONArray("fields").optString(j))) {
                            // put adds "group_name" to the field's JSON itself, which is how a
                            // field later answers onGroupRequested during deserialization.
                            FormField formField = FormFieldFactory.createFormField(this, getContext(), form,
                                    this.fields.optJSONObject(k).put("group_name", this.groups.optJSONObject(i).optString("name")), false);
                            group.add(formField);
                        }
                    }

                    for (int k = 0; k < this.hidden_fields.length(); k++) {
                        if (this.hidden_fields.optJSONObject(k).optString("name").equalsIgnoreCase(this.groups.optJSONObject(i).optJSONArray("fields").optString(j))) {
                            FormField formField = new HiddenField(this, getContext(), form,
                                    this.hidden_fields.optJSONObject(k).put("group_name", this.groups.optJSONObject(i).optString("name")), true);
                            group.add(formField);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Toggles and then buttons are moved to the end of the group while keeping their
            // relative order, e.g. [text, toggle, button, email] becomes [text, email, toggle,
            // button].
            ArrayList<FormField> toggle = new ArrayList<>();
            for (FormField formField : group) {
                if (formField.getJSONObject().optString("control_type").equalsIgnoreCase("toggle")) {
                    toggle.add(formField);
                }
            }
            group.removeAll(toggle);
            group.addAll(toggle);

            ArrayList<FormField> buttons = new ArrayList<>();
            for (FormField formField : group) {
                if (formField.getJSONObject().optString("control_type").equalsIgnoreCase("button")) {
                    buttons.add(formField);
                }
            }
            group.removeAll(buttons);
            group.addAll(buttons);

            formFields.addAll(group);
        }

        // Hidden fields stay in formFields for validation and serialization but get no view in the
        // layout.
        for (FormField formField : this.formFields) {
            if (formField != null && !formField.isHidden() && formField.getView() != null) {
                form.addView(formField.getView());
            }
        }

        formContainer.addView(form);

        return formContainer == null ? new View(getContext()) : formContainer;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Styling and height setup run here, after the views are attached, and are skipped for
        // hidden fields.
        for (FormField formField : this.formFields) {
            if(!formField.isHidden()) {
                formField.styleView();
                formField.setContentHeight();
            }
        }

        styleComponent(this.formContainer);

        this.componentIsReady();
    }

    @Override
    public Object onMessageReceived(String sender, String target, Object message) {
        MessageModel messageModel = new MessageModel();
        if (message instanceof MessageModel) {
            messageModel = (MessageModel) message;
        }

        // A message that is not a MessageModel becomes an empty model, so the event comparisons
        // run on whatever trigger event a new MessageModel holds.
        String event = messageModel.getTrigger_event();
        JSONObject model;
        // onUpdate runs straight away, so a newly given listener receives the current validity
        // flags.
        if(event.equalsIgnoreCase("onUpdateListenerGiven")) {
            if (messageModel.getExtra_info() instanceof MIADataSenderTmpl1.UpdateListener)
                updateListener = (MIADataSenderTmpl1.UpdateListener) messageModel.getExtra_info();
            onUpdate();
        }else if(event.equalsIgnoreCase("showDialog")){
            // The extra info value "forRequiredFields" limits the dialog to required fields that
            // fail; any other value or none checks every field.
            showDialog(messageModel.getExtra_info() !=null && messageModel.getExtra_info().toString().equalsIgnoreCase("forRequiredFields"));
        }else if(event.equalsIgnoreCase("getFormData")){

            ArrayList<FormSerializationListener> listeners = new ArrayList<>() ;

            for (FormField formField : this.formFields) {
                // Fields with no control type and labels are left out because they hold no input
                // to serialize.
                if (formField.getControlType() == null || formField.getControlType().equalsIgnoreCase("label")) {
                    continue;
                }

                listeners.add(formField);

            }

            // The extra info string is handed to the serialization factory as-is, or null when
            // absent.
            Object jsonModel = FormSerializationFactory.serializeForm(messageModel.getExtra_info() != null ? messageModel.getExtra_info().toString() : null, listeners) ;

            Logger.onChannel(Channel.DEBUG, "# FORMDATA : " + jsonModel);

            // The fields are cleared after serializing, so the returned model is the only copy of
            // what the user entered.
            clearAllFields();

            return jsonModel;

        }else if(event.equalsIgnoreCase("dataChanged")){

            model = (JSONObject) messageModel.getMessage();

            // Each key of the incoming model is copied into the hosting activity's intent before
            // FormManager builds the view from the model provider class.
            if ((getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optString("model_provider_class") != null)) {

                Iterator<String> keys = model.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Utils.copyBundleValue(key, model.opt(key), getActivity().getIntent());
                }
            }

            baseFormData = FormManager.getFormView(getComponent().optJSONObject("args").optString("model_provider_class"), getActivity(), form, model, getComponent());
            baseFormData.updateView();
        }

        return null;
    }

    @Override
    public void onComponentsReady() {

        // Fired before the focus setup below, so listeners hear that the container loaded even
        // when the form has no fields.
        fireSignal("onFormContainerDidLoad", null);


        // Check if we still have fields
        if ((this.formFields != null) && (this.formFields.size() > 0)) {

            // Place focusable views from the fields in a list
            ArrayList<View> fieldViews = new ArrayList<>();

            // Cycle all of the active form fields
            for (int i = 0; i < this.formFields.size(); i++) {

                // Check if this field has a valid focusable view
                FormField formField = this.formFields.get(i);
                if ((formField != null) &&
                        (formField.getFocusableView() != null)) {

                    // We have a valid focusable view: add it to the list
                    fieldViews.add(formField.getFocusableView());

                }

            }

            // Set IME_ACTION_NEXT for all except the last EditText, and IME_ACTION_DONE for the last one
            for (int i = 0; i < fieldViews.size(); i++) {

                // Get the EditText at the current step
                EditText editText = (EditText) fieldViews.get(i);
                if(editText != null) {
                    // With three focusable fields the first two get Next and the third gets Done;
                    // a form with a single one gets Done.
                    if (i < (fieldViews.size() - 1))
                        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    else
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                }

            }
        }
        // Asks the target component for data with extra info "false"; the answer arrives later
        // through onMessageReceived, for example as a dataChanged event.
        MessageModel messageModel = new MessageModel();
        messageModel.setTrigger_event("dataRequested");
        messageModel.setExtra_info(Boolean.toString(false));

        getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);

    }

    // Each value read from args falls back to an empty object, array or string when the key is
    // missing or the lookup throws, so the build loop in onCreateView can iterate without null
    // checks.
    private void initialize() {
        try {
            this.args = getComponent().optJSONObject("args");
        } catch (Exception e) {
            this.args = new JSONObject();
        }

        if (this.args == null) {
            this.args = new JSONObject();
        }

        try {
            this.table_conf = args.optJSONObject("table_conf");
        } catch (Exception e) {
            this.table_conf = new JSONObject();
        }

        if (this.table_conf == null) {
            this.table_conf = new JSONObject();
        }

        try {
            this.confirm_message = this.args.optJSONObject("inline_model_conf").optString("confirm_message");

        } catch (Exception e) {
            this.confirm_message = "";

        }

        try {
            this.actions = this.args.optJSONObject("inline_model_conf").optJSONObject("actions");
        } catch (Exception e) {
            this.actions = new JSONObject();
        }

        if (this.actions == null) {
            this.actions = new JSONObject();
        }

        try {
            this.groups = this.args.optJSONObject("inline_model_conf").optJSONArray("groups");
        } catch (Exception e) {
            this.groups = new JSONArray();
        }

        if (this.groups == null) {
            this.groups = new JSONArray();
        }

        try {
            this.fields = this.args.optJSONObject("inline_model_conf").optJSONArray("fields");
        } catch (Exception e) {
            this.fields = new JSONArray();
        }

        if (this.fields == null) {
            this.fields = new JSONArray();
        }

        try {
            this.hidden_fields = this.args.optJSONObject("inline_model_conf").optJSONArray("hidden_fields");
        } catch (Exception e) {
            this.hidden_fields = new JSONArray();
        }
        if (this.hidden_fields == null) {
            this.hidden_fields = new JSONArray();
        }

        // Drop fields whose control template has no matching layout resource
        for(int i = this. fields.length() - 1; i >= 0; i--) {
            // Walking from the end lets a removal at index i leave the indexes still to visit
            // unchanged; a field with no template keeps the empty name, finds no layout and is
            // removed.
            String control_template = "";

            if (this.fields.optJSONObject(i) != null && this.fields.optJSONObject(i).optString("control_template") != null)  {
                control_template = this.fields.optJSONObject(i).optString("control_template").toLowerCase();
            }

            String packageName = getContext().getPackageName();
            int identifier = getContext().getResources().getIdentifier(control_template, "layout", packageName);
            if (identifier == 0) {
                this.fields = JSONUtils.removeFromJSONArray(this.fields, i);
            }
        }

    }

    // Opens the screen registered for the instance id, flagged as a child through the isChild
    // extra, after any permission requests complete.
    public void loadControllerByInstanceId(String instanceId) {
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
        Utils.copyBundleValue("isChild", true, intent);
        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
    }

    //FORM METHODS

    public void onUpdate() {
        // A field counts as required when "isRequired" is true or "mandatory" is the string "1".
        // Example: a failing field with mandatory "1" makes both flags false, while a failing
        // optional field makes only areAllFieldsValid false.
        HashMap<String, Boolean> isMissedMap = new HashMap<>();

        Boolean areRequiredFieldsValid = true;
        Boolean areAllFieldsValid = true;

        for (FormField formField : formFields) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean isMandatory = formField.getJSONObject().has("mandatory") && formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1");

            if ((isRequired || isMandatory) && !formField.checkFieldValidity()) {
                areRequiredFieldsValid = false;
            }
        }

        for (FormField formField : formFields) {
            if (!formField.checkFieldValidity()) {
                areAllFieldsValid = false;
                break;
            }
        }

        isMissedMap.put("areRequiredFieldsValid", areRequiredFieldsValid);
        isMissedMap.put("areAllFieldsValid", areAllFieldsValid);

        if (updateListener != null) {
            updateListener.onUpdated(isMissedMap);
        }
    }

    public void clearAllFields() {
        if (this.formFields == null) {
            return;
        }
        for (FormField formField : this.formFields) {
            if (formField != null) {
                formField.clearField();
            }
        }
    }

    // Shows an alert for the first field that fails the chosen check and returns true; it returns
    // false when none fails. The field's localized validation_error is shown, or a string resource
    // when that text is empty.
    public boolean showDialog(boolean onlyMissedAndRequired) {
        for (FormField formField : this.formFields) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean isMandatory = formField.getJSONObject().has("mandatory") && formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1");

            if ((onlyMissedAndRequired && (isRequired || isMandatory) && !formField.checkFieldValidity()) || (!onlyMissedAndRequired && !formField.checkFieldValidity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String alertMessage = formField.getJSONObject().optString("validation_error");

                if(alertMessage != null) {
                    alertMessage = StringUtils.localize(getContext(), alertMessage);
                }

                if (alertMessage == null || alertMessage.equalsIgnoreCase("") || alertMessage.length() == 0) {
                    builder.setMessage(getContext().getResources().getString(R.string.accept_privacy));
                } else {
                    builder.setMessage(alertMessage);
                }

                builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                return true;
            }
        }
        return false;
    }

    // Returns the validation_error of the last required field that fails, which is an empty string
    // when that field defines none; it returns null only when every required field passes.
    private String isFormValid(){

        String error = null;

        for (FormField formField : this.formFields) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean isMandatory = formField.getJSONObject().has("mandatory") && formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1");

            if((isRequired || isMandatory) && !formField.checkFieldValidity()){
                error = formField.getJSONObject().optString("validation_error");
            }
        }

        return error;

    }

    // Forwards the name of the field the user touched; if the field throws while giving its name,
    // null is sent.
    public void onFieldInteraction (FormField formField) {

        String fieldName = null;

        try{
            fieldName = formField.onFieldRequested();
        }catch(Exception e){
            e.printStackTrace();
        }

        fireSignal("onFieldInteraction", fieldName);

    }

    // The payload is ignored; the receptor only validates and then fires either the error message
    // or a data signal with no payload.
    private void performDataSend (Object data) {

        /*
        * Check the entire form is valid
        * */
        String err = isFormValid();

        if(null != err){

            // Display the error

            fireSignal("onValidationErrorMessage", err);


        }else{

            fireSignal("onFormData", null);

        }


    }

    // Serializes the same set of fields as the getFormData message, but without a format argument
    // and without clearing the fields afterwards.
    private void formSerialize (Object data) {

        String err = isFormValid();

        if(null != err){

            // Display the error

            fireSignal("onValidationErrorMessage", err);


        }else{

            ArrayList<FormSerializationListener> listeners = new ArrayList<>() ;

            for (FormField formField : this.formFields) {
                if (formField.getControlType() == null || formField.getControlType().equalsIgnoreCase("label")) {
                    continue;
                }

                listeners.add(formField);

            }

            Object jsonModel = FormSerializationFactory.serializeForm(null, listeners) ;

            fireSignal("onSerializedData", jsonModel);

        }

    }

    // Expects an object of group name to an object of field name to value, e.g. {"contact":
    // {"email": "a@b"}}; Gson's LinkedTreeMap groups are converted first, and other group values
    // are skipped.
    private void formDeserialize (Object data) {

        if(null != data && data instanceof JSONObject){

            JSONObject serialization = (JSONObject) data;
            Iterator<String> groups = serialization.keys();

            while(groups.hasNext()){

                String groupName = groups.next();
                Object fields = serialization.opt(groupName);

                if(null != fields && fields instanceof JSONObject){

                    deserializeGroup(groupName, (JSONObject) fields);

                }else if(null != fields && fields instanceof LinkedTreeMap){

                    deserializeGroup(groupName, JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap<Object, Object>)fields));

                }

            }

        }

    }

    private void deserializeGroup (String groupName, JSONObject group) {

        Iterator<String> fields = group.keys();

        while(fields.hasNext()){

            String fieldName = fields.next();
            Object value = group.opt(fieldName);

            // Null values are skipped, so a missing entry never clears a field.
            if(null != value){

                deserializeField(groupName, fieldName, value);

            }

        }

    }

    // Both the group and the field name must match, so the same field name in two groups is set
    // separately; every matching field receives the value.
    private void deserializeField (String groupName, String fieldName, Object value) {

        for (FormField formField : this.formFields) {

            if(null != groupName && groupName.equalsIgnoreCase(formField.onGroupRequested()) &&
               null != fieldName && fieldName.equalsIgnoreCase(formField.onFieldRequested())){

                formField.onSetValueRequested(value);

            }

        }

    }

    // Fires one onValue signal per field whose name matches, so duplicate names produce several
    // signals and an unknown name produces none.
    private void getFieldValue (Object data) {

        if(null != data && data instanceof String){

            String fieldName = data.toString();

            for (FormField formField : this.formFields) {
                if (formField.onFieldRequested().equalsIgnoreCase(fieldName)) {

                    fireSignal("onValue", formField.onGetValueRequested());

                }
            }

        }

    }

    private void setFieldValue (Object data) {

        if(null != data && data instanceof String && null != this.selectedFieldName){

            String fieldValue = data.toString();

            for (FormField formField : this.formFields) {
                if (formField.onFieldRequested().equalsIgnoreCase(this.selectedFieldName)) {

                    formField.onSetValueRequested(fieldValue);

                }
            }

        }

    }

    private void selectField (Object data) {

        if(null != data && data instanceof String){

            this.selectedFieldName = data.toString();

        }

    }

    // Unlike deserialization, keys here are field names only, so every field with a matching name
    // gets the value whatever its group.
    private void setAllFieldValues (Object data) {

        if(null != data && data instanceof JSONObject){

            JSONObject model = (JSONObject) data;

            Iterator<String> modelKeys = model.keys();

            while(modelKeys.hasNext()){

                String key = modelKeys.next();
                Object value = model.opt(key);

                for(FormField field: this.formFields){
                    if (field.onFieldRequested().equalsIgnoreCase(key)) {
                        field.onSetValueRequested(value) ;
                    }
                }

            }

        }

    }


    //END OF FORM METHODS

    @Override
    public boolean hasUI() {
        return true;
    }
}
