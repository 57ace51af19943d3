/*
 * Turns booking history rows, maps holding date, hour, title, subtitle and request_status strings,
 * into list rows. getView splits the date into a day number and a short month name, maps status 0,
 * 1 or 2 to an icon and a color on the status view and both date labels, and styles the text views
 * from app settings keys. Rows alternate between two shared background drawables by position
 * parity. Construction also calls initialize, which fills the disclosure icon and label color
 * lists from settings, loading icons through manageBitmap, which tries the memory cache first and
 * then the database.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookingUserHistorySimpleAdapter extends BaseAdapter implements IAdapter, ITable, IView{

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Holds the list passed to the constructor itself, so getCount reflects that list's current
	 * size.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	protected ArrayList<BitmapDrawable> rowBackgrounds = new ArrayList<BitmapDrawable>();
	/**
	 * Holds zero, one or two icons, depending on which arrow keys exist in app_settings.
	 */
	protected ArrayList<BitmapDrawable> disclosureIcons = new ArrayList<BitmapDrawable>();
	protected ArrayList<Integer> listLabelColors = new ArrayList<Integer>();

	public BookingUserHistorySimpleAdapter(Context con, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, LayoutInflater inflater) {
		mContext = con;
		mData = data;
		mInflater = inflater;
		initialize();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ConcurrentHashMap<String, String> row = mData.get(position);
		View rowView = convertView;

		// A recycled row is reused as is; only a null convertView inflates a new row, using parent
		// for layout params without attaching it.
		if (convertView == null)
			rowView = mInflater.inflate(R.layout.booking_user_history_list_row, parent, false);

		// Alternating row background with the configured alpha.
		int type = getItemViewType(position);
		// The drawable is a shared static entry, so setting its alpha here affects every row of
		// the same parity.
		ColorDrawable colorDrawables = ITable.colorDrawables[type];
		colorDrawables.setAlpha( ITable.alpha );

		rowView.setBackgroundDrawable(colorDrawables);

		TextView day  		   = (TextView)rowView.findViewById(R.id.tvDayOfMonth);
		TextView tvmonth  		   = (TextView)rowView.findViewById(R.id.tvMonth);
		TextView title  	   = (TextView)rowView.findViewById(R.id.booking_title);
		TextView type__  	   = (TextView)rowView.findViewById(R.id.type);
		TextView time      	   = (TextView)rowView.findViewById(R.id.time);
		AwesomeTextView status = (AwesomeTextView)rowView.findViewById(R.id.status);

		String _day = row.get("date");
		String _time = row.get("hour");
		String _title = row.get("title");
		String _type = row.get("subtitle");
		String _status = row.get("request_status");
		
		// A missing or empty status counts as 0; a non-numeric status is logged by the parse below
		// and also stays 0.
		if (_status == null || _status.length() == 0) {
			_status="0";
		}

		int _intstatus = 0;

		try {
			_intstatus = Integer.parseInt(_status);
		} catch (NumberFormatException e2) {
			e2.printStackTrace();
		}

		// The date is expected as year-month-day separated by hyphens. The raw third part becomes
		// the day text, so a leading zero is kept. The month part is reduced by one because
		// Calendar months start at 0, so month 7 gives index 6. Any malformed or missing date is
		// logged and the two date labels are left unchanged.
		try {

			String date[] = _day.split("\\-");
			day.setText(date[2]);
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.DATE, Integer.parseInt(date[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(date[0]));

			tvmonth.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		title.setText(_title);
		type__.setText(_type);
		time.setText(_time);


		// A status outside 0 to 2 leaves the icon and color as they were on the recycled view, but
		// the icon size is still set.
		setStatus(status, _intstatus);

		setDateColor(day, _intstatus);
		setDateColor(tvmonth, _intstatus);

		/**
		 * 
		 * Style fonts
		 * 
		 */
		// font style for title:
		styleLabel(title, "app_std_title_table_font", "app_std_title_table_size", "app_std_title_table_color");

		// font style for subtitle:
		styleLabel(type__, "app_std_subtitle_table_font", "app_std_subtitle_table_size", "app_std_subtitle_table_color");

		// font style for label:
		styleLabel(time, "app_std_label_table_font", "app_std_label_table_size", "app_std_label_table_color");


		return rowView;
	}

	/**
	 * Arrange Row Style
	 * 
	 * @param fontKey Property Font key
	 * @param sizeKey Property Size key
	 * @param colorKey Property Color key
	 */
	private void styleLabel(TextView label, String fontKey, String sizeKey, String colorKey) {
		if (label == null) { return; }
		if (fontKey != null) {
			Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely(fontKey));
			label.setTypeface(font);
		}
		if (sizeKey != null) {
			float size = Float.parseFloat(IPConstants.getKeySafely(sizeKey));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}

		if (colorKey != null) {
			int color = ColorParser.parseColor(IPConstants.getKeySafely(colorKey));
			label.setTextColor(color);
		}
	}

	/**
	 * Colors the date label with the same color that setStatus uses for that status; other values
	 * keep the current color.
	 */
	private void setDateColor(TextView day, int _intstatus){

		switch (_intstatus) {
		case 0:
			day.setTextColor(Color.parseColor("#f1c618"));
			break;
		case 1:
			day.setTextColor(Color.parseColor("#40d47e"));
			break;
		case 2:
			day.setTextColor(Color.parseColor("#cc3f30"));
			break;
		default:
			break;
		}

	}

	/**
	 * Statuses 0, 1 and 2 each get their own icon and color; the icon size is always set to 22.
	 */
	private void setStatus(AwesomeTextView status, int _intstatus){

		switch (_intstatus) {
		case 0:
			status.setIcon("uf017");
			status.setIconColor("#f1c618");
			break;
		case 1:
			status.setIcon("uf05d");
			status.setIconColor("#40d47e");
			break;
		case 2:
			status.setIcon("uf05c");
			status.setIconColor("#cc3f30");
			break;
		default:
			break;
		}

		status.setIconSize(22);
	}

	/**
	 * Initialization
	 */
	private void initialize(){
		mInflater = LayoutInflater.from(mContext);
		CacheManager.getLruCacheInstance(mContext);		

		if (IPConstants.app_settings.containsKey("app_arrow_svc_ico")) {
			disclosureIcons.add(manageBitmap("app_arrow_svc_ico", 0));
		}
		if (IPConstants.app_settings.containsKey("app_arrow_svc_ico_alternate")) {
			disclosureIcons.add(manageBitmap("app_arrow_svc_ico_alternate", 0));
		}

		if (Utils.isNotEmpty("list_label_color") && IPConstants.app_settings.containsKey("list_label_color") && Utils.isNotEmpty(IPConstants.getKeySafely("list_label_color"))) {
			listLabelColors.add(ColorParser.parseColor(IPConstants.getKeySafely("list_label_color")));
		}
		if (Utils.isNotEmpty("list_label_alternate_color") && IPConstants.app_settings.containsKey("list_label_alternate_color") && Utils.isNotEmpty(IPConstants.getKeySafely("list_label_alternate_color"))) {
			listLabelColors.add(ColorParser.parseColor(IPConstants.getKeySafely("list_label_alternate_color")));
		}
	}

	@Override
	public Bitmap getBitmapFormDB(String _imageName, float scale) {

		Bitmap bitmap = null;
		byte[] image = null;
		SQLiteHelper dbhelper = SQLiteHelper.getInstance(mContext);
		ByteArrayInputStream imageStream = null;

		try {
			image = ImageUtils.getImageFromDB(dbhelper, _imageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			imageStream = new ByteArrayInputStream(image);
			bitmap = BitmapFactory.decodeStream(imageStream);

			if(scale>0) {
				bitmap = Bitmap.createScaledBitmap(bitmap , Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			IoUtils.closeStream(imageStream);
		}

		return bitmap;
	}


	@Override
	public void init() {}
	@Override
	public Object resolveLayoutItems(Object data, View viewItem) { return null; }
	@Override
	public BitmapDrawable manageBitmap(String key, float scale) {
		Bitmap bitmap = CacheManager.getBitmapFromMemCache(key);

		if (bitmap == null) {
			if(scale>0) {
				bitmap = getBitmapFormDB(IPConstants.getKeySafely(key), scale);
			} else {
				bitmap = getBitmapFormDB(IPConstants.getKeySafely(key), 0.0f);
			}

			if (bitmap != null) {
				CacheManager.addBitmapToMemoryCache(key, bitmap);
			}
		}

        return new BitmapDrawable(mContext.getApplicationContext().getResources(), bitmap);
	}

	@Override
	public int getItemViewType(int position) {
		 // Even positions give type 0 and odd positions type 1, which selects the background
		 // drawable in getView.
		 return position % 2 == 0 ? 0 : 1;
	}

}
