package com.zentetix.miacore.core.imageuploader;

public interface OnResultListener { }
