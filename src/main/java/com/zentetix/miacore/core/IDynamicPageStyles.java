package com.zentetix.miacore.core;

/** Marks the screens styled from the page style settings of a dynamic form. */
public interface IDynamicPageStyles {
}
