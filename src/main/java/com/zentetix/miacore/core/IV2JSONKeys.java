package com.zentetix.miacore.core;

/** Marks the classes that read rows of the v2 feeds (api .../v2/*.php). */
public interface IV2JSONKeys {
}
