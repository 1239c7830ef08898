/*
 * Shows exactly one page of a PagerAdapter inside a FrameLayout. setAdapter and setCurrentItem
 * only record the wanted position and request a layout. The next onMeasure destroys the page that
 * is shown and instantiates the wanted one. mCurItem is the page asked for, and mShownItem with
 * mShownObject is the page actually attached. A horizontal drag longer than a quarter of the width
 * is taken from the children, and on release it moves one page forward or back.
 */
package com.obvotix.ble.mydo.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 不预加载的 ViewPager：只建立当前页，换页时销毁原来那页（左右滑动也可换页）
 */
public class NoPreloadViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter mAdapter;
	private OnPageChangeListener mListener;
	private int mCurItem = 0;
	/**
	 * -1 means no page is attached yet, so the first measure with an adapter builds a page even
	 * when mCurItem is still 0.
	 */
	private int mShownItem = -1;
	private Object mShownObject;
	private float mDownX;

	public NoPreloadViewPager(Context context) {
		super(context);
	}

	public NoPreloadViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 只有当前页，不需要预加载的页数
	public void setOffscreenPageLimit(int limit) {
	}

	public void setAdapter(PagerAdapter adapter) {
		mAdapter = adapter;
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setCurrentItem(int item) {
		mCurItem = item;
		requestLayout();
		if (mListener != null) {
			// The listener hears the new position at once, before the next measure creates the
			// page, and it is called even when item equals the current item.
			mListener.onPageSelected(item);
		}
	}

	// 和 ViewPager 一样在测量时建立页面（不能在 Fragment 事务进行中提交）
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Pages are rebuilt only when the wanted position differs from the attached one, so
		// ordinary re-measures leave the page alone.
		if (mAdapter != null && mShownItem != mCurItem) {
			mAdapter.startUpdate(this);
			if (mShownObject != null) {
				mAdapter.destroyItem(this, mShownItem, mShownObject);
			}
			mShownObject = mAdapter.instantiateItem(this, mCurItem);
			mAdapter.setPrimaryItem(this, mCurItem, mShownObject);
			mAdapter.finishUpdate(this);
			mShownItem = mCurItem;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		// The threshold uses integer division: with a width of 1080 a move must pass 270 px. Once
		// this returns true the rest of the gesture goes to onTouchEvent instead of the child.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > getWidth() / 4;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && mAdapter != null && Math.abs(ev.getX() - mDownX) > getWidth() / 4) {
			// Moving the finger left (up x below down x) goes to the next page. Example: on page 2
			// with a width of 1080, going down at 800 and up at 300 gives 500 > 270, so page 3
			// opens if the adapter has more than 3 pages.
			int item = ev.getX() < mDownX ? mCurItem + 1 : mCurItem - 1;
			if (item >= 0 && item < mAdapter.getCount()) {
				setCurrentItem(item);
			}
		}
		// Returning true keeps this view receiving the gesture, so the ACTION_UP that decides the
		// page change arrives here.
		return true;
	}
}
