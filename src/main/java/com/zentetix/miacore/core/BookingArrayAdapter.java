/*
 * Renders the rows of a booking list. getView picks each row's data map, and newView inflates
 * booking_list_row once per recycled view, applying fonts, sizes, colors and margins read from
 * IPConstants.app_settings. setCustomView and then bindView fill the row with its title, hour
 * range, area and a circular image loaded through LoadImageForBooking. For rows whose
 * booking_active is yes, bindView picks one state method (booked, enqueued, closed, not yet open,
 * available, full with queue, or free) that sets the status texts and colors. Rows stay hidden
 * until binding completes. Adapter fields written while binding (system_status, titleParams,
 * loadImageTask) reflect the last row bound.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data source is fixed at construction: either a list of plain maps with a non-empty fao, or
 * section items whose map field holds each row's data.
 */
public final class BookingArrayAdapter extends CustomArrayAdapter implements IV2JSONKeys {
	/**
	 * Chooses the data source in getView. Empty, its default and what the section-item constructor
	 * keeps, means section items are read; any other value means mDataSet.
	 */
	private String fao = "";
	/**
	 * Set by the state methods to "available_system", "queued_system", "closed_system" or
	 * "other_system". All rows share the adapter, so it holds the value of the last row bound. The
	 * booked and enqueued states leave it unchanged.
	 */
	protected String system_status;
	/**
	 * When false, itemVisibility hides the booking option area of active rows and shows the
	 * disclosure icon instead.
	 */
	private boolean haveNet;
	
	/**
	 * Plain-map constructor. It passes an empty string to the parent and stores fao, so getView
	 * reads mDataSet when fao is non-empty. isSystemLocked stays false here.
	 */
	public BookingArrayAdapter(Context context, int resource, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean haveNet, String fao) {
		super(context, resource, data, "");
		this.fao = fao;
		this.haveNet = haveNet;
	}

	/**
	 * Holds only the image task started most recently by bindView.
	 */
	private LoadImageForBooking loadImageTask;
	/**
	 * When true, availableSystem and overflowSystem draw their texts and badge in the paused color
	 * (gray by default) instead of the active color.
	 */
	private boolean isSystemLocked;
	/**
	 * Shared across rows. newView and itemVisibility each reload it from the title view they
	 * handle before using it, so each use works on that row's title params.
	 */
	private RelativeLayout.LayoutParams titleParams;

	/**
	 * Section-item constructor. fao keeps its empty default, so getView reads each item's map from
	 * mObjDataSet.
	 */
	public BookingArrayAdapter(Context context, int resource, CopyOnWriteArrayList<SectionListItem> sectionItems, boolean haveNet, boolean isSystemLocked) {
		super(context, resource, sectionItems);
		this.haveNet = haveNet;
		this.isSystemLocked = isSystemLocked;
	}
	@Override
	public void init() {
		
	}

	/**
	 * This class contains all sub views included in a
	 * booking_list_row.xml file
	 */
	private static class BookingViewHolder {
		/**
		 * Its background gets the per-type color drawable in setCustomView.
		 */
		LinearLayout rowContainer;
		RelativeLayout imageContainer;
		CircularImageView smallCircularPic;
		ImageView disclosureIcon;
		ImageView areaIcon;
		TextView title;
		TextView subtitle;
		TextView areaTextView;
		TextView tvNumber;
		TextView tvText;
		TextView tvOtherText;
		TextView tvStatus;
		/**
		 * Separator whose color comes from the line color setting or, for bookable rows, from the
		 * separator item color.
		 */
		View bar;
		LinearLayout booking_option;
		TableRow tablerow;
		/**
		 * Strip colored from the item's "color" value, or white if that value cannot be parsed.
		 */
		LinearLayout colorBar;
		/**
		 * Parent of the status texts. handleVisibility("in") sets its top margin to 1, and
		 * setLayoutSettings resets it to 0.
		 */
		LinearLayout viewsHolder;
	}

