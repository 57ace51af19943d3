package com.zentetix.miacore.core.policies;

/**
 * Callbacks of the caching policies.
 */
public class BasePolicyCallbacks {

    /**
     * Receives the bytes stored for a request, or null when nothing is stored.
     */
    public interface Reader {
        void onDataReaded(byte[] byteData);
    }
}
