/*
 * Builds a WebView page for the current VPAID or MRAID-tagged ad and bridges the page's script
 * events back into the model. The constructor registers two listeners on the model. The first lets
 * the model start, skip or stop the ad: initVpaid loads either inline markup or a URL, together
 * with a script header and two bundled script files. The second receives page callbacks: it fires
 * tracker events, caches values the page reports, and drives the content player and the view. Most
 * work that touches the view is posted to the view's thread, and endAd tears the view down before
 * resetting the current ad.
 */
package com.peltevel.android.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OISdownload;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISvpaidAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds playback state reported by the ad page; the view is null until the model first calls
 * onInitVpaid, so skip, stop and the page callbacks need initVpaid to have run.
 */
public class OISvpaidController {

  /**
   * Set by initVpaid and then reused by every script call and every posted runnable.
   */
  private OISvpaidAdView view;
  private OISmodel model;

  /**
   * Cached copies of values the page reports through the update* callbacks; of these,
   * adSkippableState gates skipVpaid, while adDuration pairs with the remaining time to compute
   * progress.
   */
  private boolean adLinear = false;
  private boolean adExpanded = false;
  private boolean adSkippableState = false;
  
  private int adRemainingTime = 0;
  private int adDuration = 0;
  private int adWidth;
  private int adHeight;
  /**
   * Written into the page as the global desiredBitrate and never changed here.
   */
  private int desiredBitrate = 300;
  /**
   * Written into the page as the global isPhone.
   */
  private boolean isPhone = false;

  /**
   * This constructor registers for notification of an VPAID ad.
   * @param theModel the model providing the ads and listeners
   */
  public OISvpaidController(OISmodel theModel) {
    model = theModel;
    // Both listeners are registered before any device check, so the model can call back even if
    // the phone-type lookup fails.
    setVpaidListener();
    setVpaidInterfaceListener();
    // try to discriminate if the device is a phone or a tablet
    try {
      // A device reporting any radio type other than PHONE_TYPE_NONE counts as a phone; if the
      // service is missing or the call throws, the flag stays false.
      TelephonyManager tb = (TelephonyManager) OISmodel.getContext().getSystemService(Context.TELEPHONY_SERVICE);
      if (tb.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        isPhone = true;
      }
    } catch (Exception ex) {
      isPhone = false;
    }
  }

  private void setVpaidListener() {
    model.setVpaidListener(new OISmodel.VpaidListener() {

      /**
       * Load the current ad into the given view
       */
      @Override
      public void onInitVpaid(OISvpaidAdView theView) {
        initVpaid(theView);
      }

      /**
       * If ad is skippable, tell ad to skip.
       */
      @Override
      public void onSkipVpaid() {
        skipVpaid();
      }

      /**
       * Stop VPAID
       */
      @Override
      public void onStopVpaid() {
        stopVpaid();
      }
    });
  }

