/*
 * Builds new Animation objects that pop a view in and out by scaling it around its own centre, and
 * that slide a panel up from its bottom edge or down past it. Each call returns a new instance
 * with only its duration set.
 */
package com.melderio.yingxia.util;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 按钮出现/消失（缩放）以及输入面板滑入/滑出的动画，时长单位ms
 */
public class AnimFactory {

	public static Animation showAnimation(long duration) {
		// The pivot is 0.5 of the view's own width and height, so the view grows from the centre
		// outward instead of from the top-left corner.
		Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		return animation;
	}

	public static Animation hideAnimation(long duration) {
		Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * 面板从下方滑入
	 */
	public static Animation panelShowAnimation(long duration) {
		// The Y offset runs from 1 to 0 times the view's own height: a 300px panel starts 300px
		// below its place and ends in place, while X stays at 0.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * 面板向下方滑出
	 */
	public static Animation panelHideAnimation(long duration) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		animation.setDuration(duration);
		return animation;
	}
}
