package com.zentetix.miacore.core;

/** Marks the classes that build or fill rows and headers of the legacy list screens. */
public interface IView {
}
