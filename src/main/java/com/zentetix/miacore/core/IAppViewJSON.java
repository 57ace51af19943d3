package com.zentetix.miacore.core;

/** Marks the classes that read view styles from JSON settings. */
public interface IAppViewJSON {
}
