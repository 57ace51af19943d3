package com.zentetix.miacore.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Asks Android for runtime permissions and reports the granted and denied ones to a callback.
 * A request may name permission groups (android.permission-group.LOCATION...), which stand for
 * the permissions of the group. Permissions already held are not asked again; when some are
 * missing, Android asks the user and the activity hands the answer back through
 * onRequestPermissionsResult.
 */
public class PermissionManager {
	private static final String GROUP_PREFIX = "android.permission-group.";
	private static final HashMap<String, List<String>> GROUPS = new HashMap<>();
	static {
		GROUPS.put("LOCATION", Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
		GROUPS.put("CAMERA", Arrays.asList(Manifest.permission.CAMERA));
		GROUPS.put("STORAGE", Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
		GROUPS.put("CALENDAR", Arrays.asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR));
		GROUPS.put("PHONE", Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE));
	}

	private static PermissionManager instance;

	/** Request codes stay within the 16 bits FragmentActivity accepts. */
	private int lastRequestCode = 0;
	private final HashMap<Integer, PendingRequest> pending = new HashMap<>();

	public PermissionManager() {
	}

	public static synchronized PermissionManager getInstance() {
		if (instance == null)
			instance = new PermissionManager();
		return instance;
	}

	public static synchronized void setInstance(PermissionManager permissionManager) {
		instance = permissionManager;
	}

	public boolean checkPermission(Context context, String androidPermission) {
		return context != null && androidPermission != null
				&& ContextCompat.checkSelfPermission(context, androidPermission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean checkPermission(Context context, Permission permission) {
		return permission != null && checkPermission(context, permission.getAndroidPermission());
	}

	/**
	 * Asks for the permissions (or groups) not held yet. The callback gets the answer at once when
	 * nothing needs asking (every permission held, or nothing named, or no activity to ask from),
	 * else once the user has answered.
	 */
	public synchronized void buildRequest(Activity activity, String[] permissionsOrGroups, ResponseCallback callback) {
		ArrayList<String> requested = new ArrayList<>();
		if (permissionsOrGroups != null) {
			for (String name : permissionsOrGroups) {
				if (name != null)
					requested.add(name);
			}
		}

		int requestCode = nextRequestCode();
		PendingRequest request = new PendingRequest(requested, callback);
		ArrayList<String> missing = new ArrayList<>();
		for (String androidPermission : expand(requested)) {
			Permission permission = new Permission(requestCode, androidPermission);
			if (checkPermission(activity, androidPermission))
				request.granted.add(permission);
			else if (activity == null)
				request.denied.add(permission);
			else
				missing.add(androidPermission);
		}

		if (missing.isEmpty()) {
			request.respond();
			return;
		}

		request.asked = missing;
		pending.put(requestCode, request);
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
	}

	/**
	 * Called by the activity with Android's answer; grantResults follow the order of the
	 * permissions asked. A request interrupted (no results) counts as denied.
	 */
	public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
		PendingRequest request;
		synchronized (this) {
			request = pending.remove(requestCode);
		}
		if (request == null)
			return;

		for (int i = 0; i < request.asked.size(); ++i) {
			Permission permission = new Permission(requestCode, request.asked.get(i));
			if (grantResults != null && i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				request.granted.add(permission);
			else
				request.denied.add(permission);
		}
		request.respond();
	}

	private int nextRequestCode() {
		lastRequestCode = lastRequestCode % 0xfff0 + 1;
		return lastRequestCode;
	}

	private static ArrayList<String> expand(List<String> names) {
		LinkedHashSet<String> permissions = new LinkedHashSet<>();
		for (String name : names) {
			List<String> group = name.startsWith(GROUP_PREFIX) ? GROUPS.get(name.substring(GROUP_PREFIX.length())) : null;
			if (group != null)
				permissions.addAll(group);
			else if (!name.startsWith(GROUP_PREFIX))
				permissions.add(name);
		}
		return new ArrayList<>(permissions);
	}

	private static class PendingRequest {
		final ArrayList<String> requested;
		final ResponseCallback callback;
		final ArrayList<Permission> granted = new ArrayList<>();
		final ArrayList<Permission> denied = new ArrayList<>();
		ArrayList<String> asked = new ArrayList<>();

		PendingRequest(ArrayList<String> requested, ResponseCallback callback) {
			this.requested = requested;
			this.callback = callback;
		}

		void respond() {
			if (callback != null)
				callback.onResponseReady(requested, granted, denied);
		}
	}
}
