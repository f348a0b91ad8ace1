package com.didi.passenger.http;

import android.os.Handler;
import android.os.Message;

/**
 * HTTP GET request whose result is also delivered to an optional Handler.
 */
public interface Connection {

	public void setUrl(String url);

	public void setHandler(Handler handler);

	public void setMessage(Message message);

	public byte[] requestBytes();

	public String requestString();

	public void setTimeout(int millis);

}
