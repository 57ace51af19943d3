/*
 * Shows a swipeable tutorial. onCreate builds one TutorialFragment per page in the
 * "controller_args" JSON extra, places the pages in a ViewPager through TutorialFragmentAdapter,
 * and styles a CirclePageIndicator from IPConstants.app_settings. prepareTutorialFragments also
 * sets showPager, so it must run before the indicator's visibility is decided. The close button
 * finishes the activity. It is made visible when the "show_close" boolean extra is true, or when
 * the "controller_for_permissions" value carries controller_args with show_close "1".
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class TutorialActivity extends FragmentActivity {

      public static final String JSON_CONF_NAME = "JSON_CONF_NAME";
      private HackyViewPager viewPager;
      private CirclePageIndicator indicator;
      private ImageButton close;

      /**
       * Defaults to true and changes only in prepareTutorialFragments; when false, the indicator
       * is hidden.
       */
      private Boolean showPager = true;

      /**
       * Receives every page event that the pager listener below forwards.
       */
      private ViewPager.SimpleOnPageChangeListener indicatorListener;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            setContentView(R.layout.tutorial_activity_layout);

            // Defaults for when the settings are absent or not numeric; the radius is in dp and is
            // scaled by density below, while the stroke width is passed on unscaled.
            float indicator_stroke_width = 1;
            float indicator_circle_radius = 4;

            int tutorial_bars_bg = ColorParser.parseColor(IPConstants.getKeySafely("tutorial_pager_view_bg_color"));
            this.close = (ImageButton)findViewById(R.id.close);
            this.viewPager = (HackyViewPager) findViewById(R.id.pager);
            this.indicator = (CirclePageIndicator) findViewById(R.id.indicator);

            this.indicator.setBackgroundColor(tutorial_bars_bg);

            // A setting that is present but not a valid float is reported and leaves the default
            // in place.
            if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                  String strokewidth = IPConstants.getKeySafely("indicator_stroke_width");
                  if (StringUtils.isNotEmpty(strokewidth)) {
                        try {
                              indicator_stroke_width = Float.valueOf(strokewidth);
                        } catch (NumberFormatException e) {
                              e.printStackTrace();
                        }
                  }
            }
            this.indicator.setStrokeWidth(indicator_stroke_width);
            this.indicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
            this.indicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_page_color")));
            this.indicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_fill_color")));
            this.indicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_stroke_color")));

            if(IPConstants.app_settings.containsKey("indicator_circle_radius")){
                  String radius = IPConstants.getKeySafely("indicator_circle_radius");
                  if (StringUtils.isNotEmpty(radius)) {
                        try {
                              indicator_circle_radius = Float.valueOf(radius);
                        }catch (NumberFormatException e){
                              e.printStackTrace();
                        }
                  }
            }
            // For example, the default radius 4 at density 3.0 becomes 12 px.
            this.indicator.setRadius(indicator_circle_radius * this.getResources().getDisplayMetrics().density);
            indicatorListener = new ViewPager.SimpleOnPageChangeListener();

            ImageManager imgManager = new ImageManager(this);
            Bitmap close_button = imgManager.getImageF("app_std_tutorial_close_button_image_workout");
            close.setImageBitmap(close_button);
            close.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        TutorialActivity.this.finish();
                  }
            });

            // Building the pages here also reads "show_pager", which the visibility check below
            // depends on.
            ArrayList<Fragment> pages = prepareTutorialFragments();

            TutorialFragmentAdapter tutorialFragmentAdapter = new TutorialFragmentAdapter(getSupportFragmentManager(), pages);
            viewPager.setAdapter(tutorialFragmentAdapter);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                  @Override
                  public void onPageSelected(int position) {
                        indicatorListener.onPageSelected(position);
                  }

                  @Override
                  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        indicatorListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                  }

                  @Override
                  public void onPageScrollStateChanged(int state) {
                        indicatorListener.onPageScrollStateChanged(state);
                  }
            });

            indicator.setViewPager(viewPager);
            if(!showPager){
                  indicator.setVisibility(View.GONE);
            }

            Intent mIntent = getIntent();
            // The layout decides the initial visibility of the close button; this code only ever
            // makes it visible.
            Boolean show_close = mIntent.getBooleanExtra("show_close",false);
            if(show_close){
                  close.setVisibility(View.VISIBLE);
            }

            Object o_permissions = Utils.getBundleValue(this.getIntent(), "controller_for_permissions");
            String controller_permission = (o_permissions != null) ? o_permissions.toString() : null;


            try {
                  // The value is expected to be a JSON string whose "controller_args" is itself a
                  // JSON string. optString returns "" for a missing key, which fails to parse and
                  // ends in the catch, leaving the button as it was.
                  JSONObject conf = (controller_permission != null) ? new JSONObject(controller_permission) : new JSONObject();
                  String controller_args = conf.optString("controller_args");
                  JSONObject controller_obj = (controller_args != null) ? new JSONObject(controller_args) : new JSONObject();
                  String show_close_b = controller_obj.optString("show_close");
                  if(show_close_b != null && show_close_b.equalsIgnoreCase("1")){
                        close.setVisibility(View.VISIBLE);
                  }
            }
            catch (Exception e){
                  e.printStackTrace();
            }

            super.onCreate(savedInstanceState);
      }



      /**
       * The "controller_args" extra is parsed into a map in which the code expects pages as a list
       * of LinkedTreeMap and numbers as Double. Each page supplies text, subtitle, image and type
       * to one fragment, in list order. If the extras are missing, the exception is ignored and an
       * empty string is parsed.
       */
      private ArrayList<Fragment> prepareTutorialFragments(){

            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            String jsonConf = "";
            Bundle extras = null;
            try{
                extras = getIntent().getExtras();
                jsonConf = extras.getString("controller_args");
            }
            catch (Exception e)
            {

            }


            HashMap<String,Object> tutorialConf = (HashMap<String,Object>) JSONParser.getInstance().parse(jsonConf, HashMap.class);

            Object ptutorial_pages = tutorialConf.get("tutorial_pages");

            // A missing or non-list "tutorial_pages" value yields no pages.
            if (ptutorial_pages instanceof ArrayList) {
                  ArrayList<LinkedTreeMap<String, Object>> tutorial_pages = (ArrayList<LinkedTreeMap<String, Object>>) ptutorial_pages;

                  if (tutorial_pages != null && tutorial_pages.size() > 0) {
                        for (LinkedTreeMap<String, Object> page : tutorial_pages) {
                              String text = Utils.parseObjectToString(page.get("text"));
                              String subtitle = Utils.parseObjectToString(page.get("subtitle"));
                              String image = Utils.parseObjectToString(page.get("image"));
                              String page_type = Utils.parseObjectToString(page.get("type"));

                              TutorialFragment fragment = new TutorialFragment();
                              fragment.setTutorial_type(page_type);
                              fragment.setText_s(text);
                              fragment.setSubtitle_s(subtitle);
                              fragment.setImage_s(image);
                              fragments.add(fragment);


                        }
                  }
            }
            Object show_pager = tutorialConf.get("show_pager");
            // A value of 0 hides the indicator and any other number shows it; a missing or
            // non-numeric value keeps the default.
            if(show_pager instanceof Double){
                  showPager = (Double)show_pager == 0 ? false : true;
            }
            return fragments;
      }


      /**
       * Serves the prebuilt fragment instances from the list it is given, by position, instead of
       * creating new ones.
       */
      public class TutorialFragmentAdapter extends FragmentStatePagerAdapter{

            private ArrayList<Fragment> tutorials = new ArrayList<Fragment>();

            public TutorialFragmentAdapter(FragmentManager fma, ArrayList<Fragment> pagers){
                  super(fma);
                  this.tutorials = pagers;
            }

            @Override
            public Fragment getItem(int i) {
                  return this.tutorials.get(i);
            }

            @Override
            public int getCount() {
                  // A null list counts as zero pages, so the pager never asks getItem for a
                  // position.
                  return this.tutorials == null ? 0 : this.tutorials.size();
            }

            public ArrayList<Fragment> getTutorials() {
                  return this.tutorials;
            }

            /**
             * Replaces the list reference; the pager picks up the change only after
             * notifyDataSetChanged is called on this adapter.
             */
            public void setTutorials(ArrayList<Fragment> tutorial) {
                  this.tutorials = tutorial;
            }


      }
}
