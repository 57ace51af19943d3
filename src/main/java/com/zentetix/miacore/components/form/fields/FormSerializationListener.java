package com.zentetix.miacore.components.form.fields;

/**
 * What a form control gives to serialization: its name, its group and its value, and how it
 * takes a value back when a form is deserialized.
 */
public interface FormSerializationListener {

    String onFieldRequested();

    String onGroupRequested();

    String onGetValueRequested();

    void onSetValueRequested(Object value);
}
