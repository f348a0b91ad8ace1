/*
 * Shows the disclaimer layout as a page. The back label and the back key do the same thing: each
 * one puts a new PassengerMainPage in place of whatever is in the android.R.id.primary container.
 */
package com.didi.passenger.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.BaiduMap.component.BasePage;
import com.didi.baidumap.PassengerMainPage;

/**
 * 基于BasePage 显示澄清
 */
public class DisclaimerActivity extends BasePage {

    private TextView backView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.disclaimer, container, false);
        backView = (TextView)view.findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Fragment fr = new PassengerMainPage();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(android.R.id.primary,fr);
                ft.commit();
            }
        });
        return view;
    }

    /**
     * Always returns true to mean the back key was handled. PassengerMainActivity calls this
     * method but ignores the return value, so the swap itself is the only thing that happens.
     */
    public boolean onBackPress() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fr = new PassengerMainPage();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.primary,fr);
        ft.commit();
        return true;
    }


}
