/*
 * Shows the share targets as a panel that slides up from the bottom over a fading layer.
 * onCreateView sizes the panel, then a TaskBuilder task fetches the ordered targets from
 * PackageRetriever, cuts them into SharePageFragment pages and installs them in a ShareViewPager
 * with its indicator. Every page gets this fragment as its callback, and onFragmentLoaded counts
 * the reports; when the count reaches the page count, isReady() holds and the panel opens. open()
 * and close() run the paired slide and fade animators built in onViewCreated. setSharePanel must
 * be called before the view is created, because the task passes the panel to getShareablePackages
 * and clicks are forwarded to it.
 */
package com.zentetix.miacore.social;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisFrameLayout;

import java.util.ArrayList;

public class ShareFragment extends Fragment implements SharePageFragmentInterface {

    /**
     * Page components in display order; rebuilt by the work operation each time the view is
     * created and read by the post operation.
     */
    private ArrayList<SharePageComponent> data;
    /**
     * Together with fragmentsLoadedCount this decides isReady(); both start at 0, so isReady() is
     * already true before any page exists and stays true when there are no targets.
     */
    private int fragmentsCreatedCount;
    private int fragmentsLoadedCount;
    private View root;
    private ShareAdapter shareAdapter;
    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;
    private ObjectAnimator colorIn;
    private ObjectAnimator colorOut;
    /**
     * Distance the panel slides, also used as the panel's height, so shifting the parent layout by
     * it moves the panel down by its whole height.
     */
    private float translationYQty;
    /**
     * Static, so shared by every instance and overwritten each time pages are built: portrait
     * gives 2 rows of 4, landscape 1 row of 6.
     */
    private static int ROWS_PER_PAGE;
    private static int COLUMNS_PER_PAGE;
    private ShareViewPager shareViewPager;
    private LinearLayout parentLayout;
    private ShareViewPagerIndicator shareViewPagerIndicator;
    private LinearLayout panelLayout;
    private LinearLayout clickableLayout;
    private CantTouchThisFrameLayout touchLockingLayout;
    private SharePanel sharePanel;
    /**
     * Listeners
     */

    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            clickableLayout.setVisibility(View.VISIBLE);
            touchLockingLayout.setVisibility(View.VISIBLE);
            parentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onOpened();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Attached only to the slide-out animator; setting the layouts to GONE at the end stops the
     * fading layer from taking touches while the panel is closed.
     */
    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            clickableLayout.setVisibility(View.GONE);
            touchLockingLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            onClosed();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public static ShareFragment newInstance() {

        Bundle args = new Bundle();

        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.share_fragment, null);
        // Integer halves: a 1920 px screen with a 144 px navigation bar gives 960 + 72 = 1032.
        translationYQty = getResources().getDisplayMetrics().heightPixels / 2 + getNavigationBarHeight() / 2;
        touchLockingLayout = root.findViewById(R.id.touch_locking_layout);
        clickableLayout = root.findViewById(R.id.clickable_layout);
        parentLayout = root.findViewById(R.id.parent_layout);
        panelLayout = root.findViewById(R.id.panel_layout);
        // Bottom padding equal to the navigation bar height keeps the pages above that area.
        panelLayout.setPadding(0, 0, 0, getNavigationBarHeight());
        shareViewPager = root.findViewById(R.id.share_view_pager);

        shareViewPagerIndicator = root.findViewById(R.id.share_view_pager_indicator);

        panelLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) translationYQty));

        // Taps outside the panel close it, but only when it is fully open and not animating.
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpened()) close();
            }
        });

        // An empty listener still makes the panel clickable, so taps on it are consumed instead of
        // reaching views behind it.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        new TaskBuilder()
                .addPreOperation(new TaskBuilder.PreOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "# PreOperation.doWork()");
                    }
                })
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "# WorkOperation.doWork()");
                        data = new ArrayList<>();
                        ArrayList<ResolveInfo> list = PackageRetriever.getShareablePackages(getActivity(), sharePanel);
                        ArrayList<ResolveInfo> currentSet = new ArrayList<>();

                        ROWS_PER_PAGE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 1;
                        COLUMNS_PER_PAGE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 4 : 6;

                        // split the packages into pages of ROWS_PER_PAGE * COLUMNS_PER_PAGE entries
                        int execution = 0;
                        for (int i = 0; i < list.size(); i++) {
                            if (execution == 0)
                                currentSet = new ArrayList<>();
                            currentSet.add(list.get(i));
                            execution++;
                            // A page is emitted when it is full or at the last entry: 19 targets
                            // in portrait give pages of 8, 8 and 3, and an empty list gives no
                            // pages.
                            if (execution == ROWS_PER_PAGE * COLUMNS_PER_PAGE || i == list.size() - 1) {
                                SharePageFragment page = SharePageFragment.newInstance();
                                page.setRows(ROWS_PER_PAGE);
                                page.setColumns(COLUMNS_PER_PAGE);
                                // Read before the add, so the index equals the page's position in
                                // data.
                                page.setPageIndex(data.size());
                                page.setResolveInfos(currentSet);
                                data.add(new SharePageComponent(page, data.size()));
                                execution = 0;
                            }
                        }
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "# PostOperation.doWork()");

                        // Reset here so that pages reporting afterwards count up to the new total.
                        fragmentsCreatedCount = data.size();
                        fragmentsLoadedCount = 0;

                        // Each page reports loading and clicks back through onFragmentLoaded and
                        // onIntentClicked.
                        for (int i = 0; i < data.size(); i++)
                            ((SharePageFragment) data.get(i).getFragment()).setSharePageFragmentInterface(ShareFragment.this);

                        shareAdapter = new ShareAdapter(getChildFragmentManager(), data);
                        shareViewPager.setScrollingEnabled(true);
                        // A limit equal to the page count keeps every page instantiated, not just
                        // the neighbours of the current one.
                        shareViewPager.setOffscreenPageLimit(data.size());
                        shareViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.default_margin));
                        shareViewPager.setAdapter(shareAdapter);

                        shareViewPager.setOnPageChangeListener(shareViewPagerIndicator);
                        shareViewPagerIndicator.setAdapter(shareAdapter);

                        shareAdapter.notifyDataSetChanged();
                    }
                })
                .build()
                .run();

        // The animators do not exist yet, so this only sets the hidden starting state: shifted
        // down by translationYQty, with the fading layer transparent.
        onClosed();

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Slide and fade animators share a 400 ms duration and a 100 ms delay, so they finish
        // together; only the slide animators carry listeners.
        animatorIn = ObjectAnimator.ofFloat(parentLayout, "translationY", new float[]{translationYQty, 0});
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorIn.setDuration(400);
        animatorIn.setStartDelay(100);
        animatorIn.addListener(listenerIn);

        animatorOut = ObjectAnimator.ofFloat(parentLayout, "translationY", new float[]{0, translationYQty});
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut.setDuration(400);
        animatorOut.setStartDelay(100);
        animatorOut.addListener(listenerOut);

        colorIn = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", new float[]{0, 1});
        colorIn.setInterpolator(new FastOutSlowInInterpolator());
        colorIn.setDuration(400);
        colorIn.setStartDelay(100);
        colorOut = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", new float[]{1, 0});
        colorOut.setInterpolator(new FastOutSlowInInterpolator());
        colorOut.setDuration(400);
        colorOut.setStartDelay(100);
    }

    @Override
    public void onFragmentLoaded() {
        // Clamped so that extra reports cannot push the count past the page total, where the
        // equality in isReady() would never hold again.
        fragmentsLoadedCount++;
        if (fragmentsLoadedCount > fragmentsCreatedCount)
            fragmentsLoadedCount = fragmentsCreatedCount;
        // The report that completes the count opens the panel automatically.
        if (isReady())
            open();
    }

    @Override
    public void onIntentClicked(ResolveInfo info) {
        sharePanel.dispatch(info, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.onChannel(Channel.DEBUG, "# SHAREFRAGMENT > requestCode : " + requestCode + ", resultCode : " + resultCode);
    }

    private int getNavigationBarHeight() {
        // getIdentifier returns 0 when the platform has no such dimension, which gives a height of
        // 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public void open() {
        Logger.onChannel(Channel.DEBUG, "# open");
        // Ignored until every page has reported loading.
        if (!isReady())
            return;
        // Cancelling a slide-out runs listenerOut's end handler, which snaps to the closed
        // position before the slide-in starts.
        stopOutAnimations();
        startInAnimations();
    }

    public void close() {
        if (!isReady())
            return;
        Logger.onChannel(Channel.DEBUG, "# close");
        stopInAnimations();
        startOutAnimations();
    }

    /**
     * Fixes translation and alpha to their open values even when the slide-in was cut short by a
     * cancel.
     */
    public void onOpened() {
        Logger.onChannel(Channel.DEBUG, "# onOpened");
        stopInAnimations();
        stopOutAnimations();
        parentLayout.setTranslationY(0);
        touchLockingLayout.setAlpha(1);
    }

    public void onClosed() {
        Logger.onChannel(Channel.DEBUG, "# onClosed");
        stopInAnimations();
        stopOutAnimations();
        parentLayout.setTranslationY(translationYQty);
        touchLockingLayout.setAlpha(0);
    }

    private void stopInAnimations() {
        if (animatorIn != null && animatorIn.isStarted())
            animatorIn.cancel();
        if (colorIn != null && colorIn.isStarted())
            colorIn.cancel();
    }

    private void stopOutAnimations() {
        if (animatorOut != null && animatorOut.isStarted())
            animatorOut.cancel();
        if (colorOut != null && colorOut.isStarted())
            colorOut.cancel();
    }

    private void startInAnimations() {
        // Checking isRunning keeps a repeated call from restarting an animation that is already
        // running.
        if (animatorIn != null && !animatorIn.isRunning())
            animatorIn.start();
        if (colorIn != null && !colorIn.isRunning())
            colorIn.start();
    }

    private void startOutAnimations() {
        if (animatorOut != null && !animatorOut.isRunning())
            animatorOut.start();
        if (colorOut != null && !colorOut.isRunning())
            colorOut.start();
    }

    public boolean isAnimating() {
        return (animatorIn != null && animatorIn.isRunning() || animatorOut != null && animatorOut.isRunning() || colorIn != null && colorIn.isRunning() || colorOut != null && colorOut.isRunning());
    }

    /**
     * Only a translation of exactly 0 counts as open; during any animation the panel is neither
     * open nor closed.
     */
    public boolean isOpened() {
        return !isAnimating() && parentLayout.getTranslationY() == 0;
    }

    public boolean isClosed() {
        return !isAnimating() && parentLayout.getTranslationY() > 0;
    }

    public boolean isReady() {
        return fragmentsLoadedCount == fragmentsCreatedCount;
    }

    public void setSharePanel(SharePanel sharePanel) {
        this.sharePanel = sharePanel;
    }
}
