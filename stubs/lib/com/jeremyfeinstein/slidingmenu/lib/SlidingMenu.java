// Stand-in for the unserved SlidingMenu library (com.jeremyfeinstein.slidingmenu), written for Dolp
// from its callers: a FrameLayout holding the content view and, on top of it, the behind view (the menu).
// The menu is hidden until toggle() opens it; open, the content moves right by the behind width so the
// menu shows beside it. Mode, shadow, fade, touch mode and scroll scale are only stored.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mAbove;
    private final FrameLayout mBehind;
    private boolean mMenuShowing;
    private int mBehindWidth;
    private int mMode;
    private int mShadowWidth;
    private float mFadeDegree;
    private int mTouchModeAbove;
    private float mBehindScrollScale;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mAbove = new FrameLayout(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.GONE);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        // The menu opens at once with no slide animation, while the library animates it.
        mAbove.setTranslationX(mBehindWidth);
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        mBehind.setVisibility(View.GONE);
        mAbove.setTranslationX(0);
        if (mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        ViewGroup.LayoutParams lp = mBehind.getLayoutParams();
        lp.width = width;
        mBehind.setLayoutParams(lp);
        if (mMenuShowing) {
            mAbove.setTranslationX(width);
        }
    }

    public void setMode(int mode) {
        // Only stored here; in the library the mode chooses which side the menu opens from.
        mMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        // Only stored: this stub handles no touches at all, while the library lets a drag in the
        // chosen area open the menu.
        mTouchModeAbove = mode;
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }
}
