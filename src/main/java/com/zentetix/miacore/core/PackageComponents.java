package com.zentetix.miacore.core;

/**
 * Marks a screen of the framework package (a navigation host or a content screen), as opposed to
 * the app's own controllers.
 */
public interface PackageComponents {
}
