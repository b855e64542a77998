/*
 * Starts other screens through Intents: the app's own image, topic and friend pickers, the system
 * gallery, camera and crop screens, a full-screen image pager, a viewer for a local file and a
 * mail composer. It also unregisters receivers without failing. Methods that take an Activity use
 * startActivityForResult, so the result arrives in that activity's onActivityResult with the given
 * request code; the rest only start an activity.
 */
package com.melderio.yingxia.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.melderio.yingxia.activity.browser.ImagePagerBrowserActivity;
import com.melderio.yingxia.activity.selector.ChooseFriendActivity;
import com.melderio.yingxia.activity.selector.ChooseImageActivity;
import com.melderio.yingxia.activity.selector.ChooseTopicActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 启动选择图片、拍照、裁剪、浏览图片、打开文件、发邮件等界面的Intent
 */
public class ImagePicker {

	/**
	 * 从本地相册选多张图片，结果见ChooseImageActivity
	 */
	public static void pickImages(Activity activity, int maxCount, int requestCode) {
		Intent intent = new Intent(activity, ChooseImageActivity.class);
		// Using the picker's own constant as the key keeps the sender and the receiver on the same
		// extra name.
		intent.putExtra(ChooseImageActivity.EXTRA_MAX_NUM, maxCount);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 选话题，结果见ChooseTopicActivity
	 */
	public static void pickTopics(Activity activity, int maxCount, int requestCode) {
		Intent intent = new Intent(activity, ChooseTopicActivity.class);
		intent.putExtra(ChooseTopicActivity.EXTRA_MAX_NUM, maxCount);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 选好友（分享给应用内好友），结果见ChooseFriendActivity
	 */
	public static void chooseUser(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, ChooseFriendActivity.class), requestCode);
	}

	/**
	 * 从系统图库选一张图片，结果为data.getData()
	 */
	public static void pickImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 拍照，照片写到output
	 */
	public static void takePhoto(Activity activity, Uri output, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera writes the full image to that Uri instead of returning
		// a small thumbnail in the result data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 裁剪图片，结果写到output
	 */
	public static void cropImage(Activity activity, Uri source, Uri output, int aspectX, int aspectY,
			int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		// aspectX:aspectY fixes the shape of the crop box and outputX by outputY sets the pixel
		// size, so 1, 1, 300, 300 gives a square 300x300 image.
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// With return-data false and EXTRA_OUTPUT set, the cropped image goes to the output Uri
		// instead of being carried inside the returned Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", "JPEG");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 全屏浏览图片，从第index张开始
	 */
	public static void showImages(Context context, ArrayList<String> urls, int index) {
		Intent intent = new Intent(context, ImagePagerBrowserActivity.class);
		// The list and the start index go under the browser's own extra keys; index 0 starts at
		// the first URL.
		intent.putStringArrayListExtra(ImagePagerBrowserActivity.EXTRA_URIS, urls);
		intent.putExtra(ImagePagerBrowserActivity.EXTRA_INDEX, index);
		context.startActivity(intent);
	}

	/**
	 * 用能处理该类型的应用打开文件；没有这样的应用时抛出异常，由调用方处理
	 */
	public static void openFile(Context context, File file) {
		String mimeType = null;
		String extension = StorageUtil.getFileExtension(file.getName());
		if (extension != null) {
			// The extension is lowercased with a fixed locale before the MIME lookup, so "PDF"
			// maps the same as "pdf" whatever the device language is.
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "*/*");
		context.startActivity(intent);
	}

	public static void sendEmail(Context context, String to, String subject, String body) {
		// ACTION_SENDTO with a mailto: Uri matches only apps that handle mail; the subject and
		// body travel as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}

	/**
	 * 注销广播接收器，未注册时不报错
	 */
	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			// Unregistering a receiver that was never registered, or was already removed, throws
			// IllegalArgumentException; it is printed and swallowed so this can run from any
			// teardown path.
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
