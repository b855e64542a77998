/*
 * Collects stateless string helpers: phone and URL checks, null-tolerant comparisons, cleanup of
 * spaces, punctuation, HTML tags and country codes, truncation, parsing, random digits and
 * percentages. The tag helpers share the pattern "#" + Chinese or word characters + "#".
 * highlightTags turns each match into a clickable colored span whose click reports the tag without
 * its marks. colorizeTags instead wraps matches in font markup and lets Html.fromHtml render them.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.melderio.yingxia.listener.OnTagClickListener;
import com.melderio.yingxia.view.ColorClickableSpan;
import com.melderio.yingxia.view.TagMovementMethod;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
    /**
     * 是否手机号
     */
    public static boolean isPhoneNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // matches() needs the whole string: a leading 1, one character from the bracketed class,
        // then exactly nine digits, 11 characters in all.
        Pattern compile = Pattern.compile("^1[3,4,5,6,7,8,9]{1}\\d{9}$");
        return compile.matcher(str).matches();
    }

	public static boolean isUrl(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}

		Pattern compile = Pattern.compile("^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		return compile.matcher(str).matches();
	}

	public static boolean isSameString(String s1, String s2) {
		// The reference check covers two nulls, which count as equal.
		if (s1 == s2) {
			return true;
		}
		if (s1 != null && s1.equals(s2)) {
			return true;
		}
		return false;
	}

	public static boolean isSameIgnoreCase(String s1, String s2) {
		// A null s1 always gives false, even when s2 is also null.
		if (s1 != null && s1.equalsIgnoreCase(s2)) {
			return true;
		}
		return false;
	}

	public static boolean containsText(String string, String substring) {
		if (string != null && string.contains(substring)) {
			return true;
		}

		return false;
	}

	public static ArrayList<String> toList(String id) {
		// Null, empty or "[]" yield null, not an empty list.
		if (TextUtils.isEmpty(id) || id.equals("[]")) {
			return null;
		}
		StringBuilder sb = new StringBuilder(id);
		if (id.startsWith("[")) {
			sb.deleteCharAt(0);
		}
		if (id.endsWith("]")) {
			sb.deleteCharAt(sb.length() - 1);
		}

		ArrayList<String> list = new ArrayList<String>();
		// Strips one bracket at each end, then splits on commas and trims, so "[a, b]" gives [a,
		// b] and "[ ]" gives one empty string.
		for (String s : sb.toString().split(",")) {
			list.add(s.trim());
		}
		return list;
	}

	public static String removeSpaces(String str) {
		return str == null ? null : str.replace(" ", "");
	}

	public static String normalizePhone(String str) {
		// The order of steps matters: "0086-12345" loses '-' and '+', then leading zeros
		// ("8612345"), then one leading 86, giving "12345".
		return str == null ? null : str.replace(" ", "").replace("-", "").replace("+", "").replaceFirst("^0*", "").replaceFirst("^86", "");
	}
	
	/**
	 * 去掉括号 句号 双引号等符号
	 */
	public static String removePunctuation(String str) {
		if (str == null) {
			return null;
		}
		// Drops full-width Chinese punctuation, spaces, '-', ':' and ',' literally.
		str = str.replace("《", "").replace("》", "").replace("！", "").replace("￥", "").replace("【", "").replace("】", "").replace("（", "")
				.replace("）", "").replace("－", "").replace("；", "").replace("：", "").replace("”", "").replace("“", "").replace("。", "")
				.replace("，", "").replace("、", "").replace("？", "").replace(" ", "").replace("-", "").replace(":", "").replace(",", "");
		// Then removes the ASCII characters . , " ? ! : ' with a single pattern.
		Pattern p = Pattern.compile("[.,\"\\?!:']");
		Matcher m = p.matcher(str);

		return m.replaceAll("");
	}

	public static String stripHtml(String str) {
		if (!TextUtils.isEmpty(str)) {
			// Each run from '<' up to the last '>' before the next '<' is removed, so "<b>x</b>"
			// becomes "x"; null or empty input is returned unchanged.
			return str.replaceAll("<[.[^<]]*>", "");
		} else
			return str;
	}

	public static String removeCountryCode(String str) {
		// A "86" prefix is stripped with or without a '+', so "+8612" and "8612" both give "12".
		if (str.startsWith("+")) {
			str = str.substring(1);
		}
		if (str.startsWith("86")) {
			str = str.substring(2);
		}

		return str;
	}

	public static String ellipsize(String text, int limit) {
		// The limit counts kept characters before "...": "abcdefg" with limit 5 gives "abcde...";
		// a limit of 0 or less leaves the text unchanged.
		if (text != null && limit > 0 && text.length() > limit) {
			return text.substring(0, limit) + "...";
		}
		return text;
	}

	/**
	 * Cuts off the start of the text so that at most maxLength characters
	 * remain before the first occurrence of the substring. If the substring
	 * starts within the first maxLength characters or is not found, the full
	 * text is returned.
	 * 
	 * @param text
	 *            the original text.
	 * @param substring
	 *            the substring to truncate before.
	 * @param maxLength
	 *            the maximum number of characters kept before the substring.
	 * @return the text, prefixed with "..." when it was cut.
	 */
	public static String truncateBefore(String text, String substring, int maxLength) {
		if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(substring)) {

			int index = text.indexOf(substring);

			// With the substring at index 10 and maxLength 4, the result is "..." followed by the
			// text from index 6; a missing substring gives -1 and leaves the text unchanged.
			if (index > maxLength) {
				text = "..." + text.substring(index - maxLength);
			}
		}

		return text;
	}

	public static Long parseLong(String s) {
		Long l = null;

		try {
			// Any failure, including null or non-numeric input, is printed and returns null
			// instead of throwing.
			l = Long.valueOf(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return l;
	}

	public static String toStringSafe(Object o) {
		return o != null ? o.toString() : "";
	}

	public static String randomDigits(int length) {
		Random r = new Random();
		// (1 + r) * 10^length lies in [10^length, 2*10^length), so its text has a leading '1' that
		// is cut off; length 3 with r = 0.0427 gives 1042, then "042", keeping leading zeros.
		String k = String.valueOf((int) ((1 + r.nextDouble()) * Math.pow(10, length)));
		return k.substring(1, length + 1);
	}

	public static String formatPercent(int n, int total) {
		DecimalFormat format = new DecimalFormat("##0.00");
		// Float division, then two fixed decimals: 1 of 3 gives "33.33%".
		float percent = (float) n / total * 100;
		return format.format(percent) + "%";
	}

	public static String maskPhoneNumber(String phone) {
		if (isPhoneNumber(phone)) {
			// The lookahead matches the four digits just before the last four, so "13900001111"
			// becomes "139****1111"; input that fails isPhoneNumber is returned unchanged.
			return phone.replaceAll("\\d{4}(?=[\\d]{4}$)", "****");
		} else {
			return phone;
		}
	}

	public static String toTagString(ArrayList<String> tags) {
		StringBuilder sb = new StringBuilder();
		// Empty entries are skipped and each other tag is wrapped on both sides, so [a, "", b]
		// gives "#a##b#".
		if (CollectionUtils.size(tags) > 0) {
			for (String tag : tags) {
				if(!TextUtils.isEmpty(tag)){
					sb.append("#").append(tag).append("#");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 通过解释字符串获取标签,点击时会用相应的颜色
	 */
	public static CharSequence highlightTags(Context resource, TextView textView, String rawText, int normalColor,
			int clickedColor, final OnTagClickListener listener) {
		SpannableString sp = new SpannableString(rawText);

		// 将#...#更换成链接
		final Pattern tagPattern = Pattern.compile("#[\u4E00-\u9FA5\\w]+#");
		Matcher matcher = tagPattern.matcher(sp);

		// 有tag,设置一个movementMethod，事件可以被拦截，由span拦截
		if (matcher.find()) {
			// The movement method is set only when at least one tag exists, so text without tags
			// keeps the view's current movement method.
			textView.setMovementMethod(TagMovementMethod.getInstance());
			matcher.reset();
		}
		
		// 更改各个tag的文本
		int startPosition = 0;
		// find(int) restarts the search at startPosition, which moves past each tag's closing '#';
		// in "#a#b#" only "#a#" matches, since the search resumes at "b#".
		while (matcher.find(startPosition)) {
			final String tag = matcher.group();
			if (tag != null) {
				final int start = matcher.start();
				startPosition = start + tag.length();

				ClickableSpan tagSpan = new ColorClickableSpan(normalColor, clickedColor) {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							// The listener gets the tag without its surrounding '#' marks.
							listener.onTagClick(tag.substring(1, tag.length() - 1));
						}
					}
				};
				// EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either
				// edge.
				sp.setSpan(tagSpan, start, start + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sp;
	}

	/**
	 * 把文本中的tag（#...#）颜色都改了
	 */
	public static CharSequence colorizeTags(String text, String color) {
		// The whole text goes through Html.fromHtml, so other markup in it is rendered too, and
		// the color value is inserted unquoted into the font tag.
		return Html.fromHtml(text.replaceAll("(" + "#[\u4E00-\u9FA5\\w]+#" + ")",
		    "<font color=" + color + ">$1</font>"));
	}
	
}
