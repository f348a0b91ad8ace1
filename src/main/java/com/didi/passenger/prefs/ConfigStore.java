/*
 * Wraps the private shared-preferences file imconfig as a process-wide singleton holding order and
 * passenger settings: tip, order status, order id and phone, booking points, registration flags
 * and driver data. Every setter writes one key through a single shared Editor and calls commit,
 * which writes synchronously, so the value is stored when the setter returns. Getters read from
 * the preferences on each call and return a fixed default for a key that was never written.
 */
package com.didi.passenger.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ConfigStore {

	private SharedPreferences prefs;

	private Editor editor;
	
	private static ConfigStore instance = null;

	/**
	 * Public, so callers can skip getInstance; any such instance still reads and writes the same
	 * file by name.
	 */
	public ConfigStore(Context context) {
		prefs = context.getSharedPreferences("imconfig", Context.MODE_PRIVATE);

		// One Editor is reused for every setter, and each commit writes whatever edits are pending
		// on it.
		editor = prefs.edit();
	}
	
	/**
	 * Synchronized so two threads cannot each build an instance; the first caller's context
	 * decides which preferences are opened, and later contexts are ignored.
	 */
	public static synchronized ConfigStore getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigStore(context);
		}
		return instance;
	}

	public void setCode(String code) {
		editor.putString("code", code);
		editor.commit();
	}

	public String getCode() {
		return prefs.getString("code", "8888");
	}

	public void setBookingFrom(String bookingFrom) {
		editor.putString("booking_from", bookingFrom);
		editor.commit();
	}

	public String getBookingFrom() {
		return prefs.getString("booking_from", "");
	}

	public void setBookingTo(String bookingTo) {
		editor.putString("booking_to", bookingTo);
		editor.commit();
	}

	public String getBookingTo() {
		return prefs.getString("booking_to", "");
	}

	public void setTip(int tip) {
		editor.putInt("tip", tip);
		editor.commit();
	}

	public int getTip() {
		// Default 0 matches the zero-tip button in AddMoneyActivity, so an unset tip shows that
		// button pressed.
		return prefs.getInt("tip",0);
	}

	public void setOrderPhone(String orderPhone) {
		editor.putString("order_phone", orderPhone);
		editor.commit();
	}

	public String getOrderPhone() {
		return prefs.getString("order_phone", "");
	}

	public void setRegistered(boolean registered) {
		editor.putBoolean("registered", registered);
		editor.commit();
	}

	public boolean isRegistered() {
		return prefs.getBoolean("registered", false);
	}

	public void setCanClick(boolean canClick) {
		editor.putBoolean("can_click", canClick);
		editor.commit();
	}

	public boolean isCanClick() {
		return prefs.getBoolean("can_click", false);
	}

	public void setOrderId(String orderId) {
		editor.putString("orderId", orderId);
		editor.commit();
	}

	public String getOrderId() {
		return prefs.getString("orderId", "");
	}

	public void setStatus(int status) {
		editor.putInt("status", status);
		editor.commit();
	}

	public int getStatus() {
		// Returns 0 when never set; CommentActivity pops back only for nonzero values and skips
		// sending when the value is 2.
		return prefs.getInt("status", 0);
	}

	public void setCommentOrder(String commentOrder) {
		editor.putString("commentOrder", commentOrder);
		editor.commit();
	}

	public String getCommentOrder() {
		return prefs.getString("commentOrder", "0");
	}

	public void setOrderCount(String orderCount) {
		editor.putString("orderCount", orderCount);
		editor.commit();
	}

	public String getOrderCount() {
		return prefs.getString("orderCount", "0");
	}

  public String getDriverMobile() {
    // Unlike the other string getters, the default here is null, so callers must handle a missing
    // value.
    return prefs.getString("driverMobile", null);
  }

  public void setDriverMobile(String driverMobile) {
    editor.putString("driverMobile", driverMobile);
    editor.commit();
  }
}
