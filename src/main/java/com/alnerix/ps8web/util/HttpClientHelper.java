package com.alnerix.ps8web.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * 共用的 HttpClient（HttpUtil）
 */
public class HttpClientHelper {
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(10000)
					.setSocketTimeout(20000).build();
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config)
					.setMaxConnPerRoute(10).build();
		}
		return httpClient;
	}
}
