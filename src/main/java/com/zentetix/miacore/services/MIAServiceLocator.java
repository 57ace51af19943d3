/*
 * Gives the process one locator, made from the first caller's application context, whose offline
 * cache service is created on first request and then returned every time.
 */
package com.zentetix.miacore.services;

import android.content.Context;

import com.zentetix.miacore.services.offlinecache.MIAOfflineCacheService;

/**
 * Hands out the framework's process-wide services, each made on first use with the application
 * context.
 */
public class MIAServiceLocator {

    private static MIAServiceLocator instance;

    private final Context context;
    private MIAOfflineCacheService offlineCacheService;

    private MIAServiceLocator(Context context) {
        this.context = context;
    }

    public static synchronized MIAServiceLocator getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their context; keeping the application context stops the
            // process-wide locator from holding an activity.
            instance = new MIAServiceLocator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Synchronized so concurrent first calls still build only one service.
     */
    public synchronized MIAOfflineCacheService getMIAOfflineCacheService() {
        if (offlineCacheService == null) {
            offlineCacheService = new MIAOfflineCacheService(context);
        }
        return offlineCacheService;
    }
}
