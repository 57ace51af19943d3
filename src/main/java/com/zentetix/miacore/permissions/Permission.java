package com.zentetix.miacore.permissions;

/**
 * An Android permission (e.g. android.permission.CAMERA) with the code it was asked under.
 */
public class Permission {
	private final int code;
	private final String androidPermission;

	public Permission(int code, String androidPermission) {
		this.code = code;
		this.androidPermission = androidPermission;
	}

	public int getCode() {
		return code;
	}

	public String getAndroidPermission() {
		return androidPermission;
	}

}
