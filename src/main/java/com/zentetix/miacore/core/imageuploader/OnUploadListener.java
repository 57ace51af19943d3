package com.zentetix.miacore.core.imageuploader;

public interface OnUploadListener { }
