/*
 * Groups small view helpers: fetching a pager page's fragment, setting margins, animating children
 * and visibility changes, and scrolling a ScrollView to the top after a delay. Each visibility
 * helper checks the current state first and does nothing if the view is already in the target
 * state.
 */
package com.melderio.yingxia.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ScrollView;

public class ViewUtils {
	/**
	 * Delay in milliseconds used by scrollToTop.
	 */
	public static final long	DEFAULT_DELAY	= 100;

	/**
	 * 取得viewpager的某个fragment
	 */
	public static Fragment getPagerFragment(ViewPager viewPager, int idx) {
		if (viewPager != null) {
			PagerAdapter pagerAdapter = viewPager.getAdapter();
			// Any adapter that is not a FragmentPagerAdapter, or a null pager, returns null.
			if (pagerAdapter != null && pagerAdapter instanceof FragmentPagerAdapter) {
				FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) pagerAdapter;
				if (idx >= 0 && idx < fragmentPagerAdapter.getCount()) {
					// getItem is the adapter's factory method, so the result depends on the
					// subclass and need not be the fragment the pager is showing.
					return fragmentPagerAdapter.getItem(idx);
				}
			}
		}

		return null;
	}

	/**
	 * 设置view的前后左右margin
	 */
	public static void setMargins2(View v, int left, int top, int right, int bottom) {
		// Layout params without margins are left as they are, silently.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(left, top, right, bottom);
			// Needed so the changed margins are applied in the next layout pass.
			v.requestLayout();
		}
	}

	/**
	 * 让listview/gridview等的item以动画方式出现
	 */
	public static void startChildrenAnimation(ViewGroup container, Animation a) {
		if (container != null) {
			int count = container.getChildCount();

			for (int i = 0; i < count; i++) {
				View v = container.getChildAt(i);
				// Every child shares the same Animation object, and startNow is called again for
				// each one.
				v.setAnimation(a);
				a.startNow();
			}
		}
	}

	/**
	 * 显示一个view过程中加个动画
	 */
	public static void showWithAnimation(View view, Animation a) {
		// Skipped when already visible so the animation does not replay.
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.setAnimation(a);
			a.startNow();
		}
	}

	public static void hideInvisibleWithAnimation(View view, Animation a) {
		if (view.getVisibility() != View.INVISIBLE) {
			view.setAnimation(a);
			a.startNow();

			// The animation is attached before the view is hidden.
			view.setVisibility(View.INVISIBLE);
		}
	}

	public static void hideGoneWithAnimation(View view, Animation a) {
		if (view.getVisibility() != View.GONE) {
			view.setAnimation(a);
			a.startNow();
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 滚动scrollview到顶部
	 */
	public static void scrollToTop(ScrollView scrollView) {
		// Uses DEFAULT_DELAY, 100 ms.
		scrollToTopDelayed(scrollView, DEFAULT_DELAY);
	}

	/**
	 * 滚动scrollview到顶部
	 */
	public static void scrollToTopDelayed(final ScrollView scrollView, long delay) {
		if (scrollView != null) {

			// Posted to the view's message queue, so the scroll runs on the UI thread after the
			// delay; a null view does nothing.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			}, delay);
		}
	}
}
