/*
 * Builds one shared Apache HttpClient connection setup and hands out clients that use it. A static
 * initializer fills a parameter set with pool limits, 10-second timeouts, HTTP 1.1 and a UTF-8
 * content charset. It registers plain http on port 80 and https on port 443, and wraps both in a
 * thread-safe connection manager. Every client from createClient runs over that same manager and
 * parameters, so all of them draw from one pool and share its limits.
 */
package com.melderio.yingxia.util;

import java.net.ProxySelector;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory
{

	/**
	 * Pool caps: 15 connections across all hosts and 10 to any one route, so a single host can
	 * hold at most 10 of the 15.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 15;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
	/**
	 * All three timeouts are in milliseconds (10 * 1000 = 10 seconds); this one bounds how long a
	 * request waits for a free connection from the pool.
	 */
	private static final int CONNECTION_MANAGER_TIMEOUT = 10 * 1000;
	/**
	 * Bounds the wait for data while reading from an open socket.
	 */
	private static final int SOCKET_TIMEOUT = 10 * 1000;
	/**
	 * Bounds how long opening the TCP connection may take.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;

	/**
	 * Both are set once by the static block and then shared by every client from createClient.
	 */
	private static HttpParams params = null;
	private static ClientConnectionManager connManager = null;

	static
	{
		params = new BasicHttpParams();

		ConnManagerParams.setTimeout(params, CONNECTION_MANAGER_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Pooled connections are reused without a liveness probe, which saves the extra check on
		// each request.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(params, true);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Built last because the manager takes both the finished parameters and the scheme
		// registry when it is constructed.
		connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	/**
	 * Creates a client that shares the thread-safe connection manager.
	 */
	public static HttpClient createClient()
	{
		// Only the client object is new; its connections are leased from the shared connManager,
		// so shutting down this client's manager would close the pool for every other client too.
		DefaultHttpClient client = new DefaultHttpClient(connManager, params);
		// Routes through the JVM's proxy selector, as Android's own DefaultHttpClient does.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(connManager.getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}

}