  private void initVpaid(OISvpaidAdView theView) {
    view = theView;
    // Exposes a new OISvpaidInterface bound to the model to page scripts under the global name
    // OISvpaidInterface.
    view.addJavascriptInterface(new OISvpaidInterface(model), "OISvpaidInterface");
    // The JavaScript branch builds a full HTML page around the creative, while the other branch
    // treats the resource as a page of its own or as a URL.
    if (model.getCurrentAd().getCreativeType().equals("application/x-javascript")) {
      boolean isURL = false;
      String markup = model.getCurrentAd().getResource();

      try {
        // Any string that java.net.URI accepts counts as a URL; inline code containing spaces or
        // other characters illegal in a URI throws and is treated as inline script.
        new URI(markup).toString();
        isURL = true;
      } catch (Exception ex) { // try to understand if resource is URL or inline js code
        isURL = false;
      }

      // add mraid equivalents to vpaid if tagged as mraid
      String mraidWrapperJS = "";
      if(model.getCurrentAd().getAdType().equals("mraid")) {
        mraidWrapperJS = mraidWrapperJS();
      }
      
      // The globals are declared before the bundled scripts so the wrapper and interface code can
      // read display size, view mode, isPhone and bitrate when they run.
      String jsHead = "<script type='text/javascript' language='javascript'>\n"
          + "var displayWidth = "   + String.valueOf(model.getAdViewWidth())    + ";\n"
          + "var displayHeight = "  + String.valueOf(model.getAdViewHeight())   + ";\n"
          + "var viewMode = \""     + (model.getAdFullscreen() ? "fullscreen" : "normal") + "\";\n"
          + "var isPhone = "        + String.valueOf(isPhone) + ";\n"
          + "var desiredBitrate = " + String.valueOf(desiredBitrate) + ";\n"
          + "var SCvpaidInstance; // must be global\n\n"
          + mraidWrapperJS + "\n"
          + vpaidInterfaceJS() + "\n"
          + "</script>\n";
      // Closes the head and starts a body whose onLoad calls SCvpaid(), so that function runs only
      // after all head scripts have loaded.
      String adHTML = "</head><body  style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>";

      if (isURL) {
        // For a URL, the external script tag comes before the header, so the creative's code is
        // loaded first and the globals are defined afterwards in the same head.
        adHTML = "<html><head><script type='text/javascript' src='" + markup + "'></script>" + jsHead + adHTML;
      } else {
        // Inline code without a "<script" tag is wrapped in one; markup that already has script
        // tags is inserted unchanged after the header.
        adHTML = "<html><head>" + jsHead + "\n" + (markup.indexOf("<script") < 0 ? "<script type='text/javascript'>" + markup + "</script>" : markup) + adHTML;
      }

      // The ad's HTTP base is used as the base URL, so relative paths inside the creative resolve
      // against it.
      view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), adHTML, "text/html", "UTF-8", null);

    } else {

      String markup = model.getCurrentAd().getResource();

      // add mraid equivalents to vpaid if tagged as mraid
      String mraidWrapperJS = "";
      if(model.getCurrentAd().getAdType().equals("mraid")) {
        mraidWrapperJS = mraidWrapperJS();
      }
      
      // The same header as above but without script tags, because it is either run as a
      // javascript: URL or wrapped later.
      String jsHead = "var displayWidth = "  + String.valueOf(model.getAdViewWidth()) + ";\n"
          + "var displayHeight = "  + String.valueOf(model.getAdViewHeight())   + ";\n"
          + "var viewMode = \""     + (model.getAdFullscreen() ? "fullscreen" : "normal") + "\";\n"
          + "var isPhone = "        + String.valueOf(isPhone) + ";\n"
          + "var desiredBitrate = " + String.valueOf(desiredBitrate) + ";\n"
          + "var SCvpaidInstance; // must be global\n\n"
          + mraidWrapperJS + "\n"
          + vpaidInterfaceJS();
      boolean isURL = false;
      try {
        new URI(markup).toString();
        isURL = true;
      } catch (Exception ex) { // try to understand if resource is URL or inline js code
        isURL = false;
      }
      if (isURL) {
        // The page is loaded first, then the header is injected and SCmraid() is called through
        // javascript: URLs in that order, so SCmraid can see the globals.
        view.loadUrl(markup);
        view.loadUrl("javascript:" + jsHead);
        view.loadUrl("javascript:SCmraid();");
      } else {
        jsHead = "<script type='text/javascript' language='javascript'>\n" + jsHead + "\n</script>\n";
        // The header goes just before "</head>" and the SCmraid() call just before "</body>"; when
        // the markup lacks either tag, replace leaves it unchanged and that part is not added.
        markup = markup.replace("</head>", jsHead + "</head>");
        markup = markup.replace("</body>", "<script>SCmraid();</script></body>");
        view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), markup, "text/html", "UTF-8", null);
      }
    }
  }

  private void skipVpaid() {
    // Only a page that last reported itself skippable is asked to skip; otherwise the request is
    // dropped silently.
    if (adSkippableState) {
      view.loadUrl("javascript:SCvpaidInstance.skipAd();");
    }
  }

  private void stopVpaid() {
    view.loadUrl("javascript:SCvpaidInstance.stopAd();");
  }

  /**
   * Reads OISvpaidInterface.js from the classpath, next to the OISvpaidInterface class, line by
   * line, adding "\n" after each line; any failure, including a missing resource, prints the trace
   * and yields an empty string.
   */
  private String vpaidInterfaceJS() {
    BufferedReader r = null;
    try {
      StringBuffer s = new StringBuffer();
      InputStream in = OISvpaidInterface.class.getResourceAsStream("OISvpaidInterface.js");
      r = new BufferedReader(new InputStreamReader(in));
      String line = r.readLine();
      while (line != null) {
        s.append(line + "\n");
        line = r.readLine();
      }
      return s.toString();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (r != null) {
        try { r.close(); } catch (Exception ex) { }
      }
    }
    return "";
  }

  /**
   * Same loading scheme as vpaidInterfaceJS, for OISmraidWrapper.js; it is only called when the ad
   * type is "mraid".
   */
  private String mraidWrapperJS() {
    BufferedReader r = null;
    try {
      StringBuffer s = new StringBuffer();
      InputStream in = OISvpaidInterface.class.getResourceAsStream("OISmraidWrapper.js");
      r = new BufferedReader(new InputStreamReader(in));
      String line = r.readLine();
      while (line != null) {
        s.append(line + "\n");
        line = r.readLine();
      }
      return s.toString();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (r != null) {
        try { r.close(); } catch (Exception ex) { }
      }
    }
    return "";
  }


  private void setVpaidInterfaceListener() {
    model.setVpaidInterfaceListener(new OISmodel.VpaidInterfaceListener() {

      @Override
      public void onStartAd() {
        model.getCurrentAd().callTracker("createView");
      }

      @Override
      public void onStopAd() {
        endAd();
      }

      @Override
      public void onSkipAd() {
        model.getCurrentAd().callTracker("skip");
        endAd();
      }

      @Override
      public void onAdLoaded() {
        // Page callbacks are posted to the view's thread, so that the visibility change and script
        // calls run there rather than on the caller's thread.
        view.post(new Runnable() {

          @Override
          public void run() {
            // The view is shown, then the content-video and linear state are refreshed, and
            // startAd is called last, so the page starts with current state.
            view.setVisibility(View.VISIBLE);
            view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
            view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
            view.loadUrl("javascript:SCvpaidInstance.startAd();");
          }
        });
      }

      @Override
      public void onAdLinearChange() {
        view.post(new Runnable() {
          @Override
          public void run() {
            view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
            view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
          }
        });
      }

      @Override
      public void onAdSizeChange() {
        view.post(new Runnable() {
          @Override
          public void run() {
            view.loadUrl("javascript:SCvpaidInstance.updateAdHeight();");
            view.loadUrl("javascript:SCvpaidInstance.updateAdWidth();");
          }
        });
      }

      @Override
      public void onAdExpandedChange() {
        view.post(new Runnable() {
          @Override
          public void run() {
            view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
            view.loadUrl("javascript:SCvpaidInstance.updateAdExpanded();");
          }
        });
        // The expand tracker fires right away, while the script refresh runs later on the view's
        // thread.
        model.getCurrentAd().callTracker("expand");
      }

      @Override
      public void onAdSkippableStateChange() {
        view.post(new Runnable() {
          @Override
          public void run() {
            view.loadUrl("javascript:SCvpaidInstance.updateAdSkippableState();");
          }
        });
      }

      @Override
      public void onAdDurationChange() {
        view.post(new Runnable() {
          @Override
          public void run() {
            // Duration is requested before remaining time, so updateAdRemainingTime normally sees
            // a fresh adDuration.
            view.loadUrl("javascript:SCvpaidInstance.updateAdDuration();");
            view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
          }
        });
      }

      @Override
      public void onAdRemainingTimeChange() {
        view.post(new Runnable() {
          @Override
          public void run() {
            view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
          }
        });
      }

      @Override
      public void onAdVolumeChange() {
      }

      @Override
      public void onAdImpression() {
        model.getCurrentAd().callTracker("impression");
      }

      @Override
      public void onAdClickThru(final String url, String id, boolean playerHandles) {
        // The click is tracked on every click-through, but the URL is opened in an ACTION_VIEW
        // activity only when the page says the player handles it.
        model.getCurrentAd().callTracker("click");
        if (playerHandles) {
          view.post(new Runnable() {
            @Override
            public void run() {
              Intent viewIntent = new Intent(Intent.ACTION_VIEW);
              viewIntent.setData( Uri.parse(url) );
              OISmodel.getContext().startActivity(viewIntent);
            }
          });
        }
      }

      @Override
      public void onAdInteraction(String params) {
        // Only interaction strings containing "MRAID_" are acted on; any other params are ignored.
        if(params.indexOf("MRAID_") >= 0) {
          handleMraidInteraction(params);
        }
      }

      private void handleMraidInteraction(String params) {
      
          // The text before the first '?' is the action, and the rest is read as a query string by
          // name. For example, "MRAID_CALENDAR?summary=Talk&location=Hall" gives the action
          // MRAID_CALENDAR, summary "Talk" and location "Hall". The params must contain a '?',
          // otherwise substring throws.
          String action = params.substring(0,params.indexOf("?"));
          Uri request = Uri.parse("http://mraid.to/?" + params.substring(params.indexOf("?")+1));

          String url = request.getQueryParameter("url");
          String description = request.getQueryParameter("description");
          String location = request.getQueryParameter("location");
          String summary = request.getQueryParameter("summary");
          String start = request.getQueryParameter("start");
          String end = request.getQueryParameter("end");
          String status = request.getQueryParameter("status");
          String transientdate = null;
          String rfc822 = null;
        
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", locale );
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale );
        // Both dates default to the current time, so a parse failure leaves "now" in place.
        Date s = new Date();
        Date e = new Date();
        
        try {
              // drop the colon of the time zone offset so that 'Z' can parse it
              if(start != null) {
                // The last colon is the one in the zone offset, so "+02:00" becomes "+0200", a
                // form the Z pattern parses. Only the two characters after the colon are kept.
                int nth = start.lastIndexOf(":");
                transientdate = start.substring(0,nth) + start.substring(nth+1,nth+3);
                s = sdf.parse(transientdate);
              }
              if(end != null) {
                int nth = end.lastIndexOf(":");
                rfc822 = end.substring(0,nth) + end.substring(nth+1,nth+3);
                e = sdf2.parse(rfc822);
            }
          } catch(Exception pe) {
            OISlog.e(pe.getLocalizedMessage());
          } 
              
          if(action.equals("MRAID_STORE_PICTURE")) {
          
              // A horizontal progress dialog from 0 to 100 is passed to OISdownload, which is
              // started with the single url parameter.
              ProgressDialog progressDialog = new ProgressDialog(OISmodel.getContext());

              progressDialog.setIndeterminate(false);
              progressDialog.setMax(100);
              progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

              OISdownload downloadTask = new OISdownload(progressDialog);
              downloadTask.execute(new String[]{url});
            
          } else if (action.equals("MRAID_CALENDAR")) {
                
              // Opens an event editor with only the fields the request supplied; "tentative" maps
              // to eventStatus 0 and "confirmed" to 1, and any other status adds no status.
              Intent openCalendar = new Intent(Intent.ACTION_EDIT);
              openCalendar.setType("vnd.android.cursor.item/event");
              if(summary != null) openCalendar.putExtra("title", summary);
          	if(description != null) openCalendar.putExtra("description", description);
            if(location != null) openCalendar.putExtra("eventLocation", location);
            if(transientdate != null) openCalendar.putExtra("beginTime", s.getTime());
            if(rfc822 != null) openCalendar.putExtra("endTime", e.getTime());
            if(status != null && status.equals("tentative"))openCalendar.putExtra("eventStatus", 0);
            if(status != null && status.equals("confirmed")) openCalendar.putExtra("eventStatus", 1);
            
            OISmodel.getContext().startActivity(openCalendar);
  
          } else if (action.equals("MRAID_PLAY_VIDEO")) {
                
              Intent myIntent = new Intent(Intent.ACTION_VIEW);
              myIntent.setData( Uri.parse(url) );
              OISmodel.getContext().startActivity(myIntent);
              
          }
      
      }

      
      
      // video events
      @Override
      public void onAdVideoStart() {
        model.getCurrentAd().callTracker("start");
      }

      @Override
      public void onAdVideoFirstQuartile() {
        model.getCurrentAd().callTracker("firstQuartile");
      }

      @Override
      public void onAdVideoMidpoint() {
        model.getCurrentAd().callTracker("midpoint");
      }

      @Override
      public void onAdVideoThirdQuartile() {
        model.getCurrentAd().callTracker("thirdQuartile");
      }

      @Override
      public void onAdVideoComplete() {
        model.getCurrentAd().callTracker("complete");
      }

      // user interaction events, fired when specific buttons are clicked
      @Override
      public void onAdUserAcceptInvitation() {
        model.getCurrentAd().callTracker("acceptInvitation");
      }

      @Override
      public void onAdUserMinimize() {
        model.getCurrentAd().callTracker("collapse");
      }

      @Override
      public void onAdUserClose() {
        model.getCurrentAd().callTracker("close");
      }

      // monitor change from playing to paused video state
      @Override
      public void onAdPaused() {
        model.getCurrentAd().callTracker("pause");
      }

      @Override
      public void onAdPlaying() {
        model.getCurrentAd().callTracker("resume");
      }

      @Override
      public void onAdError(String message) {
        OISlog.e("VPAID onAdError " + message);
        model.getCurrentAd().callTracker("error");
        endAd();
      }

      @Override
      public void onAdLog(String message) {
        OISlog.d("VPAID onAdLog " + message);
      }

      @Override
      public void updateAdLinear(boolean linear) {
        // The update* callbacks only store values for later use, except updateAdExpanded and
        // updateAdRemainingTime, which also act on them.
        adLinear = linear;
      }

      @Override
      public void updateAdWidth(int width) {
        adWidth = width;
      }

      @Override
      public void updateAdHeight(int height) {
        adHeight = height;
      }

      @Override
      public void updateAdExpanded(boolean expanded) { // view is only resized for "mraid"
        
        adExpanded = expanded;
        
        // Only "mraid" ads resize. Expanding turns the background white and places the view with
        // placeTo(5000, 5000, 0, 0, true), while collapsing restores the model's ad view size with
        // a transparent background.
        if(model.getCurrentAd().getAdType().equals("mraid")) {
          if(adExpanded) {
            view.post(new Runnable() {
              @Override
              public void run() {
                if (model.getVpaidView() != null) {
                  model.getVpaidView().setBackgroundColor(Color.WHITE);
                  model.getVpaidView().placeTo(5000,5000,0,0,true);
                }
              }
            });
          } else {
            view.post(new Runnable() {
              @Override
              public void run() {
                if (model.getVpaidView() != null) {
                  model.getVpaidView().setBackgroundColor(Color.TRANSPARENT);
                  model.getVpaidView().placeTo(model.getAdViewWidth(),model.getAdViewHeight(),0,0,false);
                }
              }
            });
          }
        }
      
      }

      @Override
      public void updateAdSkippableState(boolean skippable) {
        adSkippableState = skippable;
      }

      @Override
      public void updateAdRemainingTime(final int remaining) {
        adRemainingTime = remaining;
        // Progress is sent as (duration, elapsed, 100). For example, a duration of 30 and 12
        // seconds remaining sends (30, 18, 100). Nothing is sent while either value is 0 or less,
        // so the first update is skipped until the duration is known.
        final int duration = adDuration;
        if(duration > 0 && remaining > 0 && model.getResponseListener() != null) {
          view.post(new Runnable() {
            @Override
              public void run() {
                  model.getResponseListener().updateProgress(duration, duration - remaining, 100);
              }
          });
        }
      }

      @Override
      public void updateAdDuration(int duration) {
        adDuration = duration;
      }

      @Override
      public void setContentVidPlay() {
        // Content playback is resumed or paused through the response listener only if one is set.
        if(model.getResponseListener() != null) {
          view.post(new Runnable() {
            @Override
              public void run() {
                  model.getResponseListener().pauseContent(false);
              }
          });
        }
      }

      @Override
      public void setContentVidPause() {
        if(model.getResponseListener() != null) {
          view.post(new Runnable() {
            @Override
              public void run() {
                  model.getResponseListener().pauseContent(true);
              }
          });
        }      
      }

    });
  }

  private void endAd() {
    // Both runnables go to the same view queue, so the view is hidden and destroyed before the
    // current ad is reset to the current ad slot.
    destroyView();
    view.post(new Runnable() {
      @Override
      public void run() {
        // reset current ad to current ad slot
        model.setCurrentAd(model.getCurrentAdSlot());
      }
    });
  }

  public void destroyView() {
    view.post(new Runnable() {
      @Override
      public void run() {
        // Works on the model's current VPAID view rather than the view field, and does nothing
        // when the model has none.
        if (model.getVpaidView() != null) {
          model.getVpaidView().setVisibility(View.GONE);
          model.getVpaidView().destroy();
        }
      }
    });
  }
}
