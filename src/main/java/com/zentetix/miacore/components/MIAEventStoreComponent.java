package com.zentetix.miacore.components;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.CalendarContract;
import com.zentetix.miacore.core.TimeDateUtils;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

/**
 * Inserts a calendar event once calendar permission is granted, and reports an error instead when
 * a matching event already exists.
 */
@Receptors(
        @Receptor({"r_save_event", "saveEvent"})
)
@Signals({
        @Signal({"s_error", "onError"}),
        @Signal({"s_saved", "onEventSaved"}),
})
public class MIAEventStoreComponent extends MIABaseComponent {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setRetainInstance(true);
		componentIsReady();
	}

	@Override
	public void onComponentsReady() {

	}

	// arg must be ContentValues carrying "dtstart", "dtend" and "title"; any other type throws
	// ClassCastException on the cast.
	public void saveEvent(Object arg) {
        final ContentValues event = (ContentValues) arg;

        String[] permissionGroup = {"android.permission-group.CALENDAR"};
        PermissionManager.getInstance().buildRequest(getActivity(), permissionGroup, new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> targets, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                // Any granted permission in the group is enough. When all are denied, no signal
                // fires.
                if (granted.size() > 0) {

                    boolean exists = eventExists(event.getAsLong("dtstart"), event.getAsLong("dtend"),
                            event.getAsString("title"));
                    // A duplicate fires onError with true, while an insert failure fires it with
                    // null, so receivers can tell the two apart.
                    if (exists) {
                        emitError(true);
                        return;
                    }

                    try {
                        Uri uri = CalendarContract.Events.CONTENT_URI;
                        getContext().getContentResolver().insert(uri, event);
                        fireSignal("onEventSaved", true);
                    } catch (Exception e) {
                        emitError(null);
                        e.printStackTrace();
                    }
                }
            }
        });

	}

	private void emitError(Object error) {
		fireSignal("onError", error);
	}

	// Scans every calendar event row. A duplicate means the same title and the same day as
	// formatted by TimeDateUtils.getDate from dtstart; the end time is not compared.
	private boolean eventExists(long startDate, long endDate, String title) {
		Uri uri = CalendarContract.Events.CONTENT_URI;
		Cursor cursor = getActivity().getContentResolver().query(uri, new String[] {
				"calendar_id",
				"title",
				"description",
				"dtstart",
				"dtend",
				"eventLocation"
		}, null, null, null);
		cursor.moveToFirst();
		String CNames[] = new String[cursor.getCount()];

		boolean found = false;

		for (int i = 0; i < CNames.length; i++) {
			String eventTitle = cursor.getString(1);
			String dtStart = cursor.getString(3);
			String dString = TimeDateUtils.getDate(Long.parseLong(dtStart));
			String toCheckDString = TimeDateUtils.getDate(startDate);
			if (eventTitle.equals(title) && dString.equals(toCheckDString)) {
				found = true;
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();

		return found;
	}

	@Override
	public Object onMessageReceived(String parentUid, String componentName, Object data) {
		return null;
	}

	@Override
    public boolean hasUI() {
		return false;
	}
}