	/**
	 * Each row is reused or inflated, hidden, then bound. It becomes visible only when bindView
	 * reaches its end, so a row whose binding throws stays GONE.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				convertView = newView(parent);
			}
			// Hiding first means any exception before bindView finishes keeps partly bound content
			// out of sight.
			convertView.setVisibility(View.GONE);

			// The second argument passed to setCustomView is the item view type, not the list
			// position. setCustomView uses it to index the per-type colors and icons.
			if (Utils.isEmpty(fao)) {
				Map<String, String> item = mObjDataSet.get(position).map;
				if (item != null) {
					setCustomView(convertView, getItemViewType(position), item);
				}
			} else {
				// A null entry leaves the row hidden.
				ConcurrentHashMap<String, String> item = mDataSet.get(position);
				if (item != null) {
					setCustomView(convertView, getItemViewType(position), item);
				}
			}

			// Records the last requested position in the inherited field.
			this.position = position;
		} catch (Exception e) {
			// Exceptions such as an out-of-range index are logged, and the hidden view is still
			// returned.
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Receives the view type from getView in its position parameter. The holder must already be
	 * attached as the tag by newView.
	 */
	protected void setCustomView(View row_view, int position, Map<String, String> itemData) {
		try {
			BookingViewHolder holder = (BookingViewHolder) row_view.getTag();
			holder.title.setTextColor(booking_title_color);
			holder.subtitle.setTextColor(booking_subtitle_color);
			holder.areaTextView.setTextColor(booking_label_color);

			// The view type is the index, so bookingColorDrawables needs an entry for every view
			// type the adapter reports. The same array element gets its alpha set each time it is
			// used.
			if (bookingRowColors.length > 0) {
				ColorDrawable cd = bookingColorDrawables[position];
				cd.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(cd);
			}

			/*
			 * Set disclosureIcon according to the specified icon
			 */
			if (disclosureIcons.size() > 0) {
				// The icon is hidden here; itemVisibility later decides whether it shows.
				holder.disclosureIcon.setVisibility(View.GONE);
				holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
			}
			/*
			 * Then bind the row content
			 */
			bindView(row_view, itemData);
		} catch (Exception e) {
			// Exceptions from binding, including a null holder or missing item fields, end here
			// with the row still hidden.
			e.printStackTrace();
		}
	}

