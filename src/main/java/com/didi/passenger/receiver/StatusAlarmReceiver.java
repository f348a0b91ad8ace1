/*
 * Relays the get_order_status_alarm broadcast to the Handler last registered through
 * setAlarmHandler, as a message with what 7; other actions only reach the logging call. The
 * handler is static and shared by every receiver instance.
 */
package com.didi.passenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.didi.passenger.net.ExceptionLogger;

public class StatusAlarmReceiver extends BroadcastReceiver {
	private static Handler alarmHandler = null;

	@Override
	public void onReceive(Context context, Intent backIntent) {
		String backAction = backIntent.getAction();
		ExceptionLogger.logException(new Exception(), "Back=" + backAction);
		if (backAction.equals("get_order_status_alarm")) {
			if (alarmHandler != null) {
				alarmHandler.sendMessage(alarmHandler.obtainMessage(7));
			}
		}
	}
	
	/**
	 * Passing null stops forwarding; otherwise the reference is kept until replaced.
	 */
	public static void setAlarmHandler(Handler h) {
		alarmHandler=h;
	}

}
