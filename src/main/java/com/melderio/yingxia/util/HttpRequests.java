/*
 * Sends GET, form POST and multipart POST requests, and reduces each outcome to one string. A 200
 * response yields its UTF-8 body, a connect timeout yields the TIME_OUT marker, and any other
 * status or exception yields null. GET and form POST take clients from HttpClientFactory and so
 * share its pooled connections and timeouts. The multipart upload builds its own client, reports
 * progress through a ProgressMultipartEntity listener, and shuts that client down when it
 * finishes. Parameter values are sent as their toString text.
 */
package com.melderio.yingxia.util;

import android.content.ContentValues;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequests {

	private final static String TAG = HttpRequests.class.getSimpleName();
	// 返回固定状态码
	public final static String TIME_OUT = "time_out";

	public static String sendGet(String url, ContentValues values) {
		Logger.debug(TAG, "sendGetRequestFromHttpClient url:"
				+ (url != null ? url : "null"));

		// url must be non-null, because the builder is created before the try block.
		StringBuilder sb = new StringBuilder(url);
		sb.append("?");

		String entity = null;
		try {
			if (values != null) {
				Logger.debug(TAG, "sendGetRequestFromHttpClient values:" + values.toString());
				Set<Entry<String, Object>> vSet = values.valueSet();
				for (Map.Entry<String, Object> entry : vSet) {
					// Only the values are URL-encoded; keys are appended as given, in the order
					// valueSet returns them.
					sb.append(entry.getKey()).append('=')
							.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8")).append('&');
				}
			}
			sb.deleteCharAt(sb.length() - 1);

			HttpGet get = new HttpGet(sb.toString());
			HttpResponse response = HttpClientFactory.createClient().execute(get);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				entity = EntityUtils.toString(response.getEntity(), "UTF-8");
				Logger.debug(TAG, "sendGetRequestFromHttpClient entity:" + entity);
			} else {
				Logger.debug(TAG, "sendGetRequestFromHttpClient Http Error:" + statusCode);
				Logger.debug(TAG, "sendGetRequestFromHttpClient Http Error:" + response.toString());
				// The body of a non-200 response is read to the end so that its connection goes
				// back to the shared pool instead of staying leased. On the 200 path,
				// EntityUtils.toString releases the connection the same way.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			}

		} catch (ConnectTimeoutException e) {
			// The more specific catch must come first, because it is a subclass of Exception. Only
			// a connect timeout maps to TIME_OUT; a read that exceeds the socket timeout throws a
			// different exception and lands in the generic catch, returning null.
			e.printStackTrace();
			entity = TIME_OUT;
			Logger.debug(TAG, "sendGetRequestFromHttpClient ConnectTimeoutException:" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "sendGetRequestFromHttpClient Exception:" + e.toString());
		}
		return entity;
	}

	/**
	 * 
	 * @param url
	 * @param values
	 *            参数列表
	 */
	public static String sendPost(String url, ContentValues values) {
		Logger.debug(TAG, "sendPostRequestFromHttpClient url:"
				+ (url != null ? url : "null"));
		Logger.debug(TAG, "sendPostRequestFromHttpClient values:"
				+ (values != null ? values.toString() : "null"));

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// values must be non-null here, because it is read before the try block, so a
		// NullPointerException would reach the caller.
		Set<Entry<String, Object>> vSet = values.valueSet();
		for (Map.Entry<String, Object> entry : vSet) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()
					.toString()));
		}

		String entity = null;
		try {
			// Sends the pairs as an application/x-www-form-urlencoded body with UTF-8
			// percent-encoding.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
			HttpPost post = new HttpPost(url);
			post.setEntity(formEntity);

			HttpResponse response = HttpClientFactory.createClient().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				entity = EntityUtils.toString(response.getEntity(), "UTF-8");
				Logger.debug(TAG, "sendPostRequestFromHttpClient entity:" + entity);
			} else {
				Logger.debug(TAG, "sendPostRequestFromHttpClient Http Error:" + statusCode);
				Logger.debug(TAG, "sendPostRequestFromHttpClient Http Error:" + response.toString());
				// Releases the connection back to the shared pool, as in sendGet.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Logger.debug(TAG, "sendPostRequestFromHttpClient ConnectTimeoutException:" + e.toString());
			entity = TIME_OUT;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "sendPostRequestFromHttpClient Exception:" + e.toString());
		}
		return entity;
	}

	public static String sendPostWithFiles(String url,
			ContentValues values, String[] filePaths,
			String[] filePartFiledName, ProgressMultipartEntity.ProgressListener listener) {
		Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti url:"
				+ (url != null ? url : "null"));
		Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti values:"
				+ (values != null ? values.toString() : "null"));
		Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti filePath:"
				+ (filePaths != null && filePaths.length > 0 ? filePaths[0]
						: "null"));

		String entity = null;

		HttpPost post = new HttpPost(url);
		ProgressMultipartEntity multiEntity = new ProgressMultipartEntity(
				listener);
		// Uses a private client rather than the shared pool, so the finally block can shut it down
		// without affecting other requests.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// 设置文件传输内容格式为UTF-8
			Charset chars = Charset.forName("UTF-8");

			// A null values throws here and is caught by the generic catch, so the method returns
			// null.
			Set<Entry<String, Object>> vSet = values.valueSet();

			for (Map.Entry<String, Object> entry : vSet) {
				multiEntity.addPart(entry.getKey(),
						new StringBody(entry.getValue().toString(), chars));
			}

			if (filePaths != null) {
				String trueFileName = "";
				for (int i = 0; i < filePaths.length; i++) {
					// Null or empty paths are skipped but still use up their index, so the part
					// names stay aligned with the paths.
					if (filePaths[i] == null || filePaths[i].equals("")) {
						continue;
					}

					File file = new File(filePaths[i]);

					// URL编码后的文件名
					trueFileName = URLEncoder.encode(file.getName(), "UTF-8");

					// 一部分文件
					FileBody partFile = new FileBody(file, trueFileName, "application/octet-stream", "UTF-8");

					// filePartFiledName runs parallel to filePaths: it needs an entry at every
					// index whose path is non-empty.
					multiEntity.addPart(filePartFiledName[i], partFile);
				}
			}
			post.setEntity(multiEntity);

			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				entity = EntityUtils.toString(response.getEntity(), "UTF-8");
				Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti entity:" + entity);
			} else {
				Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti Http Error:" + statusCode);
				Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti Http Error:" + response.toString());
				// Returning from inside the try still runs the finally block, so the client is
				// shut down on this path too.
				return null;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti ConnectTimeoutException:" + e.toString());
			entity = TIME_OUT;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "sendPostRequestFromHttpClientWithMulti Exception:" + e.toString());
		} finally {
			// Runs on success, error and exception, and closes the connections of this method's
			// private client.
			client.getConnectionManager().shutdown();
		}
		return entity;
	}

}
