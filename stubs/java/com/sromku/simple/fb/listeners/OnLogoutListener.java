// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// told when the Facebook session has been closed.
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {
	void onLogout();
}
