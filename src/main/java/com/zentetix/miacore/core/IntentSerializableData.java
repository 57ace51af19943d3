package com.zentetix.miacore.core;

import java.io.Serializable;

/** Data a screen hands to the next one as a Serializable intent extra. */
public interface IntentSerializableData extends Serializable {
}
