package com.didi.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.didi.passenger.activity.PassengerMainActivity;
import com.didi.passenger.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as the Android host: creates PassengerMainActivity through its
 * lifecycle, runs its looper until the server's figures are in, and prints the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
public class PassengerLauncher {

	@Test
	public void start() throws InterruptedException {
		PassengerMainActivity activity = Robolectric.buildActivity(PassengerMainActivity.class).setup().get();
		TextView rate = activity.findViewById(R.id.call_success_rate);
		for (int i = 0; i < 100 && !rate.getText().toString().endsWith("%"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(activity.findViewById(android.R.id.primary));
	}

	private void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
