package com.zentetix.miacore.components;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.listeners.WebViewScrollListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIAWebView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIAAnimateToolbarComponent extends MIABaseComponent {

    private String webview_component_id = null;
    private String toolbar_component_id = null;
    private View toolbarView = null;
    private MIAWebView miaWebView = null;

    private float toolbarScrollSum = 0;
    private float toolbarHeight = 0;
    private int scrollY = 0;

    private FastOutSlowInInterpolator fastOutSlowInInterpolator;
    private ObjectAnimator translateAnimator;

    private boolean animating;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the fields and listeners across configuration changes.
        setRetainInstance(true);

        if(getComponent().has("args") && getComponent().optJSONObject("args") != null) {
            if(getComponent().optJSONObject("args").has("webview_component_id") && getComponent().optJSONObject("args").optString("webview_component_id") != null) {
                webview_component_id = getComponent().optJSONObject("args").optString("webview_component_id");
            }
            if(getComponent().optJSONObject("args").has("toolbar_component_id") && getComponent().optJSONObject("args").optString("toolbar_component_id") != null) {
                toolbar_component_id = getComponent().optJSONObject("args").optString("toolbar_component_id");
            }
        }

        fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

        componentIsReady();

    }

    @Override
    public void onComponentsReady() {

        // Both ids are required. Without them toolbarView and miaWebView stay null and no
        // listeners are registered.
        if(webview_component_id != null && toolbar_component_id != null) { // todo: effettuare controllo a runtime + messaggio se null

            // The same "getView" message is sent to both components, and each reply is kept only
            // if it has the expected type.
            MessageModel messageModel = new MessageModel(null, null, "getView"); // todo: tipizzare l'evento

            Object toolbarResponse = getDispatcher().dispatchMessage(toolbar_component_id, messageModel);
            if(toolbarResponse != null && toolbarResponse instanceof View){
                toolbarView = (View) toolbarResponse;
            }

            Object webViewResponse = getDispatcher().dispatchMessage(webview_component_id, messageModel);
            if(webViewResponse != null && webViewResponse instanceof MIAWebView){
                miaWebView = (MIAWebView) webViewResponse;
            }
        }

        if(toolbarView != null && miaWebView != null) {

            miaWebView.addWebViewLoadListener(new WebViewLoadListener() {
                @Override
                public void onPageLoadStart() {

                    // During a page load, scroll events are ignored (animating is true) and the
                    // toolbar is reset. The height is re-measured each time in case layout
                    // changed.
                    scrollY = 0;
                    toolbarScrollSum = 0;
                    toolbarHeight = toolbarView != null ? toolbarView.getMeasuredHeight(): 0;
                    animating = true;

                    toolbarView.setTranslationY(0);
                }

                @Override
                public void onPageLoadEnd(String page_id) {

                    scrollY = 0;
                    toolbarScrollSum = 0;
                    toolbarHeight = toolbarView != null ? toolbarView.getMeasuredHeight(): 0;
                    animating = false;

                    toolbarView.setTranslationY(0);

                    // Tells the toolbar which page just finished loading.
                    MessageModel messageModel = new MessageModel(page_id, null, "updateStack"); // todo: scrivere tipo in modo meno hardcoded
                    getDispatcher().dispatchMessage(toolbar_component_id, messageModel);
                }

                @Override
                public void onPageLoadFail(String errorMessage) { }

            });

            // Registra uno scroll listener di pc per la miaWebView
            miaWebView.setWebViewScrollListener(new WebViewScrollListener() {

                /*

                La toolbar è animata e quindi sappiamo sempre a che altezza si trova (eventualmente con un margin top).
                È sufficiente sommare gli eventi di scroll della pagina in modo tale che quando si torna a 0 su, la toolbar è aperta.
                Il margin top della toolbar può eventualmente esseere usato come offset quando si effettua la somma e quindi
                si raggiunge lo 0 un po' prima (nel caso in cui la toolbar abbia un marginTop > 0px)
                 */

                @Override
                public void onScrolled(int dx, int dy, int oldscrollx, int oldscrolly) {

                    // The full page offset keeps accumulating even while animating. dockToNearest
                    // relies on it being 0 at the top.
                    scrollY += (dy-oldscrolly); //scrollY = webScrollSum

                    if(animating){
                        return;
                    }

                    // The toolbar moves 1 unit per 16 of page scroll, so scrolling 160 px adds 10
                    // to the sum.
                    toolbarScrollSum += (dy-oldscrolly)/16f; // todo: rendere customizzabile lo stacco elastico dello scroll

                    // Clamp the sum to the range 0 to toolbarHeight so the translation never
                    // overshoots either end.
                    if(toolbarScrollSum > toolbarHeight){ // todo: far rallentare un po' la toolbar quando si trova a toolbarScrollSum vicino a 0
                        toolbarScrollSum = toolbarHeight;
                    }

                    if(toolbarScrollSum < 0){
                        toolbarScrollSum = 0;
                    }

                    // Fraction of the toolbar height, from 0 to 1, fed to the easing curve. With a
                    // height of 56 and a sum of 28, this is 0.5.
                    float percentage = toolbarHeight > 0 ? toolbarScrollSum / toolbarHeight : 0;

                    float toolbarY = (fastOutSlowInInterpolator.getInterpolation(percentage) * toolbarHeight);

                    toolbarView.setTranslationY(toolbarY); // todo: ottimizzare quando si è in un punto in cui toolbar è in transazione lineare
                }

                @Override
                public void onScrollStateChanged(int newstate) {

                    if(animating){
                        return;
                    }

                    switch (newstate) {
                        case 1:  // touched
                            break;
                        case 3:  // idle
                            // Only the idle state (3) triggers docking. Touch and fling leave the
                            // scroll-driven position alone.
                            dockToNearest();
                            break;
                        case 2:
                            break;

                    }

                }
            });

        } // chiusura if

    }

    @Override
    public Object onMessageReceived(String sender_address, String res_name, Object content) {

        MessageModel m = new MessageModel();
        if (content instanceof MessageModel) {
            m = (MessageModel) content;
        }
        if (m.getTrigger_event().compareToIgnoreCase("foo") == 0) {
            return null; // decidere se tornare qualcosa in caso di azione da eco-/messaggio ricevuto, di solito un ritorno ci vuole
        }

        return null;
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
            Logger.onChannel(Channel.DEBUG,"# animation started !");
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            animating = false;
            // Resync the linear sum with the docked position. This is exact because the
            // interpolator maps 0 and 1 onto themselves, so 0 and toolbarHeight round-trip
            // unchanged.
            toolbarScrollSum = toolbarView.getTranslationY();
            Logger.onChannel(Channel.DEBUG,"# animation finished !");
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            animating = true;
        }
    };


    private void dockToNearest(){

        Logger.onChannel(Channel.DEBUG, "# dockToNearest called !");

        float toolbarStartY = toolbarView.getTranslationY();
        // Snap fully open (0) when the toolbar is at most halfway or the page is back at the top,
        // otherwise snap to toolbarHeight. With a height of 56, a translation of 28 docks to 0 and
        // 29 docks to 56.
        float toolbarEndY = toolbarView.getTranslationY() <= (toolbarHeight/2) || scrollY == 0 ? 0: toolbarHeight;

        // Cancel any running dock first so two animators never drive translationY at once. Cancel
        // also clears animating.
        if(translateAnimator != null && translateAnimator.isRunning()){
            translateAnimator.cancel();
        }

        translateAnimator = ObjectAnimator.ofFloat(toolbarView, "translationY", new float[]{toolbarStartY,toolbarEndY});
        translateAnimator.setDuration(225);
        translateAnimator.setStartDelay(0);
        translateAnimator.setInterpolator(fastOutSlowInInterpolator);
        translateAnimator.addListener(animatorListener);

        translateAnimator.start();
    }

    @Override
    public boolean hasUI() {
        return false;
    }
}
