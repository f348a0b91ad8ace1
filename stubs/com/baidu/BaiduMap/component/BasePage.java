/*
 * Stand-in for the host map app's page class: the passenger pages are fragments that the map app
 * shows and hands the back key to.
 */
package com.baidu.BaiduMap.component;

import android.support.v4.app.Fragment;

public class BasePage extends Fragment {

	/** Back key: a page that does not handle it closes the host. */
	public boolean onBackPress() {
		if (getActivity() != null) {
			getActivity().finish();
		}
		return true;
	}
}
