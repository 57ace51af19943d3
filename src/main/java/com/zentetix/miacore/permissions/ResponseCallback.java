package com.zentetix.miacore.permissions;

import java.util.ArrayList;

/**
 * The answer to a permission request: the names asked for (permissions or permission groups),
 * then the permissions granted and those denied.
 */
public interface ResponseCallback {
	void onResponseReady(ArrayList<String> requested, ArrayList<Permission> granted, ArrayList<Permission> denied);
}
