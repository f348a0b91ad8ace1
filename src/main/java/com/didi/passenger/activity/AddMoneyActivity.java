/*
 * Lets the passenger pick a tip of 0, 5, 10 or 20, stores it at once in ConfigStore, and shows the
 * chosen amount with a pressed background. When the view is first built, buttons for amounts below
 * the saved tip are hidden, so a tip already raised cannot be lowered on this page. Cancel, back
 * and send all replace this page with a new CallTaxiActivity whose arguments carry a fromType of 3
 * or 2 and fromRegister true.
 */
package com.didi.passenger.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.BaiduMap.component.BasePage;
import com.didi.passenger.net.ExceptionLogger;
import com.didi.passenger.prefs.ConfigStore;

public class AddMoneyActivity extends BasePage implements OnClickListener {

	private Button zeroButton;
	private Button fiveButton;
	private Button tenButton;
	private Button twentyButton;
	private Button cancelButton;
	private Button sendButton;

	private ConfigStore configStore;

	/**
	 * Cancel and back both pass fromType 3, while send passes 2, so the call-taxi page receives
	 * which exit was taken.
	 */
	private OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Fragment fr = new CallTaxiActivity();
			switchFragment(fr, 3);
		}
	};

	private OnClickListener sendClickListener = new OnClickListener() {


		@Override
		public void onClick(View v) {
			Fragment fr = new CallTaxiActivity();
			switchFragment(fr, 2);
		}
	};

	public boolean onBackPress() {
		Fragment fr = new CallTaxiActivity();
		switchFragment(fr, 3);
		return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate, before onCreateView, because refreshButtons reads the tip while the
        // view is being built.
        configStore = ConfigStore.getInstance(getActivity());
    }

	@Override
	public void onResume() {
		if(getActivity().getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
		    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_money, container, false);

		zeroButton = (Button) rootView.findViewById(R.id.btn_zero);
		zeroButton.setOnClickListener(this);

		fiveButton = (Button) rootView.findViewById(R.id.btn_five);
		fiveButton.setOnClickListener(this);

		tenButton = (Button) rootView.findViewById(R.id.btn_ten);
		tenButton.setOnClickListener(this);

		twentyButton = (Button) rootView.findViewById(R.id.btn_twenty);
		twentyButton.setOnClickListener(this);

		cancelButton = (Button) rootView.findViewById(R.id.add_cancel_btn);
		sendButton = (Button) rootView.findViewById(R.id.add_send_btn);
		cancelButton.setOnClickListener(cancelClickListener);
		sendButton.setOnClickListener(sendClickListener);

		// Passing true makes a fresh view hide the lower amounts; later refreshes pass false, so
		// the buttons hidden at first build stay hidden.
		refreshButtons(true);

		return rootView;
	}


	/**
	 * Resets all four backgrounds, then marks the saved tip. For example, a saved tip of 10 on
	 * first build hides the 0 and 5 buttons and presses 10. A stored tip other than 0, 5, 10 or 20
	 * leaves every button unpressed and visible.
	 */
	private void refreshButtons(boolean onCreate) {
		zeroButton.setBackgroundResource(R.drawable.money_background_normal);
		fiveButton.setBackgroundResource(R.drawable.money_background_normal);
		tenButton.setBackgroundResource(R.drawable.money_background_normal);
		twentyButton.setBackgroundResource(R.drawable.money_background_normal);
		
		if (onCreate) {
			zeroButton.setVisibility(View.VISIBLE);
			fiveButton.setVisibility(View.VISIBLE);
			tenButton.setVisibility(View.VISIBLE);
			twentyButton.setVisibility(View.VISIBLE);
		}
		
		ExceptionLogger.logException(new Exception(), "Back=" + configStore.getTip());
		switch (configStore.getTip()) {
		case 0:
			zeroButton.setBackgroundResource(R.drawable.money_background_press);
			break;

		case 5:
			
			if (onCreate) {
				zeroButton.setVisibility(View.GONE);
			}
			fiveButton.setBackgroundResource(R.drawable.money_background_press);
			break;

		case 10:
			if (onCreate) {
				zeroButton.setVisibility(View.GONE);
				fiveButton.setVisibility(View.GONE);
			}
			tenButton.setBackgroundResource(R.drawable.money_background_press);
			break;
		case 20:
			if (onCreate) {
				zeroButton.setVisibility(View.GONE);
				fiveButton.setVisibility(View.GONE);
				tenButton.setVisibility(View.GONE);
			}
			twentyButton.setBackgroundResource(R.drawable.money_background_press);
			break;
		}
	}


	/**
	 * Builds a new CallTaxiActivity carrying fromType and fromRegister true, and replaces the
	 * primary container without a back-stack entry.
	 */
	private void switchFragment(Fragment fr, int from) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();

		Fragment page = new CallTaxiActivity();
		Bundle bundle = new Bundle();
		bundle.putInt("fromType", from);
		bundle.putBoolean("fromRegister", true);
		page.setArguments(bundle);
		trans.replace(android.R.id.primary, page);
		trans.commit();
	}

	/**
	 * Each amount button writes its tip before the refresh, so refreshButtons reads the new value
	 * back from ConfigStore and presses the matching button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_zero:
			configStore.setTip(0);
			break;

		case R.id.btn_five:
			configStore.setTip(5);
			break;

		case R.id.btn_ten:
			configStore.setTip(10);
			break;

		case R.id.btn_twenty:
			configStore.setTip(20);
			break;
		}
		refreshButtons(false);
	}
}
