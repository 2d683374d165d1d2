/*
 * Runs a batch of HTTP requests one after another on an AsyncTask worker thread, each request
 * paired with a listener. onPreExecute builds a UTF-8 HttpClient on the calling thread.
 * doInBackground executes each request, reads the body as a string, and calls the listener's
 * onSuccess with it, or onError when there is no body. It then shuts the client's connection
 * manager down, so a task instance serves one execute call only.
 */
package com.webapp.android;

import android.os.AsyncTask;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AsyncHTTP extends AsyncTask<AsyncHTTP.HttpRequestAndListener, Integer, Integer> {
	/**
	 * Callbacks are invoked from doInBackground, so they run on the worker thread, not the UI
	 * thread. onError defaults to a no-op, so subclasses need only onSuccess.
	 */
	public static abstract class HttpListener {
		public abstract void onSuccess(String response);

		public void onError() {
		}
	}

	public static class HttpRequestAndListener {
		/**
		 * A null listener is replaced by a no-op one, so doInBackground can call either callback
		 * without a null check.
		 */
		public HttpRequestAndListener(HttpUriRequest request, HttpListener listener) {
			this.request = request;
			this.listener = listener;
			if (this.listener == null) {
				this.listener = new HttpListener() {
					@Override
					public void onSuccess(String response) {
					}
				};
			}
		}

		protected HttpUriRequest request;

		public HttpUriRequest getRequest() {
			return request;
		}

		protected HttpListener listener;

		public HttpListener getListener() {
			return listener;
		}
	}

	HttpClient client;

	@Override
	protected void onPreExecute() {
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		// The cast holds because the browser-compatible constant is itself an
		// X509HostnameVerifier.
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);

		client = new DefaultHttpClient(httpParameters);
		client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		// Expect-continue is disabled, so request bodies go out at once instead of waiting for a
		// 100 Continue reply.
		client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer doInBackground(HttpRequestAndListener... requestsAndListeners) {
		int responseCount = 0;

		for (int i = 0; i < requestsAndListeners.length; i++) {
			String response = null;
			HttpRequestAndListener requestAndListener = requestsAndListeners[i];
			HttpUriRequest request = requestAndListener.getRequest();
			HttpListener listener = requestAndListener.getListener();
			HttpResponse httpResponse = null;

			try {
				try {
					httpResponse = client.execute(request);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (httpResponse != null) {
					try {
						// The status code is not checked, so a 404 or 500 with a readable body
						// still reaches onSuccess. A null entity makes toString throw, which the
						// outer catch absorbs, leaving response null and leading to onError.
						response = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
					} catch (IOException e1) {
					}
				}

				publishProgress(i);
				// The count includes requests whose execute failed with an IOException, because
				// that failure is caught above; it counts requests processed, not successful ones.
				++responseCount;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The listener is called outside the request try block, so it fires even when that
			// block threw. Its own exceptions are caught, so the remaining requests still run.
			try {
				if (response != null) {
					listener.onSuccess(response);
				} else {
					listener.onError();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		client.getConnectionManager().shutdown();

		return responseCount;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Integer result) {
	}
}
