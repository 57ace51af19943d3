/*
 * Holds one value and, on validation, reports whether it is present by firing either the notNull
 * or the isNull signal with the stored value. set_value only stores, validate only tests, and
 * set_validate does both in that order. It has no UI, so it reports itself ready from onCreate.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({
      @Receptor({"set_validate", "onSetValidate"}),
      @Receptor({"set_value", "onSetValue"}),
      @Receptor({"validate", "onValidate"})
})
@Signals({
      @Signal({"not_null", "notNull"}),
      @Signal({"is_null", "isNull"})
})
public class MIAIsNullComponent extends MIABaseComponent {
    
      private Object value = null;
      
      public MIAIsNullComponent() {
      
      }
      
      @Override
      public void onCreate(@Nullable Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // Retained so the stored value survives configuration changes of the hosting activity.
          setRetainInstance(true);
          
          componentIsReady();
      }
      
      @Override
      public void onComponentsReady() {
          super.onComponentsReady();
      }
      
      private void onSetValidate(Object value) {
          onSetValue(value);
          // Runs after the store, so validation sees the value just passed.
          onValidate(value);
      }
      
      private void onSetValue(Object value) {
          this.value = value;
      }
      
      private void onValidate(Object value) {
          // Tests the stored field, not the argument; the string "null" in any case counts as
          // null, so "NULL" fires isNull.
          String trigger = (this.value != null && !this.value.toString().equalsIgnoreCase("null")) ? "notNull" : "isNull";
          fireSignal(trigger, this.value);
      }
      
      @Override
      public Object onMessageReceived(String targetUid, String action, Object payload) {
          return null;
      }
      
      @Override
      public boolean hasUI() {
          return false;
      }
}
