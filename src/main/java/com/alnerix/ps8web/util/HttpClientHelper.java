/*
 * Lazily builds one HttpClient and returns that same instance to every caller; synchronized keeps
 * two threads from both building it. Only http is registered, timeouts are 10 s to connect and 20
 * s to read, and connections are never reused.
 */
package com.alnerix.ps8web.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 共用的 HttpClient（HttpUtil）。服务器地址是 http，只注册 http：
 * Android 自带的旧 org.apache.http.conn.ssl 类与 httpclient 4.5 的 SSL 部分不兼容。
 * 每个请求用新的连接，服务器关掉的旧连接不会被再用。
 */
public class HttpClientHelper {
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			// With reuse off, this caps simultaneous requests to one host at ten rather than
			// limiting idle connections.
			manager.setDefaultMaxPerRoute(10);
			RequestConfig config = RequestConfig.custom().setConnectTimeout(10000)
					.setSocketTimeout(20000).build();
			httpClient = HttpClientBuilder.create().setConnectionManager(manager)
					.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
					.setDefaultRequestConfig(config).build();
		}
		return httpClient;
	}
}
