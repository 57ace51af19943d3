/*
 * Renders each voucher row of a list from a map of strings. getView reuses or inflates a row, then
 * setCustomView applies the colors and backgrounds for the row's view type and calls bindView,
 * which fills in the title, formatted value, status date line, distance badge and picture. newView
 * inflates the layout once, caches its child views in a ViewHolder stored as the view tag, and
 * sizes the picture and disclosure icon. Every later call reads that holder back from the tag, so
 * a view must come from newView before it is styled or bound. Fonts, sizes, colors and margins
 * come from the shared IPConstants.app_settings map, which is read again on each call.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VouchersArrayAdapter extends CustomArrayAdapter {

	        //================================================
	        // Constructors
	        //================================================

	        public VouchersArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean hasNet, boolean wantGPS, GPSTracker gpsTracker) {
	                // The row layout, data set and network and GPS flags go to the base class, and
	                // this class reads them later through mRowLayout, mDataSet, hasNet, wantGPS
	                // and gpsTracker.
	                super(context, rowLayout, dataSet,hasNet, wantGPS,gpsTracker,"");
	        }

	        //================================================
	        // Custom methods
	        //================================================

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                // position must lie within mDataSet, which the list passes as a row index.
	                ConcurrentHashMap<String, String> obj = mDataSet.get(position);
	                View view;
	                // Check if an existing view is being reused, otherwise inflate the view
	                if (convertView == null) {
	                        // newView also stores the ViewHolder tag that setCustomView and
	                        // bindView cast back.
	                        view = newView(parent);
	                } else {
	                        // A recycled view keeps the fonts, sizes and margins it got when it
	                        // was inflated. The styling and binding below overwrite only the
	                        // per-row state.
	                        view = convertView;
	                }
	                // Calculate view type
	                int viewType = getItemViewType(position);
	                // Apply the styling for this view type and bind the data
	                setCustomView(view, viewType, obj);
	                return view;
	        }

	        /**
	         * Nothing needs preparing here.
	         */
	        @Override
	        public void init() {
	        }

	        /**
	         * The position argument is the view type from getView. title_colors, subtitle_colors
	         * and colorDrawables must each have an entry for every view type, as must
	         * rowBackgrounds and disclosureIcons whenever they are non-empty. These colors replace
	         * the title and subtitle colors newView set from the settings.
	         */
	        @Override
	        public void setCustomView(View view, int position,  Map<String, String> obj) {
	                ViewHolder viewHolder = (ViewHolder)view.getTag();
	                viewHolder.title.setTextColor(title_colors[position]);
	                viewHolder.subtitle.setTextColor(subtitle_colors[position]);
	                viewHolder.subtitleExtra.setTextColor(subtitle_colors[position]);
	                // A shared distanceBg takes priority. Otherwise a rounded, one-pixel-bordered
	                // shape is built on each call, but only when all three distance settings
	                // exist. If any one is missing, the badge keeps whatever background it already
	                // had.
	                if (distanceBg!=null){
	                	viewHolder.distance.setBackgroundDrawable(distanceBg);
	                }else{
	                	if(IPConstants.app_settings.containsKey("app_std_distance_border_radius") &&
		                     		IPConstants.app_settings.containsKey("app_std_distance_bg_color") && 
		                     		IPConstants.app_settings.containsKey("app_std_distance_border_color")){
	                	// Float.parseFloat throws NumberFormatException for a radius that is not a
	                	// number, and nothing here catches it.
	                	float radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
	                 	GradientDrawable shapedDrawable = 
                 			CustomGradientDrawable
                         	.getShapedDrawable(radius, 
                        		ColorParser.parseColor(IPConstants.getKeySafely( "app_std_distance_bg_color")), 
                        		ColorParser.parseColor(IPConstants.getKeySafely( "app_std_distance_border_color")), 1,null);
	                    viewHolder.distance.setBackgroundDrawable(shapedDrawable);
	                	}
	                }
	                // When rowBackgrounds has entries, the image for this view type is used, and a
	                // null entry falls back to the color. An empty list always uses the color.
	                int len_rows = rowBackgrounds.size();
	                boolean isDefault = false;
	                if (len_rows > 0){
	                        BitmapDrawable rowImage = rowBackgrounds.get(position);
	                        if (rowImage!=null){
	                                viewHolder.rowBg.setImageDrawable(rowImage);
	                        }else{
	                                isDefault = true;
	                        }
	                }
	                if (len_rows == 0 || isDefault){
	                        // The ColorDrawable comes from a field array, so all rows of one view
	                        // type share it, and setAlpha changes it for every one of them.
	                        ColorDrawable color = colorDrawables[position];
	                        color.setAlpha(alpha);
	                        viewHolder.rowContainer.setBackgroundDrawable(color);
	                }
	                // The icon is replaced only when per-type icons exist. Otherwise the layout's
	                // own icon stays.
	                if (disclosureIcons.size() > 0) {
	                	viewHolder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
	                }
	                // Binding runs after styling, so row text and visibility are set last.
	                bindView(view, obj);
	        };

	        /**
	         * Holds the child views found once in newView, so binding does not search the tree
	         * again for each row.
	         */
	        private static class ViewHolder {
	                CircularImageView smallpic;
	                TextView title;
	                TextView subtitle;
	                TextView subtitleExtra;
	                ImageView disclosureIcon;
	                ImageView rowBg;
	                FrameLayout rowContainer;
	                TextView distance;
	        }

	        @Override
	        public View newView(ViewGroup parent) {
	                // The parent is passed so its layout params apply, but attachToRoot is false
	                // because the list attaches the row itself.
	                View view = mInflater.inflate(mRowLayout, parent, false);
	                ViewHolder viewHolder = new ViewHolder();
	                viewHolder.smallpic = (CircularImageView) view.findViewById(R.id.smallpic);
	                viewHolder.title = (TextView) view.findViewById(R.id.name);
	                viewHolder.subtitle = (TextView) view.findViewById(R.id.subtitle);
	                viewHolder.subtitleExtra = (TextView) view.findViewById(R.id.subtitleExtra);
	                viewHolder.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
	                viewHolder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
	                viewHolder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
	                viewHolder.distance = (TextView) view.findViewById(R.id.distance);
	                // The title font and size change only when their keys exist.
	                if(IPConstants.app_settings.containsKey("app_std_title_table_font_android"))
	                {
	                   Typeface type = FontManager.getInstance(mContext).getFont(
	                      IPConstants.getKeySafely("app_std_title_table_font_android"));
	                   viewHolder.title.setTypeface(type);
	                }
	                if(IPConstants.app_settings.containsKey("app_std_title_table_size"))
	                   viewHolder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));

	                // The color is set on every inflate, but setCustomView replaces it with the
	                // view-type color on each getView.
	                viewHolder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
	                if(IPConstants.app_settings
	                      .containsKey("app_std_subtitle_table_font_android"))
	                {
	                   Typeface type = FontManager.getInstance(mContext).getFont(
	                         IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
	                   viewHolder.subtitle.setTypeface(type);
	                }
	                if(IPConstants.app_settings
	                      .containsKey("app_std_subtitle_table_size"))
	                   viewHolder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
	                // As with the title, setCustomView overwrites this subtitle color on every
	                // bind.
	                viewHolder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
	                
	                // scrollbar_width becomes the disclosure icon's right margin and left_margin
	                // the picture's left margin, both in raw pixels that are not scaled by
	                // density. For example, a right-margin setting of 10 gives 30 when full width
	                // is "NO" and 15 otherwise.
	                int scrollbar_width = 0;
	                int left_margin =0;
	               //si la imagen tiene este ancho completo se ajustan las medidas del disclousure
	                if (IPConstants.app_settings.containsKey("app_std_table_full_width") &&
	                		IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")){ //No es full width acercamos el disclousure
	                	if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")){
	                		int rigth_margin = Integer.valueOf(IPConstants.getKeySafely(  "app_std_table_row_right_margin_android"));
	                		scrollbar_width = rigth_margin + 20;
	                	}
	                	if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")){
	                		int left_margin_padding = Integer.valueOf(IPConstants.getKeySafely(  "app_std_table_row_left_margin_android"));
	                		left_margin = left_margin_padding + 22;
	                	}
	                }else{ //si la imagen tiene este ancho incompleto se ajustan las medidas de la imagen para acercarlas si es que los margenes lo tienen
	                	if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")){
	                		int rigth_margin = Integer.valueOf(IPConstants.getKeySafely(  "app_std_table_row_right_margin_android"));
	                		scrollbar_width = rigth_margin + 5;
	                	}
	                	if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")){
	                		int left_margin_padding = Integer.valueOf(IPConstants.getKeySafely(  "app_std_table_row_left_margin_android"));
	                		left_margin = left_margin_padding + 5;
	                	}
	                }
	             
	                /* set layout parameters*/
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams
							(Math.round(Integer.parseInt(IPConstants.getKeySafely( "app_std_table_row_image_width")) * mDensity)
							,Math.round(Integer.parseInt(IPConstants.getKeySafely( "app_std_table_row_image_height")) * mDensity));
					//setea un margen en la imagen para que no quede tan pegada al borde de la pantalla
					relativeParams.setMargins(left_margin,5,5,5);
					// The picture's size is the width and height settings times mDensity, rounded:
					// 60 at density 2.0 gives 120 pixels. Its margins are left_margin on the left
					// and 5 pixels on the other sides. Both size settings must exist and be
					// integers, or Integer.parseInt throws.
					viewHolder.smallpic.setLayoutParams(relativeParams);

	                /* set layout parameters */
	                android.widget.RelativeLayout.LayoutParams params = 
	                		(android.widget.RelativeLayout.LayoutParams) viewHolder.disclosureIcon.getLayoutParams();
	                
	                // The icon keeps its XML rules and changes only its margins: 10 pixels on the
	                // left and scrollbar_width on the right.
	                params.setMargins(10, 0, scrollbar_width, 0);
	                viewHolder.disclosureIcon.setLayoutParams(params);
	                // The tag is set last, once every holder field has been assigned.
	                view.setTag(viewHolder);
	                return view;
	        }

	        @Override
	        public void bindView(View view, Map<String, String> obj) {
	                ViewHolder viewHolder = (ViewHolder)view.getTag();
	                // Uppercasing applies only when the setting equals "YES", ignoring case. It
	                // uses the default locale, and a missing "title" entry would make toUpperCase
	                // throw.
	                if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
	                      IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
	                   viewHolder.title.setText(obj.get("title").toUpperCase());
	                else {
	                   viewHolder.title.setText(obj.get("title"));
	                }
	                String value = obj.get("value");
	                String currency = obj.get("currency");
	                // An empty value hides the subtitle. A non-empty value shows it, but the text
	                // changes only when the formatter returns a map holding
	                // "symboled_currency_end"; otherwise the subtitle keeps the text it had
	                // before.
	                if (Utils.isNotEmpty(value)){
	                	viewHolder.subtitle.setVisibility(View.VISIBLE);
	                	HashMap<String,String> currencyMap = Utils.getFormattedCurrencyByCode(mContext, currency, value);
	                	if (currencyMap!= null && currencyMap.size()>0){
	                		if (currencyMap.containsKey("symboled_currency_end")){
	                			String priceStr = currencyMap.get("symboled_currency_end");
	                			viewHolder.subtitle.setText(priceStr);
	                		}
	                	} 
	                }else{
	                	viewHolder.subtitle.setVisibility(View.GONE);
	                }
	                String priceStr = "";
	                try{
	                	// Integer.valueOf throws for a missing or non-numeric status, and the
	                	// catch below then hides the date line. Statuses 0 and 3 show the
	                	// expiration date as valid-until, 1 shows the redemption date and 2 shows
	                	// the expiration date as expired. Any other number leaves priceStr empty,
	                	// so the line is hidden.
	                	int status =  Integer.valueOf(obj.get("status"));
	                	switch(status){
	                		case 0: //nuevo
	                			priceStr = mContext.getString(R.string.voucher_valid_until,TimeDateUtils.formatFullDateWithLocale(obj.get("expiration_date"),mContext));
	                			break;
	                		case 1: //reedimido
	                			priceStr = mContext.getString(R.string.voucher_redempt_at,TimeDateUtils.formatFullDateWithLocale(obj.get("redemption_date"),mContext));
	                			break;
	                		case 2: //vencido
	                			priceStr = mContext.getString(R.string.voucher_expried_at,TimeDateUtils.formatFullDateWithLocale(obj.get("expiration_date"),mContext));
	                			break;
	                		case 3: //regalado
	                			priceStr = mContext.getString(R.string.voucher_valid_until,TimeDateUtils.formatFullDateWithLocale(obj.get("expiration_date"),mContext));
	                			break;
	                	}
						boolean isString = Utils.isNotEmpty(priceStr);
	                	if (isString){
	                		viewHolder.subtitleExtra.setVisibility(View.VISIBLE);
	                		viewHolder.subtitleExtra.setText(priceStr);
	                	}else{
	                		viewHolder.subtitleExtra.setVisibility(View.GONE);
	                	}
	                }catch(Exception e){
	                	e.printStackTrace();
	                	viewHolder.subtitleExtra.setVisibility(View.GONE);
	                }
	                // The badge is used only when the network is up, GPS is wanted, a tracker
	                // exists with a fix other than 0,0, and the distance is present and not "0",
	                // "0.0" or "0.00". A value such as "0.000" still passes.
	                boolean isGpsEnable = true;
	                if (!hasNet || !wantGPS ||gpsTracker == null ||
	                              (gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0) ||
	                              !obj.containsKey("distance") ||
	                              Utils.isEmpty(obj.get("distance")) || obj.get("distance").equals("0") || obj.get("distance").equals("0.00") || obj.get("distance").equals("0.0"))
	                        isGpsEnable = false;
	                
	                if(isGpsEnable) {
	                   String distance = obj.get("distance");
	                   if (Utils.isNotEmpty(distance)){
	        			
		                   setPairVisibility(viewHolder,"distance");
		                   viewHolder.distance.setText(distance + " Km");
		                   // A distance with a comma is shown as given. Otherwise it is passed to
		                   // NumberUtils.round with a scale argument of 2 and shown again with "
		                   // Km".
		                   if(distance.contains(",")) {} 
		                   else {
		                         // A non-numeric distance makes the BigDecimal constructor throw
		                         // NumberFormatException. It is caught, and the badge stays
		                         // visible with the unformatted distance.
		                         try {
		                         distance = NumberUtils.round(new BigDecimal(distance), 2, true).toString();
		                         viewHolder.distance.setText(distance + " Km");
		                   } catch (NumberFormatException ex) {
		                         ex.printStackTrace();
		                   }
		               }
	                   }
	            } 
	            // Every row without the badge shows the disclosure icon instead. This resets a
	            // recycled row that used to show a distance.
	            if(!isGpsEnable) {
	                   setPairVisibility(viewHolder,"disclosure");
	            }
	            // The badge color and size are applied again on each bind while it is visible. The
	            // size goes to setTextSize(float), which takes scaled pixels.
	            if(viewHolder.distance.getVisibility() == View.VISIBLE){
	                   if(IPConstants.app_settings.containsKey("app_std_distance_color")) viewHolder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
	                   if(IPConstants.app_settings.containsKey("app_std_distance_size")) viewHolder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")).floatValue());
	              
	                   android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
	                                 RelativeLayout.LayoutParams.WRAP_CONTENT,
	                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
	                   // The badge goes
	                   // under the title at the right edge only when the right-margin setting
	                   // exists.
	                   if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")){
	                         // The margin setting is parsed with Integer.valueOf and used as raw
	                         // pixels.
	                         params.setMargins(0,0,Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")),0);
	                         params.addRule(RelativeLayout.BELOW, R.id.name);
	                         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	                         viewHolder.distance.setPadding(5, 5, 5, 5);
	                         viewHolder.distance.setLayoutParams(params);
	                   }
	            }
				/* set layout parameters */
				android.widget.RelativeLayout.LayoutParams params =
						(android.widget.RelativeLayout.LayoutParams) viewHolder.subtitle.getLayoutParams();

				// addRule replaces an earlier anchor
				// for the same verb, so a recycled row can switch the subtitle's end between the
				// badge and the icon.
				params.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
				params.addRule(RelativeLayout.BELOW, R.id.name);
				// setPairVisibility above leaves exactly one of the badge and the icon visible, so
				// the subtitle always ends at whichever of them is showing.
				if(viewHolder.distance.getVisibility() == View.VISIBLE){
					params.addRule(RelativeLayout.LEFT_OF, R.id.distance);
				}else{
					if (viewHolder.disclosureIcon.getVisibility() == View.VISIBLE){
						params.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
					}
				}
				viewHolder.subtitle.setLayoutParams(params);
	           
	                //Loads image from url
	                String imgUrl = obj.get("image");
	              
	                // The URL is base_cdn, then userid, "/", a size such as "120x120c" (60 by 60
	                // at density 2.0), "/" and the image name. The border color setting is parsed
	                // without checking that the key exists.
	                if (imgUrl != null && imgUrl.length() > 0){
	                        String sizeParam =  String.valueOf( 
	                        		Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) 
	                        				* mDensity)) + "x" + 
	                        				String.valueOf( Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity) )+"c";;
	                        String url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" +sizeParam + "/" + imgUrl;
	                        viewHolder.smallpic.setBorderColor(
	                        		ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_list_image_border_color")));
	                        viewHolder.smallpic.setBorderWidth(3);
	                        viewHolder.smallpic.loadImage(url);
	                 }else{
	                     // A color of 0 is fully transparent. A recycled row drops the picture and
	                     // border of the voucher it showed, and any download still on its way.
	                     viewHolder.smallpic.setBackgroundColor(0);
	                     // Loading null is meant to drop the picture a recycled row was still
	                     // loading.
	                     viewHolder.smallpic.loadImage(null);
	                     viewHolder.smallpic.setImageDrawable(null);
	                     viewHolder.smallpic.setBorderWidth(0);
	                 }
	                 
	        }

	        /**
	         * "disclosure" shows the icon and hides the badge, and "distance" does the reverse,
	         * both compared ignoring case. A name that Utils.isNotEmpty rejects falls back to
	         * "disclosure", and any other name changes nothing.
	         */
	        private void setPairVisibility(ViewHolder viewHolder, String name) {
	                if(Utils.isNotEmpty(name)){
	                        if(name.equalsIgnoreCase("disclosure")) {
	                                viewHolder.disclosureIcon.setVisibility(View.VISIBLE);
	                                viewHolder.distance.setVisibility(View.GONE);
	                        }
	                        else if(name.equalsIgnoreCase("distance")) {
	                                viewHolder.disclosureIcon.setVisibility(View.GONE);
	                                viewHolder.distance.setVisibility(View.VISIBLE);
	                        }
	                }else{
	                        setPairVisibility(viewHolder,"disclosure");
	                }
	        };

	        /**
	         * This adapter always returns null here, because newView and the ViewHolder handle
	         * layout lookup.
	         */
	        @Override
	        public Object resolveLayoutItems(Object holder, View view) {
	          return null;
	        }

}
