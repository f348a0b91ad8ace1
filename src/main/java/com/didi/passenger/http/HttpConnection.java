/*
 * Performs a blocking HTTP GET on the calling thread and returns the body as bytes or text, while
 * also posting a reply Message to the handler if one is set. Callers set url, handler, message and
 * timeout through the setters before calling a request method, and both request methods follow the
 * same flow through sendRequest. Whenever the url is non-empty, a reply is sent carrying the body
 * in obj on status 200, or with what set to -1 otherwise.
 */
package com.didi.passenger.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Connection backed by Apache DefaultHttpClient. A copy of the message is sent
 * to the handler after every request; the copy's what is set to -1 on failure.
 */
public class HttpConnection implements Connection {
	private Context context;
	private String url;
	private Handler handler;
	private Message message;
	/**
	 * Connection timeout in milliseconds, 10 * 1000 = 10000 by default; soTimeout stays 0 until
	 * setTimeout is called, and 0 leaves the socket read timeout unset.
	 */
	private int timeout = 10 * 1000;
	private int soTimeout = 0;

	public HttpConnection(final Context context) {
		this.context = context;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setHandler(Handler h) {
		handler = h;
	}

	@Override
	public void setMessage(Message msg) {
		message = msg;
	}

	@Override
	public byte[] requestBytes() {
		byte[] raw = null;
		if (TextUtils.isEmpty(url))
			return raw;
		// Message.obtain copies the caller's template, so its what, arg fields and target carry
		// over while the caller's own instance is never the one sent.
		Message reply = message == null ? new Message() : Message.obtain(message);
		try {
			HttpResponse resp = sendRequest();
			if (200 == resp.getStatusLine().getStatusCode()) {
				raw = EntityUtils.toByteArray(resp.getEntity());
				reply.obj = raw;
			} else {
				reply.what = -1;
			}
		} catch (Exception e) {
			reply.what = -1;
			e.printStackTrace();
		} finally {
			// The reply is posted on success, on a non-200 status and on an exception alike; only
			// an empty url returns early without posting anything.
			if (handler != null)
				handler.sendMessage(reply);
		}
		return raw;
	}

	@Override
	public String requestString() {
		String string = null;
		if (TextUtils.isEmpty(url))
			return string;
		Message reply = message == null ? new Message() : Message.obtain(message);
		try {
			HttpResponse resp = sendRequest();
			if (200 == resp.getStatusLine().getStatusCode()) {
				string = EntityUtils.toString(resp.getEntity());
				reply.obj = string;
			} else {
				reply.what = -1;
			}
		} catch (Exception e) {
			reply.what = -1;
			e.printStackTrace();
		} finally {
			if (handler != null)
				handler.sendMessage(reply);
		}
		return string;
	}

	/**
	 * A new client and parameter set are built for each request, so a timeout change takes effect
	 * on the next call.
	 */
	private HttpResponse sendRequest() throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		if (soTimeout > 0) {
			HttpConnectionParams.setSoTimeout(params, soTimeout);
		}
		HttpClient client = new DefaultHttpClient(params);
		HttpGet get = new HttpGet(url);
		return client.execute(get);
	}

	/**
	 * Connect and read timeouts both get the same value; 0 or less skips the read timeout in
	 * sendRequest.
	 */
	@Override
	public void setTimeout(int millis) {
		this.timeout = millis;
		this.soTimeout = millis;
	}
}
