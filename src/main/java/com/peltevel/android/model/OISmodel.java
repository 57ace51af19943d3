/*
 * Drives an ad session inside a host RelativeLayout: it builds the linear video, image, spinner,
 * countdown, sponsor, menu and close-button views once, then works through a queue of ad URIs for
 * the chosen slot, parsing each into an OISad and switching the state string between "idle",
 * "linear_play" and "overlay_min" to show the matching view. Control runs from setCurrentAdSlot
 * into setCurrentAd, whose parser callbacks reach setState. When a linear ad finishes, is closed
 * or fails, stopLinearAd calls setCurrentAd again, until the queue is empty or the per-slot cap is
 * hit; the state then returns to idle and the response listener is told to carry on with content.
 * Video progress comes from a 250 ms poll started in onPrepared, and image progress from
 * linearImageTimer; both fire quartile trackers and drive the countdown and sponsor listeners.
 */
package com.peltevel.android.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.utils.OIStimer;
import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OIScountdownView;
import com.peltevel.android.view.OISdialogView;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISlinearImageView;
import com.peltevel.android.view.OISlinearMenuView;
import com.peltevel.android.view.OISlinearMenuView.ClickListener;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISsponsorView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;
import com.peltevel.android.view.OISwebView.CloseListener;

import java.util.HashMap;

public class OISmodel {
  /**
   * Set true by setDimensions only when the ad size equals the display size in either orientation;
   * passed on to the VPAID and display views when they are placed.
   */
  private boolean    adFullscreen;
  /**
   * adViewHeight and adViewWidth hold the last size given to setDimensions, and every ad view and
   * close button is positioned from them.
   */
  private int        adViewHeight;
  private int        adViewWidth;
  /**
   * Both are whole seconds, rounded from the millisecond values the setters receive.
   */
  private int        contentDuration, contentPosition;
  private boolean    contentPaused;
  /**
   * prepareLinear runs its body only while this is false and sets it on the way in, so its
   * trackers and the played-ads count fire at most once per false-to-true change.
   */
  private boolean    linearIsPrepaired;
  /**
   * Mirrors whether the music stream volume is zero, so the 250 ms poll fires the mute or unmute
   * tracker only on a change and not on every tick.
   */
  private boolean    muted;
  private int        offsetTop, offsetBottom;
  /**
   * Set when a click-through or pauseLinear takes the user away from the video; read by onFocus
   * and cleared by resumeLinear.
   */
  private boolean    resumeAdOnFocus           = false;
  /**
   * Video position in milliseconds, captured by setResumeAdOnFocus, that resumeLinear seeks back
   * to.
   */
  private int        resumeAdOnPosition;
  /**
   * Non-linear ad text saved from a preroll's OISad. The next "overlay" call to setCurrentAd
   * parses it in place of a URI and then empties it.
   */
  private String     reminder                  = "";
  /**
   * Queue of ad URIs for the active slot; setCurrentAd parses the head entry and replaces the
   * array with the remaining ones.
   */
  private String[]   current;
  private String     state;
  /**
   * Stored only by setCurrentAdSlot; starts empty, and prepareLinear, setState and setCurrentAd
   * compare it against "preroll", "midroll", "postroll" and "overlay".
   */
  private String     adSlot;
  private AudioManager audio;
  /**
   * Count of prepared linear ads per slot, raised in prepareLinear and compared with the
   * configured cap in setCurrentAd.
   */
  private HashMap<String, Integer> playedAds;

  /**
   * Static, so getContext returns whichever Context the most recently built model was given.
   */
  private static Context context;
  /**
   * Replaced by a new OISad on each parse and on entering "idle".
   */
  private OISad      currentAd;
  private OISconfig  config                    = new OISconfig();
  private OISenv     env;

  // View Holder
  private RelativeLayout            adHolder;
  /**
   * Counts down still-image linear ads in 250 ms ticks; image ads have no MediaPlayer to report
   * progress.
   */
  private OIStimer                  linearImageTimer;
  /**
   * Full-size backdrop behind linear ads. It is clickable, so taps on it are consumed here and
   * routed to handleLinearClick instead of reaching views underneath.
   */
  private View                      backgroundView;
  private ProgressBar               progressView;
  private OISlinearAdView           adView;
  private OISlinearImageView        imageView;
  private OIScountdownView          countdownView;
  private OISsponsorView            sponsorView;
  private OISlinearMenuView         linearMenuView;
  private OIScloseButtonView        linearCloseButton;
  private OIScloseButtonView        nonLinearCloseButton;
  /**
   * In-app browser for click-throughs. Only one reference is held, and each close listener sets it
   * back to null so the next click builds a fresh one.
   */
  private OISwebView                webView;

  // Linear Listener
  private LinearListener            linearListener;
  /**
   * Handed to every new OISad in setCurrentAd, so a change here only affects ads parsed
   * afterwards.
   */
  public OIS.TrackingListener       tListener;
  /**
   * rListener and darListener are public fields set from outside; each call site in this class
   * checks for null first.
   */
  public OISinstreamController.ResponseListener rListener;
  public OISdisplayAdController.ResponseListener darListener;

  // Countdown Timer Listener
  private CountdownListener         countdownListener;

  // Non Linear Listener
  private NonLinearListener         nonLinearListener;

  // Close Button Listener
  private CloseButtonListener       closeButtonListener;

  // Sponsor Listener
  private SponsorListener           sponsorListener;

  // LinearMenu Listener
  private LinearMenuListener        linearMenuListener;

  // Vpaid, Display and Overlay Views
  private OISvpaidAdView vpaidView;
  private OISdisplayAdView displayAdView;
  private OISoverlayAdView overlayView;

  // Vpaid and Display Ad Listener
  private VpaidListener             vpaidListener;
  private DisplayAdListener         displayAdListener;
  private VpaidInterfaceListener    vpaidInterfaceListener;

