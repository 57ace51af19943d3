/*
 * Feeds an ExpandableListView from two parallel lists: groupItems holds one label per group, and
 * childItems holds, at the same index, that group's list of string maps. Counts and items are read
 * straight from those lists, so both must keep the same length and order, and ids are plain
 * positions. Group rows are CheckedTextViews whose checked state follows expansion. Child rows
 * fill a title, an optional room line with its icon, and a divider. Colours, and the choice
 * between image icons and font icons, come from app settings read through IPConstants.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * The weekly timetable of a course in CourseDetailActivity: one group a week day (its name), under
 * it the day's schedules, each a map of "title" (the hour range) and "subtitle" (the room). The
 * rows look like the booking detail's timetable (grouprow, childrow); they only show the times.
 */
public class CourseBookingExpandableAdapter extends BaseExpandableListAdapter {

	private final Activity mActivity;
	private final ArrayList<Object> groupItems;
	private final ArrayList<Object> childItems;
	private final LayoutInflater mInflater;
	/**
	 * Read once in the constructor, so a later change to the setting only affects adapters built
	 * afterwards.
	 */
	private final boolean hasBookingLabelImage;

	public CourseBookingExpandableAdapter(Activity activity, ArrayList<Object> groupItems, ArrayList<Object> childItems) {
		this.mActivity = activity;
		this.groupItems = groupItems;
		this.childItems = childItems;
		this.mInflater = LayoutInflater.from(activity);
		// Only the value "yes", in any letter case, turns on image icons; any other value gives
		// font icons.
		this.hasBookingLabelImage = IPConstants.getKeySafely("app_booking_has_image_icon").equalsIgnoreCase("yes");
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Map<String, String>> getChildren(int groupPosition) {
		// Unchecked cast: each element of childItems must be an ArrayList of string maps, or a
		// ClassCastException surfaces here from the count and the child calls.
		return (ArrayList<Map<String, String>>) childItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getChildren(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItems.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are positions, not item identities, so they are reported as unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		CheckedTextView groupView = (CheckedTextView) convertView;
		if (groupView == null) {
			groupView = (CheckedTextView) mInflater.inflate(R.layout.grouprow, parent, false);
			// Colours are applied only when the row is first inflated; a recycled row keeps them,
			// since they are the same for every group.
			groupView.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_bg_color"))));
			groupView.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_text_color")));
		}
		String day = String.valueOf(groupItems.get(groupPosition));
		if (Utils.isNotEmpty(day)) {
			groupView.setText(Utils.capitalizeFirstLetter(day));
		}
		// The checked state mirrors expansion, so the row's check drawable can show whether the
		// day is open.
		groupView.setChecked(isExpanded);
		return groupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.childrow, parent, false);
		}
		Map<String, String> schedule = getChildren(groupPosition).get(childPosition);

		TextView title = (TextView) v.findViewById(R.id.titleCell);
		// A map without "title" passes null, which the TextView shows as empty text.
		title.setText(schedule.get("title"));
		setIcon((ImageView) v.findViewById(R.id.title_icon), (AwesomeTextView) v.findViewById(R.id.title_tvicon),
				"app_std_booking_internal_hour_ico", "icon_timetable");

		TextView subtitle = (TextView) v.findViewById(R.id.subtitleCell);
		ImageView subtitleIcon = (ImageView) v.findViewById(R.id.subtitle_icon);
		AwesomeTextView subtitleTvIcon = (AwesomeTextView) v.findViewById(R.id.subtitle_tvicon);
		String room = schedule.get("subtitle");
		// Both branches set every visibility because rows are recycled: a row that hid its room
		// for one schedule must show it again for the next.
		if (Utils.isEmpty(room)) {
			subtitle.setVisibility(View.GONE);
			subtitleIcon.setVisibility(View.GONE);
			subtitleTvIcon.setVisibility(View.GONE);
		} else {
			setIcon(subtitleIcon, subtitleTvIcon, "app_std_booking_internal_sala_ico", "icon_home");
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Utils.capitalizeFirstLetters(room));
		}

		// the schedules open nothing: no disclosure arrow
		v.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);

		View divider = v.findViewById(R.id.dividerCell);
		// The last schedule of a day gets a transparent divider, so no line sits above the next
		// day's header; the others take the day button's text colour.
		if (isLastChild) {
			divider.setBackgroundColor(Color.TRANSPARENT);
		} else {
			divider.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_text_color")));
		}
		return v;
	}

	/** The settings image (imageKey) when the app uses label images, else the font icon. */
	private void setIcon(ImageView image, AwesomeTextView fontIcon, String imageKey, String iconKey) {
		// Exactly one of the two icon views ends up visible, which also undoes the GONE set on a
		// recycled row that had no room.
		if (hasBookingLabelImage) {
			image.setVisibility(View.VISIBLE);
			fontIcon.setVisibility(View.GONE);
			image.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely(imageKey), mActivity));
		} else {
			image.setVisibility(View.GONE);
			fontIcon.setVisibility(View.VISIBLE);
			fontIcon.setIconByKey(iconKey);
			fontIcon.setIconColorByKey("app_booking_label_color");
			fontIcon.setIconSize(16);
		}
	}
}
