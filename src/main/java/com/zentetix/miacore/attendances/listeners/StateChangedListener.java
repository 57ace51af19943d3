package com.zentetix.miacore.attendances.listeners;

import com.zentetix.miacore.attendances.data.ServiceInfo;

/**
 * Told each state of the registration sync.
 */
public interface StateChangedListener {
    void onChanged(ServiceInfo.State state);
}
