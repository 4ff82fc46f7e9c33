/*
 * Tab host that slides the outgoing and incoming tab views horizontally when the current tab
 * changes. It counts tabs as they are added. setCurrentTab uses that count to treat a move between
 * the last and first tab as a wrap-around. The animations are loaded once in the constructor and
 * can be turned off with setAnimate.
 */
package com.velrizo.android.epubreader.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.velrizo.epubreader.R;

public class CustomTabHost extends TabHost {
    /* total tab count */
    private int tabCount;
    /**
     * Left slides are used for forward moves and the last-to-first wrap; right slides are used for
     * backward moves and the first-to-last wrap.
     */
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    private boolean animate = true;

    public CustomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);

        slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
    }

    @Override
    public void addTab(TabSpec tabSpec) {
        // Only tabs added through this method are counted, and nothing in this class lowers the
        // count.
        ++tabCount;
        super.addTab(tabSpec);
    }

    public void setAnimate(boolean val) {
        animate = val;
    }

    @Override
    public void setCurrentTab(int index) {
        // The old index is read before the switch, because afterwards getCurrentTab returns the
        // new one.
        int current = getCurrentTab();

        // wrapping from the last tab to the first slides left, from the first to the last slides right
        if (animate && getCurrentView() != null) {
            // With 4 tabs, going from 3 to 0 slides left as if moving forward, and going from 0 to
            // 3 slides right.
            if (current == tabCount - 1 && index == 0) {
                getCurrentView().startAnimation(slideLeftOut);
            } else if (current == 0 && index == tabCount - 1) {
                getCurrentView().startAnimation(slideRightOut);
            } else if (index > current) {
                getCurrentView().startAnimation(slideLeftOut);
            } else if (index < current) {
                getCurrentView().startAnimation(slideRightOut);
            }
        }

        // The out animation runs on the old view before the switch, and the in animation runs on
        // the new view after it.
        super.setCurrentTab(index);

        if (animate && getCurrentView() != null) {
            if (current == tabCount - 1 && index == 0) {
                getCurrentView().startAnimation(slideLeftIn);
            } else if (current == 0 && index == tabCount - 1) {
                getCurrentView().startAnimation(slideRightIn);
            } else if (index > current) {
                getCurrentView().startAnimation(slideLeftIn);
            } else if (index < current) {
                getCurrentView().startAnimation(slideRightIn);
            }
        }
    }
}
