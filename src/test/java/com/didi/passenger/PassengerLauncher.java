package com.didi.passenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.didi.passenger.activity.R;

import org.junit.Test;

/**
 * Starts the app with Robolectric as the Android host: creates PassengerMainActivity through its
 * lifecycle, runs its looper until the server's figures are in, and prints the welcome page.
 */
public class PassengerLauncher extends PageTestSupport {

	@Test
	public void start() throws InterruptedException {
		startApp();
		waitFor("figures", () -> text(R.id.call_success_rate).endsWith("%"));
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
