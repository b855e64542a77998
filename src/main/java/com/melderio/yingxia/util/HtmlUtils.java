/*
 * Builds HTML fragments and styled text: keyword highlighting through font tags parsed by
 * Html.fromHtml, simple tag wrappers, regex extraction of attribute values, and toHtmlBody, which
 * splits text into lines and turns each into paragraphs, giving img tags paragraphs of their own
 * and passing other text through Linkifier.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	/**
	 * 高亮显示指定关键字
	 */
	public static Spanned highlightKeyword(Context context,
			String sourceString,
			String keyword,
			int highlightColorRes) {
		// The colour resource is read as a string, so it must hold a value usable inside a font
		// color attribute.
		String color = context.getString(highlightColorRes);
		return highlight(sourceString, keyword, color);
	}

	/**
	 * 高亮显示指定关键字
	 */
	public static Spanned highlight(String sourceString,
			String keyword,
			String highlightColor) {
		Spanned highlightString = null;
		if (!TextUtils.isEmpty(sourceString)
				&& !TextUtils.isEmpty(keyword)) {
			// 将关键字包裹在font标签中，再由Html.fromHtml()解析
			String htmlString = sourceString.replaceAll("("
					+ Pattern.quote(keyword)
					+ ")",
					"<font color="
							+ highlightColor
							+ ">$1</font>");
			// Pattern.quote makes the keyword literal and $1 puts each match back inside the tag,
			// so every occurrence is wrapped; any markup already in sourceString is parsed too,
			// and empty input gives null.
			highlightString = Html.fromHtml(htmlString);
		}
		return highlightString;
	}

	public static String wrapLocalTag(String text) {
		return String.format("[local]%s[/local]", text);
	}

	/**
	 * 生成指定src、alt及宽高的img标签
	 * 
	 * @param onlineSrcTag
	 *            src属性
	 * @param localSrcTag
	 *            alt属性
	 */
	public static String imgTag(String onlineSrcTag, String localSrcTag, int width, int height) {
		// %% gives a literal percent in the style, so the image is sized to full width while width
		// and height remain as attributes.
		return String
				.format("<img src=\"%s\" alt=\"%s\" width=\"%d\" height=\"%d\" style=\"width:100%%;height:auto;\"/>",
						onlineSrcTag,
						localSrcTag,
						width,
						height);
	}

	/**
	 * 从text中提取出最后一个attr中的值
	 */
	public static String extractAttribute(String text, String attr) {
		String result = "";
		// attr goes into the regex unquoted, and either quote character may open or close the
		// value; the loop keeps the last match, so an empty string means no match.
		String regex = String.format("%s[\\s]*=[\\s]*['\"](.+?)['\"]", attr);
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}

	/**
	 * 根据文本生成HTML body内容，根据换行符拆解文本内容，换成html中的p块<br>
	 * 例如：如果文字中夹杂着图片，那就会生成两个相应的p块
	 */
	public static String toHtmlBody(String text) {
		// (?m) makes ^ and $ match at every line break and . stops at line ends, so each find
		// returns one line without its newline.
		Pattern patternOfLine = Pattern.compile("(?m)^.*$");
		Pattern patternOfImg = Pattern
				.compile("(<img[\\s]+src[\\s]*=[\\s]*['\"].+?['\"][\\s]*/>)");

		Matcher matcherOfLine = patternOfLine.matcher(text); // 按行匹配

		StringBuilder htmlBody = new StringBuilder();
		while (matcherOfLine.find()) {
			String content = matcherOfLine.group();
			
			//在一个段落中不断寻找img标签
			Matcher matcherOfImg = patternOfImg.matcher(content);
			int charactersEnd = 0;
			while (matcherOfImg.find()) {
				String img = matcherOfImg.group();
				int imgStart = matcherOfImg.start();
				int imgEnd = matcherOfImg.end();
				// Text between the previous image's end and this image becomes a linkified
				// paragraph, and adjacent images add no empty paragraph; "ab<img src='x'/>cd"
				// gives a paragraph for ab, one holding the image in a span, and one for cd.
				if (imgStart > 0 && imgStart > charactersEnd) {
					String characters = content
							.substring(charactersEnd, imgStart);
					htmlBody.append("<p>" + Linkifier.linkify(characters, 1) + "</p>");
				}
				htmlBody.append("<p><span>" + img + "</span></p>");
				charactersEnd = imgEnd;
			}
			if (charactersEnd < content.length()) {
				String characters = content.substring(charactersEnd);
				htmlBody.append("<p>" + Linkifier.linkify(characters, 1) + "</p>");
			}
			
			// 处理单独换行符
			if (content.length() == 0) {
				htmlBody.append("<p></p>");
			}
		}

		// 将整个文本包在body标签中
		htmlBody.insert(0, "<body>");
		htmlBody.append("</body>");

		return htmlBody.toString();
	}
}
