// Stand-in for the Qiniu Android SDK 6.x IO: posts the file as multipart/form-data (token, key,
// crc32 when asked, file) to the CDN replacement at http://upload.cdn.example/ on a background
// thread, and reports progress, the response JSON or the failure on the main thread.
package com.qiniu.io;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

public class IO {

	private static final String UPLOAD_URL = "http://upload.cdn.example/";

	public static void putFile(final String uptoken, final String key, final File file, final PutExtra extra,
			final JSONObjectRet ret) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				try {
					final JSONObject response = upload(uptoken, key, file, extra, handler, ret);
					handler.post(new Runnable() {
						@Override
						public void run() {
							ret.onSuccess(response);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ret.onFailure(e);
						}
					});
				}
			}
		}.start();
	}

	private static JSONObject upload(String uptoken, String key, File file, PutExtra extra, Handler handler,
			final JSONObjectRet ret) throws Exception {
		String boundary = "----QiniuFormBoundary" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		appendField(head, boundary, "token", uptoken);
		if (key != null) {
			appendField(head, boundary, "key", key);
		}
		if (extra != null && extra.checkCrc == PutExtra.AUTO_CRC32) {
			extra.crc32 = crc32(file);
		}
		if (extra != null && extra.checkCrc != PutExtra.UNUSE_CRC32) {
			appendField(head, boundary, "crc32", String.valueOf(extra.crc32));
		}
		head.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
				.append(key != null ? key : file.getName()).append("\"\r\n")
				.append("Content-Type: application/octet-stream\r\n\r\n");
		byte[] headBytes = head.toString().getBytes("UTF-8");
		byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		final long total = file.length();

		InputStream in = new FileInputStream(file);
		HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			byte[] buffer = new byte[8192];
			long written = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				written += n;
				final long current = written;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ret.onProcess(current, total);
					}
				});
			}
			out.write(tailBytes);
			out.close();

			int code = conn.getResponseCode();
			String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
			if (code == 401) {
				throw new Exception("unauthorized!");
			}
			if (code / 100 != 2) {
				throw new Exception(body.length() > 0 ? body : "code:" + code + " " + conn.getResponseMessage());
			}
			return body.length() > 0 ? new JSONObject(body) : new JSONObject();
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	private static void appendField(StringBuilder sb, String boundary, String name, String value) {
		sb.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
				.append(value).append("\r\n");
	}

	private static long crc32(File file) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				crc.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return crc.getValue();
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
