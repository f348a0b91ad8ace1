/*
 * Holds a reply's numeric status code and its message text.
 */
package com.didi.passenger.net;

public class ApiResult {
	public int code;
	public String message;
}
