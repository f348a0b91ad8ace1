/*
 * Hosts the app's pages in a single full-screen FrameLayout whose id is android.R.id.primary.
 * Every page replaces its content in that container. On a fresh start the activity adds
 * PassengerMainPage to it. The back key is passed to whichever BasePage currently fills the
 * container.
 */
package com.didi.passenger.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.BaiduMap.component.BasePage;
import com.didi.baidumap.PassengerMainPage;

public class PassengerMainActivity extends FragmentActivity {

	FragmentManager fragmentManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FrameLayout rootView = new FrameLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// This id must match the container id that the pages use in their replace calls, or their
		// transactions would find no view to fill.
		rootView.setId(android.R.id.primary);
		setContentView(rootView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		super.onCreate(savedInstanceState);
		// The field is set once here and then reused by onBackPressed, which would throw if
		// onCreate had not run first.
		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}
		if (savedInstanceState == null) {
			Fragment fr = new PassengerMainPage();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Uses add because the container starts empty; pages later swap it with replace. A
			// restored activity already holds its pages.
			ft.add(android.R.id.primary, fr);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so the back key does only what the current page
		// does. If the page is not a BasePage, pressing back has no effect.
		Fragment page = fragmentManager.findFragmentById(android.R.id.primary);
		if (page instanceof BasePage) {
			((BasePage) page).onBackPress();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the menu is empty.
		return true;
	}

}
