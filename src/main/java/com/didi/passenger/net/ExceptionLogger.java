package com.didi.passenger.net;

public class ExceptionLogger {

	// Does nothing; always returns 0.
	public static int logException(final Exception e, String erroredUrl) {
		return 0;
	}
}
