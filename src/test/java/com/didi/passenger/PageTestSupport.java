/*
 * Base for the Robolectric page tests. Before each test it puts the app's static state back to a
 * start value. Its helpers start PassengerMainActivity, find the fragment shown in
 * android.R.id.primary, and read, type into and click views inside it. Clicks and waits idle the
 * main looper so that work posted by the pages runs. Higher helpers chain these steps into the
 * usual flows: filling the call-taxi form, placing an order and firing the status alarm until a
 * driver is shown.
 */
package com.didi.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.didi.passenger.activity.CallTaxiActivity;
import com.didi.passenger.activity.PassengerMainActivity;
import com.didi.passenger.activity.R;
import com.didi.passenger.activity.WaitForArrivalActivity;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.prefs.ConfigStore;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts the host activity against the server replacement and drives its pages. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestSupport {
	/**
	 * Both addresses come from system properties and are null when the property is unset.
	 */
	static final String BASE_URL = System.getProperty("passenger.baseUrl");
	static final String VALIDATING_BASE_URL = System.getProperty("passenger.validatingBaseUrl");

	ActivityController<PassengerMainActivity> controller;
	PassengerMainActivity activity;

	@Before
	public void resetProcessState() throws Exception {
		// Static fields keep their values from one test to the next in the same JVM. So the
		// ConfigStore singleton is set to null by reflection, and the ApiConfig and
		// CallTaxiActivity fields get fixed start values.
		Field instance = ConfigStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ApiConfig.baseUrl = BASE_URL;
		ApiConfig.currentPage = 0;
		ApiConfig.expiredWaits = 0;
		CallTaxiActivity.mReceiver = null;
		System.clearProperty("passenger.lat");
		System.clearProperty("passenger.lng");
		// ShadowMediaPlayer needs MediaInfo for each data source a player is given. This gives
		// both raw sounds a length of 1000 ms and no preparation delay.
		for (int sound : new int[] { R.raw.pick3, R.raw.will3 }) {
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://com.didi.passenger.activity/" + sound),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	void startApp() {
		controller = Robolectric.buildActivity(PassengerMainActivity.class).setup();
		activity = controller.get();
	}

	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.primary);
	}

	<T extends View> T view(int id) {
		return page().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	void click(int id) {
		// performClick returns false when the view has no click listener, so the assert catches a
		// click that does nothing. Idling then runs the work the click posted.
		assertTrue(view(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	ConfigStore store() {
		return ConfigStore.getInstance(activity);
	}

	void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 seconds in all. Each round idles the main looper so
		// that replies posted from worker threads are handled.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Fires the status alarm that the app scheduled for the open order. */
	void fireStatusAlarm() throws Exception {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Sends the PendingIntent of the next alarm on the shadow AlarmManager; this throws a
		// NullPointerException if no alarm is scheduled.
		shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the welcome page, fills the call-taxi form. */
	void openCallTaxiForm(String phone, String from, String to) {
		startApp();
		click(R.id.call_taxi_now);
		type(R.id.etPhone, phone);
		type(R.id.etFrom, from);
		type(R.id.etTo, to);
	}

	/** Calls a taxi with no phone check and waits until the order is open. */
	String callTaxi(String phone, String from, String to) throws InterruptedException {
		openCallTaxiForm(phone, from, to);
		click(R.id.btnSend);
		waitFor("order placed", () -> view(R.id.waitLayout).getVisibility() == View.VISIBLE);
		return store().getOrderId();
	}

	/** Calls a taxi, fires the status alarm once and waits until the wait-for-arrival page shows the driver. */
	String orderTakenByADriver() throws Exception {
		String orderId = callTaxi("13812345678", "天安门广场", "北京站");
		fireStatusAlarm();
		waitFor("driver found", () -> page() instanceof WaitForArrivalActivity && page().getView() != null);
		return orderId;
	}

	String lastCodeSentTo(String phone) throws Exception {
		String code = null;
		// Every line of the outbox is scanned and the last one for this phone wins, so a resent
		// code replaces the earlier one. The result is null when there is no line for the phone,
		// and readAllLines throws while the file does not exist.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("passenger.smsOutbox")));
		for (String line : lines) {
			if (line.startsWith(phone + " ")) {
				code = line.substring(phone.length() + 1);
			}
		}
		return code;
	}
}