	@Override
	protected View newView(ViewGroup parent) {
		View row_view = mInflater.inflate(R.layout.booking_list_row, parent, false);
		try {
			BookingViewHolder holder = (BookingViewHolder) resolveLayoutItems(new BookingViewHolder(), row_view);
			holder = (BookingViewHolder) resolveLayoutItems(holder, row_view);
			
			//if not exist these values the font size is defined by XML
			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_size")) {
				// Sizes are parsed as floats and passed to setTextSize, which reads them as scaled
				// pixels. A malformed value throws NumberFormatException, which is caught at the
				// end of the method.
				float titleSize = Float.valueOf(IPConstants.getKeySafely("app_std_booking_title_table_size"));
				holder.title.setTextSize(titleSize);
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_color")) {
				int tableColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_title_table_color"));
				holder.title.setTextColor(tableColor);
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_font_android")) {
				final FontManager fm = FontManager.getInstance(mContext);
				Typeface tf = fm.getFont(IPConstants.getKeySafely("app_std_booking_title_table_font_android"));
				holder.title.setTypeface(tf);
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_font_android")) {
				final FontManager fm = FontManager.getInstance(mContext);
				Typeface tf = fm.getFont(IPConstants.getKeySafely("app_std_booking_subtitle_table_font_android"));
				holder.subtitle.setTypeface(tf);
				holder.areaTextView.setTypeface(tf);
			}
			if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_size")) {
				holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_booking_subtitle_table_size")));
				holder.areaTextView.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_booking_subtitle_table_size")));
			}
			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_color")) {
				holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_subtitle_table_color")));
				holder.areaTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_subtitle_table_color")));
			}
			// Both margins stay 0 when their settings are absent; a padding offset is added only
			// when a setting is present.
			int rightValue = 0, leftValue = 0;
			// Example: a left setting of 10 gives 10 + 22 - 2 = 30 when full width is "NO", and 10
			// + 5 - 2 = 13 otherwise. A right setting of 10 gives 30 or 15. An absent left setting
			// ends up as -2.
			if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
				
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
					// We add a constant value to correctly align
					// disclosureIcons to the right border
					rightValue = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 20;
				}

				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
					leftValue = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
				}
			} else {
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
					rightValue = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;
				}
				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
					leftValue = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
				}
			}

			// set image dimensions
			RelativeLayout.LayoutParams iLP = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
					Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
			// set image margin
			leftValue = leftValue - 2;
			// The image's right margin is fixed at 5.
			iLP.setMargins(leftValue, 0, 5, 0);
			// The container is sized from the width and height settings times mDensity, rounded.
			// For example, 40 at density 1.5 gives 60 pixels. A non-numeric setting throws before
			// this point.
			holder.imageContainer.setLayoutParams(iLP);
			// set margin for disclosureIcon
			RelativeLayout.LayoutParams dLP = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
			
			// Fixed left gap of 10 toward the title, with the right gap taken from rightValue
			// above.
			dLP.setMargins(10, 0, rightValue, 0);
			holder.disclosureIcon.setLayoutParams(dLP);
			
			// The normal font goes to the counter, its label and the status badge. The bold font
			// goes to the other-text view, and setLayoutSettings may later also put it on the
			// status.
			if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
				final FontManager fm = FontManager.getInstance(mContext);
				Typeface tf = fm.getFont(IPConstants.getKeySafely("app_std_booking_texts_font_normal"));

				holder.tvText.setTypeface(tf);
				holder.tvNumber.setTypeface(tf);
				holder.tvStatus.setTypeface(tf);
			}
			if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
				final FontManager fm = FontManager.getInstance(mContext);
				Typeface tf = fm.getFont(IPConstants.getKeySafely("app_std_booking_texts_font_bold"));

				holder.tvOtherText.setTypeface(tf);
				}
			if (IPConstants.app_settings.containsKey("app_std_booking_other_text_color")) {
				int colorOtherSytemsText = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_other_text_color"));
				holder.title.setTextColor(colorOtherSytemsText);
				}

			// Shown by default; itemVisibility hides it for inactive rows or when there is no
			// network.
			holder.booking_option.setVisibility(View.VISIBLE);
			// titleParams is shared by the adapter and keeps the params of the most recently
			// inflated row. itemVisibility reloads it from the title of the row it binds.
			titleParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
			// itemVisibility replaces these anchors on every bind, because addRule overwrites an
			// existing rule for the same verb.
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			// The tag must be set for setCustomView and bindView to find the holder. It comes
			// last, so a malformed numeric setting earlier in this method leaves the row without a
			// holder.
			row_view.setTag(holder);

		} catch (NumberFormatException e) {
		// Only NumberFormatException is caught here; other exceptions propagate to the caller.
		e.printStackTrace();
		}
		return row_view;
	}

	@Override
	protected void bindView(View row_view, Map<String, String> itemData) {
	// Reads the keys color, name, hour, hour_stop, area, image, user_status and booking_active,
	// plus available, queue, closed, is_bookable, status and status_value for active rows. Only
	// NumberFormatException is caught here, so other errors reach setCustomView and leave the row
	// hidden.
	try {
	
			BookingViewHolder holder = (BookingViewHolder) row_view.getTag();
			try {
				// A missing or unparsable "color" lands in the catch, and the strip becomes white.
				holder.colorBar.setVisibility(View.VISIBLE);
				int myColor= ColorParser.parseColor(itemData.get("color"));
				holder.colorBar.setBackgroundColor(myColor);
			} catch (Exception e) {
				e.printStackTrace();
				holder.colorBar.setBackgroundColor(Color.WHITE);
			}
			// line color
			if (IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && IPConstants.getKeySafely("app_std_booking_layout_line_color") != null) {
				// Bookable rows later overwrite this with the separator color.
				int lineColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));
				holder.bar.setBackgroundColor(lineColor);
			}
			// title
			String name = itemData.get("name");
			// An empty name leaves the title text from the view's previous binding when the view
			// is recycled.
			if (Utils.isNotEmpty(name)) {
				// "yes" in any case gives upper case in the default locale; otherwise Utils
				// capitalises the first letter of each word.
				if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
					name = name.toUpperCase(Locale.getDefault());
					holder.title.setText(name);
				} else {
					name = Utils.capitalizeFirstLetters(name);
					holder.title.setText(name);
				}
			}

			// Joins the two times with a spaced dash, so "09:00" and "10:30" give "09:00  -
			// 10:30". A null in either value throws NullPointerException, which leaves the row
			// hidden.
			String subtitle = itemData.get("hour");
			subtitle = subtitle.concat("  -  ");
			subtitle = subtitle.concat(itemData.get("hour_stop"));
			holder.subtitle.setText(subtitle);

			String areaName = itemData.get("area");// area
			// When an area is present, the table row shows and its icon is hidden; otherwise the
			// whole table row is hidden.
			if (Utils.isNotEmpty(areaName)) {
				holder.tablerow.setVisibility(View.VISIBLE);
				areaName = Utils.capitalizeFirstLetters(areaName.trim());
				holder.areaTextView.setText(areaName);
				holder.areaIcon.setVisibility(View.GONE);
			} else {
				holder.tablerow.setVisibility(View.GONE);
			}

			// image
			String image = itemData.get("image");
			// An empty image name shows the app icon instead. The key must be present, since
			// length() is called on it directly.
			if (image.length() > 0) {

				// Size segment of the path: width and height 40 at density 2 give "80x80c". The
				// path is base_cdn directly followed by the user_id string resource, then "/",
				// this segment, "/" and the image name.
				String sL = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) + "x"
						+ String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";
				String imgName = IPConstants.getKeySafely("base_cdn") + getContext().getResources().getString(R.string.user_id) + "/" + sL + "/" + image;
				// The border defaults to 5 and keeps that value when the setting is not a number.
				int imgBorderValue = 5;

				if (IPConstants.app_settings.containsKey("app_std_circular_image_border") && IPConstants.getKeySafely("app_std_circular_image_border") != null) {
					try {
						imgBorderValue = Integer.valueOf(IPConstants.getKeySafely("app_std_circular_image_border"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// The URL reaches the image task only as the view's tag. The task itself is given
				// the view, the border and the user status.
				holder.smallCircularPic.setTag(imgName);
				loadImageTask = new LoadImageForBooking(mContext, imgBorderValue, itemData.get("user_status"), true);
				loadImageTask.execute(holder.smallCircularPic);
			} else {
				// Without an image, the background is cleared and then set to the app icon.
				holder.smallCircularPic.setBackgroundColor(Color.TRANSPARENT);
				Drawable icon = ImageUtils.getAppIcon(mContext);
				holder.smallCircularPic.setBackgroundDrawable(icon);
			}

			// A row is active only when the key is present and equals "yes" in any case. Inactive
			// rows skip all status handling and get only the disclosure-icon layout.
			boolean booking_active = (itemData.containsKey("booking_active") && itemData.get("booking_active").equalsIgnoreCase("yes")) ? true : false;
			holder = itemVisibility(holder, booking_active);
			if(booking_active) {
			String available = itemData.get("available");
			String queue = itemData.get("queue");
			String closed = itemData.get("closed");
			String isBookable= itemData.get("is_bookable");
			String status = itemData.get("status");
			String status_value = itemData.get("status_value");
			
			//booking system
		if (Utils.isNotEmpty(isBookable) && isBookable.equalsIgnoreCase(("yes"))) {
			
			// -1 marks a missing or unparsable count. Both parses share one try, so a bad
			// available value also leaves queue at -1.
			int available_int = -1;
			int queue_int = -1;
			try {
				if (Utils.isNotEmpty(available)) {
					available_int = Integer.parseInt(available);
				}
				if (Utils.isNotEmpty(queue)) {
					queue_int = Integer.parseInt(queue);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// default is light gray
			int notBookableColor = Color.LTGRAY;
			if (IPConstants.app_settings.containsKey("app_std_booking_separator_item_color") && IPConstants.getKeySafely("app_std_booking_separator_item_color") != null) {
				notBookableColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_separator_item_color"));
			}

			// Bookable rows replace the line color with the separator color, light gray by
			// default.
			holder.bar.setBackgroundColor(notBookableColor);
			
			String user_status = itemData.get("user_status");

			// A null user status becomes empty so the comparisons below cannot throw.
			if (Utils.isEmpty(user_status)) {
				user_status = "";
			}

			// The user's own booking or queue place takes priority over the system state; neither
			// branch looks at closed or the counts.
			if (user_status.equalsIgnoreCase("booked")) {
				bookedUserOnSystem(holder, available_int);
			} else if (user_status.equalsIgnoreCase("enqueued")) {
				enquedUserOnSystem(holder, queue_int);
			} else {
				// Label color applied before the state method runs. availableSystem and
				// overflowSystem keep it unless the system is locked.
				int notAvailableColor = Color.BLACK;
				if (IPConstants.app_settings.containsKey("app_std_booking_text_item_color") && IPConstants.getKeySafely("app_std_booking_text_item_color") != null) {
					notAvailableColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_text_item_color"));
				}

				holder.tvText.setTextColor(notAvailableColor);

				// A missing closed value counts as "0", meaning open.
				if (TextUtils.isEmpty(closed)) {
					closed="0";
				}

				if (Utils.isNotEmpty(closed)) {
					// Checks run in order: closed, not yet open, free seats, queue. Closed "0",
					// available "0" and queue "3" go to overflowSystem with 3. If both counts are
					// -1, no state method runs and the status views keep what the recycled view
					// last showed.
					if (closed.equals("1")) {
						closedSystemNew(holder);
					} else if (Utils.isNotEmpty(status) && Utils.isNotEmpty(status_value) && status.equalsIgnoreCase("NOT_ALREADY_OPEN")) {
						if (status.equalsIgnoreCase("NOT_ALREADY_OPEN")) {
							notYetOpenSystem(holder, status_value);
						}
					} else if (available_int > 0) {
						availableSystem(holder, available_int);
					} else if (available_int == 0 && queue_int >= 0) {
						overflowSystem(holder, queue_int);
					}
				}
			}
		} else {
				
				// An is_bookable value other than "yes", including a missing one, gives the free
				// state.
				freeSystem(holder);
			}
		 	}
			// Reached only when nothing above threw, and it makes the row visible.
			row_view.setVisibility(View.VISIBLE);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows when the system opens: the active_from label, day and month in the counter, time in
	 * the status, then the compact layout. If splitDateTime gives day "12" and month "March", the
	 * counter reads "12 March"; a missing day leaves a leading space.
	 */
	private BookingViewHolder notYetOpenSystem(BookingViewHolder holder, String status_value) {
		try {
			system_status = "other_system";
			holder = handleVisibility(holder, "out");

			holder.tvText.setText(mContext.getString(R.string.active_from));
			HashMap<String, String> timeMap = TimeDateUtils.splitDateTime(mContext, status_value);

			String s1 = "";

			if (timeMap.containsKey("dayOfMonth")) {
				s1 = s1 + timeMap.get("dayOfMonth");
			}

			if (timeMap.containsKey("month")) {
				s1 = s1 + " " + timeMap.get("month");
			}

			holder.tvNumber.setText(s1);

			// A missing time key passes null, which TextView shows as empty text.
			holder.tvStatus.setText(timeMap.get("time"));

			// move up views in desired position
			setLayoutSettings(holder);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * Shows the you_are_booked badge with white text on the available color, green by default.
	 */
	private BookingViewHolder bookedUserOnSystem(BookingViewHolder holder, int available_int) {
		try {
			holder = handleVisibility(holder, "in");

			holder.tvStatus.setGravity(Gravity.CENTER);
			holder.tvStatus.setText(mContext.getString(R.string.you_are_booked));

			int availableColor = Color.GREEN;
			if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
				availableColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
			}
			holder.tvStatus.setTextColor(Color.WHITE);
			// The same color is passed twice here, whereas the available, queue, free and closed
			// states pass Color.TRANSPARENT first.
			Utils.drawRoundedView(holder.tvStatus, 12, availableColor, availableColor, 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * Same layout as the booked state, but with you_are_enqueued and the queue color, magenta by
	 * default.
	 */
	private BookingViewHolder enquedUserOnSystem(BookingViewHolder holder, int queue_int) {
		try {
			holder = handleVisibility(holder, "in");
			holder.tvStatus.setGravity(Gravity.CENTER);

			holder.tvStatus.setText(mContext.getString(R.string.you_are_enqueued));

			int queueActiveColor = Color.MAGENTA;

			if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
				queueActiveColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
			}

			holder.tvNumber.setTextColor(queueActiveColor);
			holder.tvStatus.setTextColor(Color.WHITE);
			Utils.drawRoundedView(holder.tvStatus, 12, queueActiveColor, queueActiveColor, 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;

	}

	/**
	 * Shows the free seat count with the booking_active label and the available status text.
	 */
	private BookingViewHolder availableSystem(BookingViewHolder holder, int available_int) {
		try {
			system_status = "available_system";
			holder = handleVisibility(holder, "out");

			String available = String.valueOf(available_int);
			holder.tvNumber.setText(available);
			holder.tvText.setText(mContext.getString(R.string.booking_active));
			holder.tvStatus.setText(mContext.getString(R.string.booking_status_available));

			// Under an Italian locale, a count below 2 switches the label and status to their
			// singular strings. For example, 1 seat uses booking_active_singular.
			if (available_int > -1 && available_int < 2 && (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) || LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN))) {
				holder.tvText.setText(mContext.getString(R.string.booking_active_singular));
				holder.tvStatus.setText(mContext.getString(R.string.booking_status_available_singular));
			}

			// When locked, label, count and status all take the paused color with an outlined
			// badge. When unlocked, only count and status take the available color, and the label
			// keeps the color set in bindView.
			if (isSystemLocked) {
				int availableLockColor = Color.GRAY;
				if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color") && IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
					availableLockColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_onpaused_item_color"));
				}
				holder.tvText.setTextColor(availableLockColor);
				holder.tvNumber.setTextColor(availableLockColor);
				holder.tvStatus.setTextColor(availableLockColor);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, availableLockColor, 2);
			} else {
				int availableColor = Color.GREEN;
				if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
					availableColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
				}
				holder.tvNumber.setTextColor(availableColor);
				holder.tvStatus.setTextColor(availableColor);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, availableColor, 2);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * Full system: the counter shows the queue length, so queue "3" displays 3 alongside
	 * booking_full and booking_status_queue.
	 */
	private BookingViewHolder overflowSystem(BookingViewHolder holder, int queue_int) {
		try {
			system_status = "queued_system";
			holder = handleVisibility(holder, "out");
			String q = String.valueOf(queue_int);
			holder.tvNumber.setText(q);

			holder.tvText.setText(mContext.getString(R.string.booking_full));
			holder.tvStatus.setText(mContext.getString(R.string.booking_status_queue));
			// Locked coloring matches availableSystem. When unlocked, the color falls back to
			// black if no queue color is set.
			if (isSystemLocked) {
				int queueLockColor = Color.GRAY;

				if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color") && IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
					queueLockColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_onpaused_item_color"));
				}
				holder.tvText.setTextColor(queueLockColor);
				holder.tvNumber.setTextColor(queueLockColor);
				holder.tvStatus.setTextColor(queueLockColor);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, queueLockColor, 2);

			} else {
				int queueActiveColor = Color.BLACK;
				if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
					queueActiveColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
				}
				holder.tvNumber.setTextColor(queueActiveColor);
				holder.tvStatus.setTextColor(queueActiveColor);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, queueActiveColor, 2);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	
	/**
	 * Anchors the title right of the image, and left of the booking option for an active row with
	 * network, or left of the disclosure icon in every other case. The circular image is made
	 * visible in all three branches.
	 */
	private BookingViewHolder itemVisibility(BookingViewHolder holder, boolean booking_active) {
		titleParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
		if (booking_active && haveNet) {
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.booking_option.setVisibility(View.VISIBLE);
			holder.smallCircularPic.setVisibility(View.VISIBLE);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.bookingOption);
		} else if (booking_active && !haveNet) {
			holder.booking_option.setVisibility(View.GONE);
			holder.smallCircularPic.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		} else {
			holder.booking_option.setVisibility(View.GONE);
			holder.smallCircularPic.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		holder.title.setLayoutParams(titleParams);
		return holder;
	}


	/**
	 * Used for active rows that are not bookable. The status reads the literal "Free", not a
	 * string resource, in the free color, blue by default.
	 */
	private BookingViewHolder freeSystem(BookingViewHolder holder) {
		try {
			system_status = "other_system";

			holder = handleVisibility(holder, "in");
			holder.tvStatus.setGravity(Gravity.CENTER);

			int freeColor = Color.BLUE;
			if (IPConstants.app_settings.containsKey("app_std_booking_free_item_color") && IPConstants.getKeySafely("app_std_booking_free_item_color") != null) {
				freeColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_free_item_color"));
			}
			holder.tvOtherText.setTextColor(freeColor);
			holder.tvStatus.setText("Free");
			holder.tvStatus.setTextColor(freeColor);

			Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, freeColor, 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * Hides every status view except the badge, which shows booking_status_closed_short_text in
	 * the closed color, red by default. It does not call handleVisibility, so viewsHolder's margin
	 * keeps its last value.
	 */
	private BookingViewHolder closedSystemNew(BookingViewHolder holder) {
		try {
			system_status = "closed_system";
			// closed system
			holder.tvOtherText.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setGravity(Gravity.CENTER);
			int redColor = Color.RED;
			if (IPConstants.app_settings.containsKey("app_std_booking_closed_item_color") && IPConstants.getKeySafely("app_std_booking_closed_item_color") != null) {
				redColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_closed_item_color"));
			}
			holder.tvOtherText.setTextColor(redColor);
			holder.tvStatus.setText(mContext.getString(R.string.booking_status_closed_short_text));
			holder.tvStatus.setTextColor(redColor);
			Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, redColor, 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	@Override
	public Object resolveLayoutItems(Object holder, View convertView) {
		// Looks up each holder view by id in the inflated row. On a failed cast or other
		// exception, the holder is returned with the fields found so far and null for the rest.
		BookingViewHolder cholder = (BookingViewHolder) holder;
		try {

			// cast view
			cholder.rowContainer = (LinearLayout) convertView.findViewById(R.id.row_layout);
			cholder.smallCircularPic = (CircularImageView) convertView.findViewById(R.id.smallpic);
			cholder.imageContainer = (RelativeLayout) convertView.findViewById(R.id.image_container);
			cholder.title = (TextView) convertView.findViewById(R.id.name);
			cholder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			cholder.areaIcon = (ImageView) convertView.findViewById(R.id.row_icon_area);
			cholder.areaTextView = (TextView) convertView.findViewById(R.id.area);
			cholder.disclosureIcon = (ImageView) convertView.findViewById(R.id.disclosure_icon);
			cholder.booking_option = (LinearLayout) convertView.findViewById(R.id.bookingOption);
			cholder.tablerow = (TableRow) convertView.findViewById(R.id.tableRowArea);
			/*
			 * bookings
			 */
			cholder.tvOtherText = (TextView) convertView.findViewById(R.id.othersText);
			cholder.tvText = (TextView) convertView.findViewById(R.id.text);
			cholder.tvNumber = (TextView) convertView.findViewById(R.id.number);
			cholder.tvStatus = (TextView) convertView.findViewById(R.id.status);
			cholder.bar = convertView.findViewById(R.id.vericalbar);
			cholder.colorBar = (LinearLayout)convertView.findViewById(R.id.colorBar);
			cholder.viewsHolder=(LinearLayout)convertView.findViewById(R.id.viewsHolder);
			return cholder;
		} catch (ClassCastException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cholder;
	}
	/**
	 * Handling visibility
	 */
	private BookingViewHolder handleVisibility(BookingViewHolder holder, String type) {
		// "out" shows label, counter and status. "in" shows only the status and sets viewsHolder's
		// top margin to 1. Both hide the other-text view; any other type changes nothing.
		if (type.equalsIgnoreCase("out")) {
			holder.tvText.setVisibility(View.VISIBLE);
			holder.tvOtherText.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.VISIBLE);
			holder.tvStatus.setVisibility(View.VISIBLE);
		}
		else if (type.equalsIgnoreCase("in")) {
			holder.tvText.setVisibility(View.GONE);
			holder.tvOtherText.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams holderParamsTop = (LinearLayout.LayoutParams)holder.viewsHolder.getLayoutParams();
			holderParamsTop.setMargins(0, 1, 0, 0);
			holder.viewsHolder.setLayoutParams(holderParamsTop);
		}
		return holder;
	}
	/**
	 * Compact layout for not-yet-open rows. It pulls the counter down with a -3 bottom margin,
	 * clears viewsHolder's margins, sets counter and status to 15sp on a transparent background,
	 * and applies the optional bold status font. The paused color goes to label and counter, and
	 * the not-open color to the status.
	 */
	private void setLayoutSettings(BookingViewHolder holder) {

		try {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.tvNumber.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, -3);
			holder.tvNumber.setLayoutParams(layoutParams);
			LinearLayout.LayoutParams holderParamsTop = (LinearLayout.LayoutParams) holder.viewsHolder.getLayoutParams();
			holderParamsTop.setMargins(0, 0, 0, 0);
			holder.viewsHolder.setLayoutParams(holderParamsTop);
			holder.tvNumber.setTextSize(15);
			holder.tvStatus.setTextSize(15);
			holder.tvStatus.setBackgroundColor(Color.TRANSPARENT);

			if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
				final FontManager fm = FontManager.getInstance(mContext);
				Typeface tf = fm.getFont(IPConstants.getKeySafely("app_std_booking_texts_font_bold"));

				holder.tvStatus.setTypeface(tf);

			}
			if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color") && IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
				int colorAvailableTextpaused = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_onpaused_item_color"));
				holder.tvText.setTextColor(colorAvailableTextpaused);
				holder.tvNumber.setTextColor(colorAvailableTextpaused);
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_system_is_not_already_open_color") && IPConstants.getKeySafely("app_std_booking_system_is_not_already_open_color") != null) {
				int colorSYSTEMISNTALREADYOPEN = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_system_is_not_already_open_color"));
				holder.tvStatus.setTextColor(colorSYSTEMISNTALREADYOPEN);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