  /**
   * Needs adHolder to be non-null: the video and image views are only created inside that branch,
   * but their listeners are attached unconditionally afterwards.
   */
  public OISmodel(Context context, RelativeLayout adHolder) {
    // Init
    this.env = new OISenv(context);
    // A new model is idle, with an empty slot name and an empty placeholder ad until a slot is
    // chosen.
    this.state = "idle";
    this.currentAd = new OISad();
    this.adSlot = "";
    // playedAds must exist before setCurrentAd or prepareLinear read it.
    resetAdCounter();
    OISmodel.context = context;
    this.adHolder = adHolder;
    offsetTop = 0;
    offsetBottom = 0;
    // Audio
    audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Seeds muted from the current volume so the first poll tick does not report a mute when the
    // stream was already silent.
    if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
      muted = true;
    } else {
      muted = false;
    }
    if (adHolder != null) {
      // Added first so it sits lowest in the holder's z-order; every view added later draws over
      // it.
      backgroundView = new View(OISmodel.context);
      backgroundView.setVisibility(View.GONE);
      backgroundView.setClickable(true);
      backgroundView.setFocusable(false);
      adHolder.addView(backgroundView);
      // Large spinner centred in the holder. It is added after the image view so it draws over the
      // video and image, and setState shows it while a video loads.
      progressView = new ProgressBar(OISmodel.context, null, android.R.attr.progressBarStyleLargeInverse);
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      progressView.setLayoutParams(params);
      progressView.setVisibility(View.GONE);
      backgroundView.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          handleLinearClick();
        }
      });
      adView = new OISlinearAdView(OISmodel.context);
      // Puts the video surface in the media-overlay layer, so it stays above any other video
      // surface in the same window, such as the content player.
      adView.setZOrderMediaOverlay(true);
      adHolder.addView(adView);
      imageView = new OISlinearImageView(OISmodel.context);
      adHolder.addView(imageView);
      adHolder.addView(progressView);
      countdownView = new OIScountdownView(OISmodel.context);
      adHolder.addView(countdownView);
      sponsorView = new OISsponsorView(OISmodel.context);
      adHolder.addView(sponsorView);
      linearMenuView = new OISlinearMenuView(OISmodel.context);
      // A menu entry opens its URL in the in-app browser and pauses the linear ad; closing the
      // browser removes it and resumes the ad.
      linearMenuView.setClickListener(new ClickListener() {
        @Override
        public void onClick(String url) {
          webView = new OISwebView(context);
          // The browser goes into the configured click-through container when one is set,
          // otherwise into the ad holder; onClose checks the same condition so it removes the view
          // from the parent it was added to.
          if (config.getClickThruView() != null) {
            config.getClickThruView().addView(webView, 5000, 5000);
          }else {
            adHolder.addView(webView, 5000, 5000);
          }
          if (linearListener != null) {
            linearListener.onPauseLinear();
          }
          webView.setCloseListener(new CloseListener() {
            @Override
            public void onClose() {
              if (webView != null) {
                if (config.getClickThruView() != null) {
                  config.getClickThruView().removeView(webView);
                }else {
                  adHolder.removeView(webView);
                }
                // The view is emptied, hidden and the field cleared, so a later getWebView returns
                // null until another click creates a new one.
                webView.removeAllViews();
                webView.hide();
                webView = null;
              }
              if (linearListener != null) {
                linearListener.onResumeLinear();
              }
            }
          });
          webView.touch(url);
        }
      });
      this.adHolder.addView(linearMenuView);
      // Only forwards the tap; hiding the overlay is left to nonLinearListener.
      nonLinearCloseButton = new OIScloseButtonView(OISmodel.context);
      nonLinearCloseButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (nonLinearListener != null) {
            nonLinearListener.onCloseOverlay();
          }
        }
      });
      adHolder.addView(nonLinearCloseButton);
      linearCloseButton = new OIScloseButtonView(OISmodel.context);
      linearCloseButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Closing behaves like a finish without the complete tracker.
          stopLinearAd();
        }
      });
      adHolder.addView(linearCloseButton);
    }
    // Video taps start a click-through only when the ad has a click-through URL. Image taps always
    // go to handleLinearClick, which runs its own checks.
    adView.setTouchListener(new OISlinearAdView.TouchListener() {
      @Override
      public void onTouch() {
        if (currentAd.getClickThrough().length() > 0) {
          handleLinearClick();
        }
      }
    });
    imageView.setTouchListener(new OISlinearImageView.TouchListener() {
      @Override
      public void onTouch() {
        handleLinearClick();
      }
    });
    adView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      // Progress poll that reschedules itself every 250 ms. It reports progress, toggles countdown
      // and sponsor, and fires quartile trackers, but only while the video is playing and has a
      // known duration.
      private Runnable onEvery250ms = new Runnable() {
        public void run() {
          if (adView.isPlaying() && adView.getDuration() > 0) {
            if (rListener != null) {
              rListener.updateProgress(adView.getDuration(), adView.getCurrentPosition(), adView.getBufferPercentage());
            }
            // The casts apply only to getCurrentPosition, so the rest is integer arithmetic; for
            // example, 7500 ms of a 30000 ms ad gives 7500*100/30000 = 25, which fires
            // firstQuartile.
            int currentPosition = (int) (double) adView.getCurrentPosition()*100/adView.getDuration();
            if (config.isCountdownEnabled()) {
              if (countdownListener != null) {
                countdownListener.onShowCountdown(adView.getDuration(), adView.getCurrentPosition(), currentPosition);
              }
            }else {
              if (countdownListener != null) {
                countdownListener.onHideCountdown();
              }
            }
            if (config.isSponsorEnabled()) {
              if (sponsorListener != null) {
                sponsorListener.onShowSponsor();
              }
            }else {
              if (sponsorListener != null) {
                sponsorListener.onHideSponsor();
              }
            }
            // Only the highest band reached is tried on each tick: at 60 percent only midpoint is
            // called, so firstQuartile is called only if some tick lands between 25 and 49
            // percent.
            if (currentPosition >= 75) {
              currentAd.callTrackerAndDelete("thirdQuartile");
            }else if (currentPosition >= 50) {
              currentAd.callTrackerAndDelete("midpoint");
            }else if (currentPosition >= 25) {
              currentAd.callTrackerAndDelete("firstQuartile");
            }
          }
          // The loop stops once the video view is not shown, and only the next onPrepared starts
          // it again.
          if (adView.isShown()) {
            adView.postDelayed(onEvery250ms, 250);
          }
          // The volume check runs on every tick, playing or not, and compares against muted so
          // each change fires exactly one mute or unmute tracker.
          int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
          if (volume == 0 && !muted) {
            muted = true;
            currentAd.callTracker("mute");
          }else if (volume > 0 && muted) {
            muted = false;
            currentAd.callTracker("unmute");
          }
        }
      };
      @Override
      public void onPrepared(MediaPlayer mp) {
        // prepareLinear runs before the poll is scheduled, so creativeView, impression and start
        // fire before any quartile can.
        prepareLinear();
        adView.postDelayed(onEvery250ms, 250);
      }
    });

    adView.setStateListener(new OISlinearAdView.StateListener() {
      @Override
      public void onPlay() {
        // A play event at position 0 is the first start, not a resume, so the resume tracker is
        // skipped there.
        if (adView.getCurrentPosition() > 0) {
          currentAd.callTracker("resume");
        }
      }

      @Override
      public void onPause() {
        currentAd.callTracker("pause");
      }

      @Override
      public void onFinish() {
        // complete is fired before stopLinearAd moves the slot on to its next ad; the close button
        // calls stopLinearAd without it.
        currentAd.callTracker("complete");
        stopLinearAd();
      }

      @Override
      public void onFocus() {
        if (resumeAdOnFocus) {
          // A pending resume is skipped only when the click-through alert is on, click-throughs
          // open in-app and the ad's menu list is empty; in every other case focus resumes the ad
          // and seeks back to the saved position.
          if (!(config.isClickThruAlertEnabled() && !config.isOpenClickThruExternal() && currentAd.getLinearMenu().isEmpty())) {
            resumeLinear();
          }
        }
      }
    });

    adView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        currentAd.callTracker("error");
        // The failed ad is stopped and the slot moves to its next ad, as on close.
        stopLinearAd();
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call its
        // completion listener.
        return true;
      }
    });

    // Uses the configured maximum image duration at construction time; onTick reads the durations
    // again on each tick.
    initLinearImageTimer(config.getMaxLinearImageDuration());
  }

  // Listener
  public interface LinearListener {
    /**
     * Apart from the seek in resumeLinear, the model starts, pauses, resumes and stops the linear
     * ad only through these calls.
     */
    public void onStartLinear();
    public void onPauseLinear();
    public void onResumeLinear();
    public void onStopLinear();
  }

  /**
   * onStartOverlay follows the end of preroll and midroll, onSkipOverlay the start of a linear
   * video and the end of postroll, and onCloseOverlay the overlay close button and an overlay
   * click-through.
   */
  public interface NonLinearListener {
    public void onStartOverlay();
    public void onSkipOverlay();
    public void onCloseOverlay();
  }

  public interface CountdownListener {
    /**
     * duration and position are in milliseconds; percent is the integer share of duration already
     * played.
     */
    public void onShowCountdown(int duration, int position, int percent);
    public void onHideCountdown();
  }

  public interface SponsorListener {
    public void onShowSponsor();
    public void onHideSponsor();
  }

  public interface LinearMenuListener {
    /**
     * Shown when a prepared ad has a menu, faded on a tap while the menu has entries, and hidden
     * whenever the linear ad stops.
     */
    public void onShowLinearMenu();
    public void onFadeLinearMenu();
    public void onHideLinearMenu();
  }

  public interface CloseButtonListener {
    public void onShowLinearCloseButton();
    public void onHideLinearCloseButton();
    public void onShowNonLinearCloseButton();
    public void onHideNonLinearCloseButton();
  }

  public interface VpaidListener {
    /**
     * Receives each new VPAID view after it is sized but before it is added to the holder.
     */
    public void onInitVpaid(OISvpaidAdView vpaidView);
    public void onStopVpaid();
    public void onSkipVpaid();
  }

  public interface VpaidInterfaceListener {
    /**
     * This class only stores and returns this listener through getVpaidInterfaceListener; none of
     * its methods call it.
     */
    public void onAdLoaded();
    public void onStartAd();
    public void onStopAd();
    public void onSkipAd();
    public void onAdSkippableStateChange();
    public void onAdSizeChange();
    public void onAdLinearChange();
    public void onAdDurationChange();
    public void onAdExpandedChange();
    public void onAdRemainingTimeChange();
    public void onAdVolumeChange();
    public void onAdImpression();
    public void onAdVideoStart();
    public void onAdVideoFirstQuartile();
    public void onAdVideoMidpoint();
    public void onAdVideoThirdQuartile();
    public void onAdVideoComplete();
    public void onAdClickThru(String url, String id, boolean playerHandles);
    public void onAdInteraction(String id);
    public void onAdUserAcceptInvitation();
    public void onAdUserMinimize();
    public void onAdUserClose();
    public void onAdPlaying();
    public void onAdPaused();
    public void onAdLog(String message);
    public void onAdError(String message);
    public void setContentVidPause();
    public void setContentVidPlay();
    public void updateAdSkippableState(boolean skippablestate);
    public void updateAdExpanded(boolean expanded);
    public void updateAdRemainingTime(int remainingTime);
    public void updateAdDuration(int duration);
    public void updateAdHeight(int height);
    public void updateAdWidth(int width);
    public void updateAdLinear(boolean linear);
  }

  public interface DisplayAdListener {
    /**
     * Receives each new display-ad view after it is sized but before it is added to the holder.
     */
    public void onInitDisplayAd(OISdisplayAdView displayView);
    public void onHideDisplayAd();
  }
  
  /**
   * Every listener may stay null; each place in the model that uses one checks for null first.
   */
  public void setLinearListener(LinearListener linearListener) {
    this.linearListener = linearListener;
  }
  
  public void setNonLinearListener(NonLinearListener nonLinearListener) {
    this.nonLinearListener = nonLinearListener;
  }
  
  public void setCloseButtonListener(CloseButtonListener closeButtonListener) {
    this.closeButtonListener = closeButtonListener;
  }
  
  public void setCountdownListener(CountdownListener countdownListener) {
    this.countdownListener = countdownListener;
  }
  
  public void setSponsorListener(SponsorListener sponsorListener) {
    this.sponsorListener = sponsorListener;
  }

  public void setLinearMenuListener(LinearMenuListener linearMenuListener) {
    this.linearMenuListener = linearMenuListener;
  }

  public void setVpaidListener(VpaidListener vpaidListener) {
    this.vpaidListener = vpaidListener;
  }

  public void setDisplayAdListener(DisplayAdListener displayAdListener) {
    this.displayAdListener = displayAdListener;
  }

  public void setVpaidInterfaceListener(VpaidInterfaceListener vpaidInterfaceListener) {
    this.vpaidInterfaceListener = vpaidInterfaceListener;
  }

  public VpaidInterfaceListener getVpaidInterfaceListener() {
    return this.vpaidInterfaceListener;
  }
  
  // Control Functions
  public void initLinearImageTimer(int maxLinearImageDuration) {
    // The timer's total length is fixed when it is built, in seconds times 1000, and it ticks
    // every 250 ms.
    linearImageTimer = new OIStimer((maxLinearImageDuration) * 1000, 250) {
      @Override
      public void onTick(long millisUntilFinished) {
        // The ad's own duration is preferred when it is positive; otherwise the configured maximum
        // is used, in both cases converted to milliseconds.
        int duration = config.getMaxLinearImageDuration()*1000;
        if (currentAd.getDuration() > 0) {
          duration = currentAd.getDuration()*1000;
        }
        // For example, with a 20 s duration and 15000 ms left, 5000 ms have passed and the integer
        // percent is 5000*100/20000 = 25, which fires firstQuartile.
        int timePassed = (int) (duration-millisUntilFinished);
        int percent = (int) (double) timePassed*100/duration;
        if (rListener != null) {
          // Images report a buffer level of 100.
          rListener.updateProgress(duration, timePassed, 100);
        }
        if (config.isCountdownEnabled()) {
          if (countdownListener != null) {
            countdownListener.onShowCountdown(duration, timePassed, percent);
          }
        }else {
          if (countdownListener != null) {
            countdownListener.onHideCountdown();
          }
        }
        if (config.isSponsorEnabled()) {
          if (sponsorListener != null) {
            sponsorListener.onShowSponsor();
          }
        }else {
          if (sponsorListener != null) {
            sponsorListener.onHideSponsor();
          }
        }
        if (percent >= 75) {
          currentAd.callTrackerAndDelete("thirdQuartile");
        }else if (percent >= 50) {
          currentAd.callTrackerAndDelete("midpoint");
        }else if (percent >= 25) {
          currentAd.callTrackerAndDelete("firstQuartile");
        }
      }
      @Override
      public void onFinish() {
        // Ends an image ad like a finished video: the complete tracker fires, then stopLinearAd
        // moves to the slot's next ad.
        currentAd.callTracker("complete");
        stopLinearAd();
      }
    };
  }
  
  /**
   * Called from onPrepared when the video can play. A midroll pauses the content first; then the
   * backdrop is coloured, the spinner hidden, start trackers fired, the menu and close button
   * shown, and the slot's played count raised.
   */
  public void prepareLinear() {
    if (!linearIsPrepaired) {
      linearIsPrepaired = true;
      if (adSlot.equals("midroll")) {
        if (rListener != null) {
          rListener.pauseContent(true);
          rListener.midrollIsActive(true);
        }
      }
      backgroundView.setVisibility(View.VISIBLE);
      // The configured colour must be a string Color.parseColor accepts, such as #RRGGBB,
      // otherwise it throws IllegalArgumentException.
      backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
      progressView.setVisibility(View.INVISIBLE);
      // Fired in this order once per prepared ad: creativeView, then impression, then start.
      currentAd.callTrackerAndDelete("creativeView");
      currentAd.callTrackerAndDelete("impression");
      currentAd.callTrackerAndDelete("start");
      if (linearMenuListener != null) {
        if (currentAd.getLinearMenu() != null) {
          linearMenuListener.onShowLinearMenu();
        }
      }
      if (closeButtonListener != null) {
        closeButtonListener.onShowLinearCloseButton();
      }
      // The cap check reads this count: with a preroll cap of 2, two prepared prerolls make the
      // count 2, and the next setCurrentAd sees 2 >= 2 and goes idle.
      int playedCount = playedAds.get(adSlot);
      playedCount++;
      playedAds.put(adSlot, playedCount);
    }
  }
  
  /** Resets the progress for the controller */
  public void resetProgress() {
    if (rListener != null) {
      rListener.updateProgress(0, 0, 0);
    }
  }

  /** resets the counter for played ads */
  public void resetAdCounter() {
    // Only the three linear slots are counted. Called by the constructor and again each time a
    // preroll slot starts.
    playedAds = new HashMap<String, Integer>();
    playedAds.put("preroll", 0);
    playedAds.put("midroll", 0);
    playedAds.put("postroll", 0);
  }

  /** adjust the ad dimensions via the response listeners */
  public void updateDimensions() {
    // Sends the media size to rListener and then to darListener. Each reply is applied only if it
    // holds exactly two positive values, so when both reply, darListener's size wins because it is
    // applied last.
    if (rListener != null && currentAd != null) {
      int[] dim = rListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
      if (dim != null && dim.length == 2) {
        if (dim[0] > 0 && dim[1] > 0) {
          setDimensions(dim[0], dim[1]);
        }
      }
    }
    if (darListener != null && currentAd != null) {
      int[] dim = darListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
      if (dim != null && dim.length == 2) {
        if (dim[0] > 0 && dim[1] > 0) {
          setDimensions(dim[0], dim[1]);
        }
      }
    }
  }

  /** sets the ad view dimensions to the model */
  public void setDimensions(int adWidth, int adHeight) {
    // Resizes the linear, VPAID, display and overlay views, the bars and the backdrop to the new
    // area, and recomputes adFullscreen each time.
    OISlog.d("setDimensions ("+String.valueOf(adWidth)+", "+String.valueOf(adHeight)+")");
    adViewWidth = adWidth;
    adViewHeight = adHeight;
    adFullscreen = false;
    int yOffset = 0;
    // Video and image are resized only when the video view allows it; yOffset keeps its value for
    // the VPAID and display placement further down.
    if (adView.isResizeable()) {
      // A menu below or above the video takes its height out of the ad area, and a top menu also
      // pushes the video down; for example, 1280x720 with an 80 px top menu gives 1280x640 at y
      // 80.
      if (!(currentAd.getLinearMenuPosition() == null) && !currentAd.getLinearMenuPosition().equals("overlay")) {
        if (currentAd.getLinearMenuPosition().equals("top")) {
          yOffset = currentAd.getLinearMenuHeight();
        }else {
          yOffset = 0;
        }
        adView.setDimensions(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), 0, yOffset);
        imageView.setDimensions(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), 0, yOffset);
      }else {
        adView.setDimensions(adViewWidth, adViewHeight, 0, yOffset);
        imageView.setDimensions(adViewWidth, adViewHeight, 0, yOffset);
      }
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The size counts as fullscreen in either orientation, so 720x1280 on a 1280x720 display
      // also matches; the fullscreen tracker fires on every matching call.
      if (((adViewWidth == display.getWidth()) && (adViewHeight == display.getHeight())) || ((adViewWidth == display.getHeight()) && (adViewHeight == display.getWidth()))) {
        adFullscreen = true;
        currentAd.callTracker("fullscreen");
      }
      // The icon's intrinsic height is used as its width; for example, width 1280 with a 48 px
      // icon puts the button at x 1227, 5 px from the top and right.
      int buttonPositionX = adViewWidth-linearCloseButton.getDrawable().getIntrinsicHeight()-5;
      linearCloseButton.placeTo(buttonPositionX, 5);
    }
    if (adSlot.equals("overlay")) {
      if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
        overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
        // Puts the button centre on the right edge of a horizontally centred overlay: with width
        // 1280, overlay 728 and icon 48, x is 640 + 364 - 24 = 980.
        int buttonPositionX = (int) Math.round((double)adViewWidth/2+(double)overlayView.getLayoutParams().width/2-(double)nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2);
        // For a bottom overlay, the button straddles the overlay's top edge: with height 720,
        // overlay 90 and icon 48, y is 720 - 90 - 24 = 606. A top overlay uses y = 24 instead.
        int buttonPositionY = adViewHeight-overlayView.getLayoutParams().height-(int) Math.round((double)nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2);
        if (config.getOverlayPosition().equals("top")) {
          buttonPositionY = (int) Math.round((double)nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2);
        }
        nonLinearCloseButton.placeTo(buttonPositionX, buttonPositionY);
      }
    }
    // VPAID and display views lose the menu height under the same rule as the video, and they use
    // yOffset from above, which stays 0 when the video view is not resizeable.
    if (!(currentAd.getLinearMenuPosition() == null) && !currentAd.getLinearMenuPosition().equals("overlay")) {
      if (vpaidView != null && vpaidView.getVisibility() == View.VISIBLE) {
        vpaidView.placeTo(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), 0, yOffset, adFullscreen);
      }
      if (displayAdView != null && displayAdView.getVisibility() == View.VISIBLE) {
        displayAdView.placeTo(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), 0, yOffset, adFullscreen);
      }
    }else {
      if (vpaidView != null && vpaidView.getVisibility() == View.VISIBLE) {
        vpaidView.placeTo(adViewWidth, adViewHeight, 0, yOffset, adFullscreen);
      }
      if (displayAdView != null && displayAdView.getVisibility() == View.VISIBLE) {
        displayAdView.placeTo(adViewWidth, adViewHeight, 0, yOffset, adFullscreen);
      }
    }
    // Countdown and sponsor bars cover the whole ad area and position their text inside it.
    if (countdownView != null) {
      LayoutParams params = new LayoutParams(adViewWidth, adViewHeight);
      countdownView.setLayoutParams(params);
    }
    if (sponsorView != null) {
      LayoutParams params = new LayoutParams(adViewWidth, adViewHeight);
      sponsorView.setLayoutParams(params);
      sponsorView.placeTo(config.getSponsorBarPosition(), config.getSponsorBarAlign());
    }
    // The menu is placed only while visible, inside the space left by the sponsor and countdown
    // bars.
    if (linearMenuView != null && linearMenuView.getVisibility() == View.VISIBLE) {
      updateOffsets();
      linearMenuView.placeTo(adViewWidth, adViewHeight, offsetTop, offsetBottom);
    }
    LayoutParams params = new LayoutParams(adViewWidth, adViewHeight);
    backgroundView.setLayoutParams(params);
  }
  
  /**
   * The new state is stored first, then acted on: "linear_play" shows a video, VPAID/MRAID or
   * display ad, "idle" tears the ad down, and "overlay_min" shows a non-linear ad.
   */
  public void setState(String state) {
    this.state = state;
    if (state.equals("linear_play")) {
      // A VAST 2 ad takes the video path only when it has a media file. The video itself is
      // started through onStartLinear, and prepareLinear runs once it is ready.
      if (currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length() > 0) {
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
        if (nonLinearListener != null) {
          nonLinearListener.onSkipOverlay();
        }
        updateDimensions();
        if (rListener != null) {
          rListener.hideControls();
        }
        if (linearListener != null) {
          // The spinner appears only when a linear listener exists to start the video;
          // prepareLinear hides it again.
          if (config.isShowLoadingView()) {
            progressView.setVisibility(View.VISIBLE);
          }
          linearListener.onStartLinear();
        }
        int buttonPositionX = adViewWidth-linearCloseButton.getDrawable().getIntrinsicHeight()-5;
        linearCloseButton.placeTo(buttonPositionX, 5);
        // Brought to the front so it stays above views added to the holder after it, such as VPAID
        // or display views.
        adHolder.bringChildToFront(linearCloseButton);
      }else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
        updateDimensions();
        // A new VPAID view is built on each entry, sized from the dimensions updateDimensions just
        // set, and handed to vpaidListener before it joins the holder.
        vpaidView = new OISvpaidAdView(context);
        vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
        if (vpaidListener != null) {
          vpaidListener.onInitVpaid(vpaidView);
        }
        adHolder.addView(vpaidView);
      }else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0) {
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
        updateDimensions();
        displayAdView = new OISdisplayAdView(context);
        displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
        if (displayAdListener != null) {
          displayAdListener.onInitDisplayAd(displayAdView);
        }
        adHolder.addView(displayAdView);
      }else {
        // When the ad has nothing this branch can play, the slot moves straight on to its next
        // entry, or to idle when none is left.
        setCurrentAd(adSlot);
      }
    }else if (state.equals("idle")) {
      // Drops the finished ad, gives the content player its controls back, stops the linear view
      // and hides both close buttons.
      currentAd = new OISad();
      if (rListener != null) {
        rListener.showControls();
      }
      if (linearListener != null) {
        linearListener.onStopLinear();
      }
      if (closeButtonListener != null) {
        closeButtonListener.onHideLinearCloseButton();
        closeButtonListener.onHideNonLinearCloseButton();
      }
    }else if (state.equals("overlay_min")) {
      // Non-linear VAST 2 resources become an overlay view whose taps go to handleNonLinearClick;
      // its close button is placed with the same formula setDimensions uses. If no branch matches,
      // only the state is stored.
      if (currentAd.getAdType().equals("vast2") && currentAd.getResource().length() > 0) {
        updateDimensions();
        overlayView = new OISoverlayAdView(context);
        overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
        overlayView.show(currentAd.getResource(), currentAd.getResourceType(), currentAd.getResponseType());
        overlayView.setTouchListener(new OISoverlayAdView.TouchListener() {
          @Override
          public void onTouch() {
            handleNonLinearClick();
          }
        });
        adHolder.addView(overlayView);
        currentAd.callTracker("start");
        int buttonPositionX = (int) Math.round((double)adViewWidth/2+(double)overlayView.getLayoutParams().width/2-(double)nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2);
        int buttonPositionY = adViewHeight-overlayView.getLayoutParams().height-(int) Math.round((double)nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2);
        if (config.getOverlayPosition().equals("top")) {
          buttonPositionY = (int) Math.round((double)nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2);
        }
        nonLinearCloseButton.placeTo(buttonPositionX, buttonPositionY);
        if (closeButtonListener != null) {
          closeButtonListener.onShowNonLinearCloseButton();
        }
        adHolder.bringChildToFront(nonLinearCloseButton);
      }else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
        updateDimensions();
        vpaidView = new OISvpaidAdView(context);
        vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
        if (vpaidListener != null) {
          vpaidListener.onInitVpaid(vpaidView);
        }
        adHolder.addView(vpaidView);
      }else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0) {
        updateDimensions();
        displayAdView = new OISdisplayAdView(context);
        displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
        if (displayAdListener != null) {
          displayAdListener.onInitDisplayAd(displayAdView);
        }
        adHolder.addView(displayAdView);
      }
    }
  }

  /** handles a click on linear view */
  public void handleLinearClick() {
    // A tap only fades the menu when the ad has menu entries. Otherwise a click-through needs a
    // URL and a video position above 0. The linear ad is paused whether or not a response listener
    // takes the URL, and this method does not resume it in that case.
    if (linearMenuListener != null && currentAd.getLinearMenu() != null && currentAd.getLinearMenu().size() > 0) {
      linearMenuListener.onFadeLinearMenu();
    }else if (currentAd.getClickThrough().length() > 0 && adView != null && adView.getCurrentPosition() > 0) {
      boolean handled = false;
      if (rListener != null && currentAd != null) {
        handled = rListener.handleClickThru(currentAd.getClickThrough());
      }
      if (!handled) {
        if (darListener != null && currentAd != null) {
          handled = darListener.handleClickThru(currentAd.getClickThrough());
        }
      }
      if (linearListener != null) {
        linearListener.onPauseLinear();
      }
      if (!handled) {
        // No listener took the URL, so the user is asked first. Yes opens the URL, fires the click
        // tracker and saves the position for resuming; no resumes the ad at once.
        OISdialogView dialog = new OISdialogView(config);
        dialog.setClickListener(new OISdialogView.OISdialogClickListener() {
          public void onClick(boolean positive) {
            if (positive) {
              if (config.isOpenClickThruExternal()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(currentAd.getClickThrough()));
                // NEW_TASK is required when the stored Context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OISmodel.getContext().startActivity(i);
              }else {
                webView = new OISwebView(context);
                if (config.getClickThruView() != null) {
                  config.getClickThruView().addView(webView, 5000, 5000);
                }else {
                  adHolder.addView(webView, 5000, 5000);
                }
                webView.setCloseListener(new CloseListener() {
                  @Override
                  public void onClose() {
                    if (webView != null) {
                      if (config.getClickThruView() != null) {
                        config.getClickThruView().removeView(webView);
                      }else {
                        adHolder.removeView(webView);
                      }
                      webView.removeAllViews();        
                      webView.hide();
                      webView = null;
                    }
                    if (linearListener != null) {
                      linearListener.onResumeLinear();
                    }
                  }
                });
                webView.touch(currentAd.getClickThrough());
              }
              currentAd.callTracker("click");
              // Saves the current video position, so onFocus or resumeLinear can seek back to it
              // after the browser.
              setResumeAdOnFocus(true);
            }else {
              if (linearListener != null) {
                linearListener.onResumeLinear();
              }
            }
          }
        });
        dialog.show();
      }
    }
  }

  /** handles a click on the non linear view */
  public void handleNonLinearClick() {
    // Unlike a linear click, content is paused only when no listener takes the URL. After a
    // confirmed click the overlay is closed; content is unpaused when the in-app browser closes or
    // the dialog is declined, but not after an external launch.
    if (currentAd.getClickThrough().length() > 0) {
      boolean handled = false;
      if (rListener != null && currentAd != null) {
        handled = rListener.handleClickThru(currentAd.getClickThrough());
      }
      if (!handled) {
        if (darListener != null && currentAd != null) {
          handled = darListener.handleClickThru(currentAd.getClickThrough());
        }
      }
      if (!handled) {
        if (rListener != null) {
          rListener.pauseContent(true);
        }
        OISdialogView dialog = new OISdialogView(config);
        dialog.setClickListener(new OISdialogView.OISdialogClickListener() {
          public void onClick(boolean positive) {
            if (positive) {
              if (config.isOpenClickThruExternal()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(currentAd.getClickThrough()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OISmodel.getContext().startActivity(i);
              }else {
                webView = new OISwebView(context);
                if (config.getClickThruView() != null) {
                  config.getClickThruView().addView(webView, 5000, 5000);
                }else {
                  adHolder.addView(webView, 5000, 5000);
                }
                webView.setCloseListener(new CloseListener() {
                  @Override
                  public void onClose() {
                    if (webView != null) {
                      if (config.getClickThruView() != null) {
                        config.getClickThruView().removeView(webView);
                      }else {
                        adHolder.removeView(webView);
                      }
                      webView.removeAllViews();        
                      webView.hide();
                      webView = null;
                    }
                    if (rListener != null) {
                      rListener.pauseContent(false);
                    }
                  }
                });
                webView.touch(currentAd.getClickThrough());
              }
              currentAd.callTracker("click");
              if (nonLinearListener != null) {
                nonLinearListener.onCloseOverlay();
              }
            }else {
              if (rListener != null) {
                rListener.pauseContent(false);
              }
            }
          }
        });
        dialog.show();
      }
    }
  }

  /** get the current state */
  public String getState() {
    return this.state;
  }

  /** sets the current ad according to the adSlot */
  public void setCurrentAdSlot(String adSlot) {
    // Only preroll, postroll and overlay load a queue here; for "midroll" the queue set by
    // setCurrentMidrollAt is used. A preroll also resets counters, content position and midroll
    // setup, and closes any open browser.
    this.adSlot = adSlot;
    if (adSlot.equals("preroll")) {
      resetAdCounter();
      contentPosition = 0;
      contentDuration = 0;
      // Clearing this flag lets the next setContentDuration lay out the midrolls again for the new
      // content.
      config.setMidrollInit(false);
      if (webView != null) {
        webView.close();
      }
      current = config.getPreroll();
    }else if (adSlot.equals("postroll")) {
      current = config.getPostroll();
    }else if (adSlot.equals("overlay")) {
      current = config.getOverlay();
    }
    setCurrentAd(adSlot);
  }

  /** checks if ad has reminder */
  private void checkReminder() {
    // Only a preroll's reminder is kept; the next overlay slot shows it.
    if (adSlot.equals("preroll")) {
      if (currentAd.getReminder().length() > 0) {
        reminder = currentAd.getReminder();
      }
    }
  }

  /** set current state after parsing - Success */
  private void setStateAfterParsing() {
    // With autostart off, a linear ad waits after parsing until linearPreparedToPlay has been sent
    // and startLinear is called.
    if (adSlot.equals("overlay")) {
      setState("overlay_min");
    }else {
      if (config.isLinearAutostart()) {
        setState("linear_play");
      }else {
        if (rListener != null) {
          rListener.linearPreparedToPlay();
        }
      }
    }
  }

  /** set current state after parsing - Error */
  private void setStateAfterParsingError() {
    // A failed parse still goes through setState, which plays the ad only if a usable resource is
    // present; otherwise linear_play moves on to the slot's next entry.
    if (adSlot.equals("overlay")) {
      setState("overlay_min");
    }else {
      setState("linear_play");
    }
  }

  /** start the linear ad */
  public void startLinear() {
    // With autostart on, setStateAfterParsing has already entered linear_play, so this call does
    // nothing.
    if (!config.isLinearAutostart()) {
      setState("linear_play");
    }
  }

  /** pause the linear ad */
  public void pauseLinear() {
    // The resume position is saved only when a listener exists to do the pausing.
    if (linearListener != null) {
      linearListener.onPauseLinear();
      setResumeAdOnFocus(true);
    }
  }

  /** resume the linear ad */
  public void resumeLinear() {
    // The listener resumes playback first; a seek follows only when a position was saved, and the
    // flag is cleared so it seeks back once.
    if (linearListener != null) {
      linearListener.onResumeLinear();
    }
    if (resumeAdOnFocus) {
      resumeAdOnFocus = false;
      adView.seekTo(resumeAdOnPosition);
    }
  }

  /** hides the linear ad with its overlays and advances to the next ad in the slot */
  private void stopLinearAd() {
    // Shared by video finish, the close button, media errors and the image timer's end; firing
    // complete is left to the caller.
    if (linearListener != null) {
      linearListener.onStopLinear();
    }
    if (countdownListener != null) {
      countdownListener.onHideCountdown();
    }
    if (sponsorListener != null) {
      sponsorListener.onHideSponsor();
    }
    if (linearMenuListener != null) {
      linearMenuListener.onHideLinearMenu();
    }
    setCurrentAd(adSlot);
  }

  /** sets and parse the new current ad, according to the given adSlot name */
  public void setCurrentAd(String adSlot) {
    // A cap of zero or less means no limit. A slot missing from playedAds, such as "overlay", is
    // never capped.
    boolean max = false;
    if (playedAds.containsKey(adSlot) && playedAds.get(adSlot) >= config.getMaxAdSlotsFor(adSlot)) {
      if (config.getMaxAdSlotsFor(adSlot) > 0) {
        max = true;
        OISlog.i("max ads per slot reached");
      }
    }
    // Goes idle when the cap is hit, or when the queue is empty and no overlay reminder is
    // waiting; each linear slot then hands control back to content in its own way.
    if (current.length <= 0 && !(adSlot.equals("overlay") && reminder.length() > 0) || max) {
      setState("idle");
      if (adSlot.equals("preroll")) {
        if (rListener != null) {
          rListener.proceedStart();
        }
        if (nonLinearListener != null) {
          nonLinearListener.onStartOverlay();
        }
      }else if (adSlot.equals("midroll")) {
        if (rListener != null) {
          rListener.pauseContent(false);
          rListener.midrollIsActive(false);
        }
        if (nonLinearListener != null) {
          nonLinearListener.onStartOverlay();
        }
      }else if (adSlot.equals("postroll")) {
        if (nonLinearListener != null) {
          nonLinearListener.onSkipOverlay();
        }
        if (rListener != null) {
          rListener.proceedEnd();
        }
      }
      // INVISIBLE hides the backdrop but keeps its place in the layout.
      backgroundView.setVisibility(View.INVISIBLE);
    }else {
      // Each entry gets a new OISad wired to the tracking listener, and its parse callbacks lead
      // on to setState.
      currentAd = new OISad();
      currentAd.setTrackingListener(tListener);
      currentAd.setParserListener(new OISvast2.ParserListener() {
        @Override
        public void onParseComplete() {
          if (rListener != null) {
            rListener.willShowAd();
          }
          if (darListener != null) {
            darListener.willShowAd();
          }
          checkReminder();
          setStateAfterParsing();

        }
        @Override
        public void onParseError() {
          if (rListener != null) {
            rListener.didFailLoad();
          }
          if (darListener != null) {
            darListener.didFailLoad();
          }
          setStateAfterParsingError();
        }
      });
      if (adSlot.equals("overlay") && reminder.length() > 0) {
        currentAd.parseFromString(reminder, "NonLinearAds");
        reminder = "";
      }else {
        // The head entry is parsed and the array is rebuilt without it: ["a","b","c"] parses "a"
        // and leaves ["b","c"], and a single entry leaves an empty array, so the next call goes
        // idle.
        currentAd.parseFromUri(this.current[0]);
        String[] moved = new String[this.current.length-1];
        for (int i = 1; i < this.current.length; i++) {
          moved[i-1] = this.current[i]; 
        }
        this.current = moved;
      }
    }
  }

  /** update the duration of the content video */
  public void setContentDuration(int contentDuration) {
    // Milliseconds become rounded seconds, for example 90500 gives 91. Midrolls are laid out only
    // on the first call after a preroll clears the flag.
    this.contentDuration = (int) Math.round((double)contentDuration/1000);
    if (!config.isMidrollInit()) {
      config.initMidrolls(this.contentDuration);
    }
  }

  /** update the last position for the content video */
  public void setContentPosition(int contentPosition) {
    this.contentPosition = (int) Math.round((double)contentPosition/1000);
  }

  // Getter and Setter
  public boolean isContentPaused() {
    return contentPaused;
  }

  public void setContentPaused(boolean contentPaused) {
    this.contentPaused = contentPaused;
  }

  public int getContentPosition() {
    // Reports 0 until both position and duration are known and positive.
    if (contentPosition > 0 && contentDuration > 0) {
      return contentPosition;
    }else {
      return 0;
    }
  }

  /**
   * Only fills the queue. Because setCurrentAdSlot has no branch for "midroll", this must be
   * called before setCurrentAdSlot("midroll") for that call to parse from this queue.
   */
  public void setCurrentMidrollAt(int index) {
    current = config.getMidrollAt(index);
  }

  public OISad getCurrentAd() {
    return currentAd;
  }

  public OISoverlayAdView getOverlayView() {
    return overlayView;
  }

  public OISdisplayAdView getDisplayAdView() {
    return displayAdView;
  }

  public OISvpaidAdView getVpaidView() {
    return vpaidView;
  }

  public OIScloseButtonView getLinearCloseButton() {
    return linearCloseButton;
  }

  public OIScloseButtonView getNonLinearCloseButton() {
    return nonLinearCloseButton;
  }

  public CloseButtonListener getCloseButtonListener() {
    return closeButtonListener;
  }

  public OISlinearAdView getAdView() {
    return adView;
  }

  public OISlinearImageView getImageView() {
    return imageView;
  }

  public OISwebView getWebView() {
    return webView;
  }

  public OIScountdownView getCountdownView() {
    return countdownView;
  }

  public OISsponsorView getSponsorView() {
    return sponsorView;
  }

  public OISlinearMenuView getLinearMenuViewView() {
    return linearMenuView;
  }

  public OISconfig getConfig() {
    return config;
  }

  public int getAdViewHeight() {
    return adViewHeight;
  }

  public int getAdViewWidth() {
    return adViewWidth;
  }

  public static Context getContext() {
    return context;
  }
  
  public static OIS.OISdeviceIdSource getDeviceIdSource() {
    return OISconfig.getDeviceIdSource();
  }

  public OIStimer getLinearImageTimer() {
    return linearImageTimer;
  }

  public OISinstreamController.ResponseListener getResponseListener() {
    return rListener;
  }

  public String getCurrentAdSlot() {
    return adSlot;
  }

  public boolean getAdFullscreen() {
    return adFullscreen;
  }

  public View getBackgroundView() {
    return backgroundView;
  }
  
  public boolean isResumeAdOnFocus() {
    return resumeAdOnFocus;
  }

  public void setResumeAdOnFocus(boolean resumeAdOnFocus) {
    // The current video position is captured on every call, including when the flag is cleared.
    this.resumeAdOnFocus = resumeAdOnFocus;
    resumeAdOnPosition = adView.getCurrentPosition();
  }

  public RelativeLayout getAdHolder() {
    return adHolder;
  }

  /**
   * getOffsetTop and getOffsetBottom recompute both offsets from the bars' current heights on each
   * call.
   */
  public int getOffsetTop() {
    updateOffsets();
    return offsetTop;
  }

  public int getOffsetBottom() {
    updateOffsets();
    return offsetBottom;
  }

  /**
   * Adds each enabled bar's text height to the top or bottom offset: a 30 px sponsor bar on top
   * and a 24 px countdown bar below give top 30 and bottom 24. View.getHeight is 0 until a bar has
   * been laid out.
   */
  private void updateOffsets() {
    int offsetBottom = 0;
    int offsetTop = 0;
    if (sponsorView != null) {
      if (config.isSponsorEnabled()) {
        int height = sponsorView.getTextView().getHeight();
        if (config.getSponsorBarPosition().equals("top")) {
          offsetTop += height;
        }else {
          offsetBottom += height;
        }
      }
    }
    if (countdownView != null) {
      if (config.isCountdownEnabled()) {
        int height = countdownView.getTextView().getHeight();
        if (config.getCountdownBarPosition().equals("top")) {
          offsetTop += height;
        }else {
          offsetBottom += height;
        }
      }
    }
    this.offsetTop = offsetTop;
    this.offsetBottom = offsetBottom;
  }

}
