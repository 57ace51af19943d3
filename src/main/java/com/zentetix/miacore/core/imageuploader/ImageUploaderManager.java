package com.zentetix.miacore.core.imageuploader;

public class ImageUploaderManager { }
