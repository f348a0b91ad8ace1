/*
 * Groups input checks, query-string building, device-model lookup and touch-area enlargement, plus
 * two fetch helpers that each configure a fresh HttpConnection and run one request. The fetch
 * helpers block the calling thread and report only through the given Handler, since the request's
 * return value is discarded.
 */
package com.didi.passenger.net;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.didi.passenger.http.Connection;
import com.didi.passenger.http.HttpConnection;

public class CommonUtils {

	private Context context;

	public CommonUtils(Context context) {
		this.context = context;
	}

	public static boolean isNumeric(String str) {
		// The pattern uses *, so the empty string also matches and returns true; a null str
		// throws.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * True only when the number starts with 1 and some pair of neighbouring digits after the first
	 * differs: "13333" compares 3 with 3 three times and returns false, while "13334" finds 3
	 * against 4 and returns true.
	 */
	public static boolean isValidPhone(String phone) {
		boolean result = false;
		if (phone.startsWith("1")) {
			char[] phoneSplit = phone.toCharArray();
			for (int i = 1; i < phoneSplit.length - 1; i++) {
				if (phoneSplit[i] != phoneSplit[i + 1]) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * HTTP Request Utility
	 * 
	 * @param url URL
	 * @param handler
	 * @param message
	 * @param timeout timeout in millis
	 */
	public void fetchString(String url, Handler handler, Message message,
			int timeout) {
		Connection conn = new HttpConnection(context);
		conn.setUrl(url);
		conn.setHandler(handler);
		conn.setMessage(message);
		conn.setTimeout(timeout);
		conn.requestString();
	}

	/**
	 * HTTP Request Utility
	 * 
	 * @param url URL
	 * @param handler
	 * @param message
	 * @param timeout timeout in millis
	 */
	public void fetchBytes(String url, Handler handler, Message message,
			int timeout) {
		Connection conn = new HttpConnection(context);
		conn.setUrl(url);
		conn.setHandler(handler);
		conn.setMessage(message);
		conn.setTimeout(timeout);
		conn.requestBytes();
	}

	/**
	 * Each pair ends with "&", so concatenating calls gives for example "a=1&b=2&"; the value is
	 * inserted without URL encoding.
	 */
	public String buildParam(String parName, String parValue) {
		String parameter = parName + "=" + parValue + "&";
		return parameter;
	}

	public static String getDeviceModel() {
		String model = Build.MODEL;
		// Falls back to an empty string so callers never receive null for the model.
		if (TextUtils.isEmpty(model)) {
			model = "";
		}
		return model;
	}

	/**
	 * Enlarges the touch area of the view within its parent by scaleRatio percent.
	 */
	public static void expandTouchArea(final View delegateView,
			final int scaleRatio) {
		if (null == delegateView) {
			return;
		}
		final View parentView;
		if (View.class.isInstance(delegateView.getParent())) {
			parentView = (View) delegateView.getParent();
		} else {
			parentView = null;
		}
		if (null != delegateView && null != parentView && scaleRatio > 0) {
			// Posting defers the measurement until the view has been laid out, when getHitRect
			// returns real bounds.
			delegateView.post(new Runnable() {
				@Override
				public void run() {
					Rect r = new Rect();
					delegateView.getHitRect(r);
					// Half of scaleRatio percent of the width goes on each side: a 100px wide view
					// with scaleRatio 50 gets round(50) / 2 = 25, so it grows to 150px.
					int offset = Math.round((float) Math.abs(r.left - r.right) * scaleRatio / 100.0F) / 2;
					r.left = r.left - offset;
					r.right = r.right + offset;
					offset = Math.round((float) Math.abs(r.bottom - r.top) * scaleRatio / 100.0F) / 2;
					r.top = r.top - offset;
					r.bottom = r.bottom + offset;
					TouchDelegate touchDelegate = new TouchDelegate(r,
							delegateView);
					// A parent holds a single TouchDelegate, so this replaces any delegate set
					// earlier for another child.
					parentView.setTouchDelegate(touchDelegate);
				}
			});

		}
	}
}
