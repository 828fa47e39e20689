/*
 * Posts a map of parameters as a UTF-8 form to the fixed api endpoint on a background thread and
 * reports the outcome through an ICallback. Callers call setUrl with the parameters and the
 * callback, then execute, which starts a new thread running HttpThread. The callback methods run
 * on that thread, not on the caller's.
 */
package com.alnerix.ps8web.util;

import com.alnerix.ps8web.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求相关
 * 
 */
public class HttpUtil {
	
	// The system property ps8web.server points a run or a test at another server.
	private static String serverAddress = System.getProperty("ps8web.server", "http://api.musicapp.example/");   //服务器地址

	/**
	 * Built once when the class loads, so the server property must be set before HttpUtil is first
	 * used.
	 */
	private static final String url = serverAddress + "api/";   //请求地址
	
	private ICallback callback;
	private Map<String, Object> params;

	public void setUrl(Map<String, Object> params, ICallback callback) {
		this.params = params;
		this.callback = callback;
	}

	public void execute() {
		Thread thread = new Thread(new HttpThread());
		thread.start();
	}

	private class HttpThread implements Runnable {
		public void run() {
			HttpPost httpPost = null;
			try {
				httpPost = new HttpPost(url);
				List<BasicNameValuePair> nameValuePair = new ArrayList<BasicNameValuePair>();
				// Each value is sent through toString, so a null value throws, and the error
				// reaches failDo with the exception message.
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					nameValuePair.add(new BasicNameValuePair(entry.getKey(),
							entry.getValue().toString()));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,
						"UTF-8"));
				HttpResponse httpResponse = HttpClientHelper.getHttpClient()
						.execute(httpPost);

				// Any status other than 200 calls failDo with the status line.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					byte[] bytes = EntityUtils.toByteArray(httpResponse
							.getEntity());
					// The response bytes are decoded with the platform default charset.
					String result = new String(bytes);
					if (callback != null) {
						callback.successDo(result);
					}
				} else if (callback != null) {
					callback.failDo(httpResponse.getStatusLine().toString());
				}
			} catch (Exception e) {
				// Exceptions are printed and reported only when a callback is set.
				if (callback != null) {
					e.printStackTrace();
					callback.failDo(e.getMessage());
				}
			} finally {
				// Runs after success or failure, always with "c".
				if (callback != null) {
					callback.completeDo("c");
				}
			}
		}
	}
}
