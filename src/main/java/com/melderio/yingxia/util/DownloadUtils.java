/*
 * Hands one file download to the system DownloadManager, which runs it in the background and
 * writes it to the given destination URI.
 */
package com.melderio.yingxia.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class DownloadUtils {

	/**
	 * 下载文件
	 * 
	 * @param src
	 *            下载地址
	 * @param destination
	 *            文件保存路径
	 */
	public static void enqueueDownload(Context context, Uri src, Uri destination) {
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(src);
		// Both mobile and Wi-Fi networks are allowed, the notification stays visible while the
		// download runs, and the file is listed in the system Downloads UI.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | 
				DownloadManager.Request.NETWORK_WIFI);
		request.setVisibleInDownloadsUi(true);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setDestinationUri(destination);
		downloadManager.enqueue(request);
	}
}
