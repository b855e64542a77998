/*
 * Turns bracketed emoticon codes such as [OK] in chat text into inline images and builds the grid
 * pages for picking them. A static initializer fills EMOTION_MAP, in insertion order, from code to
 * drawable id, then copies its keys into EMOTION_NAMES so a grid position maps to a code and the
 * code maps to an image. The toEmotionText overloads pick a pixel size from dimension resources
 * and pass it to buildEmotionSpans, which scans the text with a regex and lays an EmotionSpan over
 * each known code. createEmotionGrid makes one seven-column page backed by EmotionAdapter.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.listener.MoveTouchListener;
import com.melderio.yingxia.view.EmotionSpan;
import com.melderio.yingxia.viewadapter.EmotionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionUtils {

	/**
	 * Matches the shortest run of non-whitespace inside square brackets, so "[a][b]" gives two
	 * matches and "[a b]" none; group 0 keeps the brackets, which is the form the map keys use.
	 */
	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[(\\S+?)\\]");

	public static final int ROWS_PER_PAGE = 5;

	/**
	 * Not final, so any code can change it at run time.
	 */
	public static int PAGE_SIZE = 20;

	/**
	 * Equal to the 91 entries the static initializer puts into EMOTION_MAP.
	 */
	public static final int EMOTION_COUNT = 91;

	/**
	 * 表情名称与drawable资源的对应关系
	 */
	public static Map<String, Integer> EMOTION_MAP;

	/**
	 * 表情名称列表
	 */
	public static List<String> EMOTION_NAMES;

	public static int getEmotionResId(String emotionName) {
		// Unknown codes give -1, which buildEmotionSpans treats as leaving the text unchanged;
		// EMOTION_MAP is public and not final, so replacing it changes every lookup.
		Integer result = EMOTION_MAP.get(emotionName);
		return result != null ? result.intValue() : -1;
	}

	public static String getEmotionName(int position) {
		// Positions follow the map's insertion order; with the list built by the static
		// initializer, a position outside 0 to 90 throws IndexOutOfBoundsException from List.get.
		return EMOTION_NAMES.get(position);
	}

	public static CharSequence toEmotionText(Context context, String text) {
		// The default emoticon size is used for both width and height.
		int size = context.getResources().getDimensionPixelSize(
				R.dimen.chat_content_emotion_size_default);
		return buildEmotionSpans(context, text, size, size);
	}

	public static CharSequence toEmotionText(Context context, String text,
			boolean small) {
		int size = context.getResources().getDimensionPixelSize(
				small ? R.dimen.chat_content_emotion_size_small
							: R.dimen.chat_content_emotion_size_default);
		return buildEmotionSpans(context, text, size, size);
	}

	/**
	 * 将指定文本中的表情文本替换成spannable对象
	 * 
	 * @param emotionWidth
	 *            表情图的高（以宽作为高进行缩放）
	 * @param emotionHeight
	 *            表情图的宽（以高作为宽进行缩放）
	 */
	private static CharSequence buildEmotionSpans(Context context, String text, int emotionWidth, int emotionHeight) {
		// Only a text that both starts with [ and ends with ] gets a trailing space, so "[OK]"
		// becomes "[OK] " and its span no longer reaches the last character.
		if (text.startsWith("[") && text.endsWith("]")) {
			text += " ";
		}
		SpannableString spannableString = SpannableString.valueOf(text);
		Matcher matcher = EMOTION_PATTERN.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group(0);
			int start = matcher.start();
			int end = matcher.end();
			int length = end - start;
			// Matches of eight or more characters, brackets included, are skipped before any
			// lookup; the longest map keys, such as [乒乓球], are five characters long.
			if (length >= 8) {
				continue;
			}
			int emotionResId = getEmotionResId(key);
			if (emotionResId != -1) {
				// Each occurrence decodes its drawable again, and a null bitmap leaves that code
				// as plain text.
				Bitmap emotion = BitmapFactory.decodeResource(
						context.getResources(), emotionResId);
				if (emotion != null) {
					int emotionImageWidth = emotion.getWidth();
					int emotionImageHeight = emotion.getHeight();
					Matrix matrix = new Matrix();
					// With equal width and height, as both toEmotionText overloads pass, a 64 by
					// 64 image and a size of 40 give a scale of 0.625 on each axis and a 40 by 40
					// bitmap.
					float scaleX = emotionHeight / (float) emotionImageHeight;
					float scaleY = emotionWidth / (float) emotionImageWidth;
					matrix.postScale(scaleX, scaleY);
					emotion = Bitmap.createBitmap(emotion, 0, 0,
							emotionImageWidth, emotionImageHeight, matrix, true);
					// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code out of
					// the image span.
					spannableString.setSpan(
							new EmotionSpan(context, emotion),
							start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spannableString;
	}
	
	public static GridView createEmotionGrid(Context context, int page) {
		Resources resources = context.getResources();
		int gridViewHeight = resources.getDimensionPixelSize(R.dimen.emotion_gridview_height);
		int iconHeight = resources.getDimensionPixelSize(R.dimen.emotion_icon_height);
		// Height left after three icon rows is split into four equal gaps, top padding, two gaps
		// between rows and bottom padding: a 300 px grid with 80 px icons gives (300 - 240) / 4 =
		// 15 px.
		int verticalSpacing = (gridViewHeight - iconHeight * 3) / 4;

		GridView gridView = new GridView(context);
		// Seven columns per page; the page index is passed on to EmotionAdapter.
		gridView.setNumColumns(7);
		// A transparent selector removes the default pressed highlight, and the transparent
		// background and cache colour hint keep the grid see-through.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 选中的样式
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setCacheColorHint(Color.TRANSPARENT);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		gridView.setLayoutParams(params);
		gridView.setGravity(Gravity.CENTER);
		gridView.setPadding(0, verticalSpacing, 0, verticalSpacing); // 表情按钮的间距
	    gridView.setHorizontalSpacing(1);
	    gridView.setVerticalSpacing(verticalSpacing);
	    gridView.setAdapter(new EmotionAdapter(context, page)); // 把表情适配器绑定到网格上
	  
	    gridView.setOnTouchListener(new MoveTouchListener());
		return gridView;
	}

	static {
		// Runs once when the class is initialised, so the map and list are filled before any
		// static method here can read them; LinkedHashMap keeps insertion order, which becomes the
		// index order of EMOTION_NAMES.
		EMOTION_MAP = new LinkedHashMap<String, Integer>();
		EMOTION_MAP.put("[呲牙]", R.drawable.f_static_000);
		EMOTION_MAP.put("[调皮]", R.drawable.f_static_001);
		EMOTION_MAP.put("[流汗]", R.drawable.f_static_002);
		EMOTION_MAP.put("[偷笑]", R.drawable.f_static_003);
		EMOTION_MAP.put("[再见]", R.drawable.f_static_004);
		EMOTION_MAP.put("[敲打]", R.drawable.f_static_005);
		EMOTION_MAP.put("[擦汗]", R.drawable.f_static_006);
		EMOTION_MAP.put("[猪头]", R.drawable.f_static_007);
		EMOTION_MAP.put("[玫瑰]", R.drawable.f_static_008);
		EMOTION_MAP.put("[流泪]", R.drawable.f_static_009);
		EMOTION_MAP.put("[大哭]", R.drawable.f_static_010);
		EMOTION_MAP.put("[嘘]", R.drawable.f_static_011);
		EMOTION_MAP.put("[酷]", R.drawable.f_static_012);
		EMOTION_MAP.put("[抓狂]", R.drawable.f_static_013);
		EMOTION_MAP.put("[委屈]", R.drawable.f_static_014);
		EMOTION_MAP.put("[便便]", R.drawable.f_static_015);
		EMOTION_MAP.put("[炸弹]", R.drawable.f_static_016);
		EMOTION_MAP.put("[菜刀]", R.drawable.f_static_017);
		EMOTION_MAP.put("[可爱]", R.drawable.f_static_018);
		EMOTION_MAP.put("[色]", R.drawable.f_static_019);	
		EMOTION_MAP.put("[害羞]", R.drawable.f_static_020);
		EMOTION_MAP.put("[得意]", R.drawable.f_static_021);	
		EMOTION_MAP.put("[吐]", R.drawable.f_static_022);	
		EMOTION_MAP.put("[微笑]", R.drawable.f_static_023);
		EMOTION_MAP.put("[发怒]", R.drawable.f_static_024);	
		EMOTION_MAP.put("[尴尬]", R.drawable.f_static_025);
		EMOTION_MAP.put("[惊恐]", R.drawable.f_static_026);	
		EMOTION_MAP.put("[冷汗]", R.drawable.f_static_027);	
		EMOTION_MAP.put("[爱心]", R.drawable.f_static_028);	
		EMOTION_MAP.put("[示爱]", R.drawable.f_static_029);	
		EMOTION_MAP.put("[白眼]", R.drawable.f_static_030);	
		EMOTION_MAP.put("[傲慢]", R.drawable.f_static_031);	
		EMOTION_MAP.put("[难过]", R.drawable.f_static_032);	
		EMOTION_MAP.put("[惊讶]", R.drawable.f_static_033);
		EMOTION_MAP.put("[疑问]", R.drawable.f_static_034);
		EMOTION_MAP.put("[睡]", R.drawable.f_static_035);
		EMOTION_MAP.put("[亲亲]", R.drawable.f_static_036);
		EMOTION_MAP.put("[憨笑]", R.drawable.f_static_037);
		EMOTION_MAP.put("[衰]", R.drawable.f_static_039);
		EMOTION_MAP.put("[撇嘴]", R.drawable.f_static_040);
		EMOTION_MAP.put("[阴险]", R.drawable.f_static_041);
		EMOTION_MAP.put("[奋斗]", R.drawable.f_static_042);
		EMOTION_MAP.put("[发呆]", R.drawable.f_static_043);
		EMOTION_MAP.put("[右哼哼]", R.drawable.f_static_044);
		EMOTION_MAP.put("[拥抱]", R.drawable.f_static_045);
		EMOTION_MAP.put("[坏笑]", R.drawable.f_static_046);
		EMOTION_MAP.put("[鄙视]", R.drawable.f_static_048);
		EMOTION_MAP.put("[晕]", R.drawable.f_static_049);
		EMOTION_MAP.put("[大兵]", R.drawable.f_static_050);
		EMOTION_MAP.put("[可怜]", R.drawable.f_static_051);
		EMOTION_MAP.put("[强]", R.drawable.f_static_052);
		EMOTION_MAP.put("[弱]", R.drawable.f_static_053);
		EMOTION_MAP.put("[握手]", R.drawable.f_static_054);
		EMOTION_MAP.put("[胜利]", R.drawable.f_static_055);
		EMOTION_MAP.put("[抱拳]", R.drawable.f_static_056);
		EMOTION_MAP.put("[凋谢]", R.drawable.f_static_057);
		EMOTION_MAP.put("[饭]", R.drawable.f_static_058);
		EMOTION_MAP.put("[蛋糕]", R.drawable.f_static_059);
		EMOTION_MAP.put("[西瓜]", R.drawable.f_static_060);
		EMOTION_MAP.put("[啤酒]", R.drawable.f_static_061);
		EMOTION_MAP.put("[飘虫]", R.drawable.f_static_062);
		EMOTION_MAP.put("[勾引]", R.drawable.f_static_063);
		EMOTION_MAP.put("[OK]", R.drawable.f_static_064);
		EMOTION_MAP.put("[爱你]", R.drawable.f_static_065);
		EMOTION_MAP.put("[咖啡]", R.drawable.f_static_066);
		EMOTION_MAP.put("[钱]", R.drawable.f_static_067);
		EMOTION_MAP.put("[月亮]", R.drawable.f_static_068);
		EMOTION_MAP.put("[刀]", R.drawable.f_static_070);
		EMOTION_MAP.put("[差劲]", R.drawable.f_static_072);
		EMOTION_MAP.put("[拳头]", R.drawable.f_static_073);
		EMOTION_MAP.put("[心碎]", R.drawable.f_static_074);
		EMOTION_MAP.put("[太阳]", R.drawable.f_static_075);
		EMOTION_MAP.put("[礼物]", R.drawable.f_static_076);
		EMOTION_MAP.put("[足球]", R.drawable.f_static_077);
		EMOTION_MAP.put("[骷髅]", R.drawable.f_static_078);
		EMOTION_MAP.put("[闪电]", R.drawable.f_static_080);
		EMOTION_MAP.put("[饥饿]", R.drawable.f_static_081);
		EMOTION_MAP.put("[困]", R.drawable.f_static_082);
		EMOTION_MAP.put("[咒骂]", R.drawable.f_static_083);
		EMOTION_MAP.put("[折磨]", R.drawable.f_static_084);
		EMOTION_MAP.put("[抠鼻]", R.drawable.f_static_085);
		EMOTION_MAP.put("[鼓掌]", R.drawable.f_static_086);
		EMOTION_MAP.put("[糗大了]", R.drawable.f_static_087);
		EMOTION_MAP.put("[左哼哼]", R.drawable.f_static_088);
		EMOTION_MAP.put("[哈欠]", R.drawable.f_static_089);	
		EMOTION_MAP.put("[快哭了]", R.drawable.f_static_090);
		EMOTION_MAP.put("[吓]", R.drawable.f_static_091);
		EMOTION_MAP.put("[篮球]", R.drawable.f_static_092);
		EMOTION_MAP.put("[乒乓球]", R.drawable.f_static_093);
		EMOTION_MAP.put("[NO]", R.drawable.f_static_094);
		EMOTION_MAP.put("[闭嘴]", R.drawable.f_static_106);

		// The keys are copied once, so entries added to EMOTION_MAP later do not appear in this
		// list.
		EMOTION_NAMES = new ArrayList<String>(EMOTION_MAP.keySet());
	}
}
