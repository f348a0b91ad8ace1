/*
 * Shows the passenger start page with three nearby-taxi statistics (driver count, nearest driver
 * distance, call success rate) and buttons that swap in the call-taxi or disclaimer page. onResume
 * registers for location updates and calls fetchAroundInfo, whose background thread waits three
 * seconds, builds a request from the latest latitude and longitude, and hands the reply to
 * handler. handler unregisters the location listener, fills the three views from the reply or with
 * random fallback numbers, then re-styles part of each text through highlightText. The activity
 * field is cached in onCreate and used by both handler and highlightText.
 */
package com.didi.baidumap;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.BaiduMap.component.BasePage;
import com.baidu.BaiduMap.location.LocationChangeListener;
import com.baidu.BaiduMap.location.LocationManager;
import com.didi.passenger.activity.CallTaxiActivity;
import com.didi.passenger.activity.DisclaimerActivity;
import com.didi.passenger.activity.R;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.net.CommonUtils;
import com.didi.passenger.net.ExceptionLogger;
import com.didi.passenger.net.ResponseParser;

/**
 * 欢迎界面
 */
public class PassengerMainPage extends BasePage implements LocationChangeListener
{

    private TextView callTaxiView;
    private TextView disclaimerView;
    private TextView nearDriversView;
    private TextView nearestDistanceView;
    private TextView successRateView;
    private ImageView backView;
    private Activity activity;
    /**
     * Last count shown, kept as a number so the highlight span can cover one digit below 10 and
     * two digits otherwise.
     */
    private int nearDriverCount;
    /**
     * Set as strings by onLocationChange and read by the request thread in fetchAroundInfo; both
     * are null until the first location update arrives.
     */
    private String latitude;
    private String longitude;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this page, so
     * replies posted from the request thread run on that thread, where the views can be changed.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(final Message msg)
        {
            ExceptionLogger.logException(new Exception(), "Back=" + msg);
            // One reply is enough: location updates stop here, and onResume registers again before
            // starting a new fetch.
            LocationManager.getInstance().removeLocationChangeLister(PassengerMainPage.this);
            switch (msg.what)
            {
                // Code 0 is the what value prepared in fetchAroundInfo; the reply body comes from
                // msg.obj, and a null obj throws into the catch below.
                case 0:
                    //正常回应，需要解析msg
                    try {
                        ResponseParser parser = new ResponseParser();
                        // stats is read as [driver count, nearest distance, success rate]. An
                        // empty entry gets a random fallback. A non-numeric count throws before
                        // any view changes, and the catch below swallows it.
                        String[] stats = parser.parseDriverStats(msg.obj.toString());
                        if (!TextUtils.isEmpty(stats[0])) {
                            nearDriverCount = Integer.parseInt(stats[0]);
                            nearDriversView.setText(activity.getString(R.string.near_drivers_string, stats[0]));
                        } else {
                            // Fallback count: rint of 0..20 plus 60 gives 60 to 80; for example,
                            // random 0.37 gives rint(7.4) = 7, so 67 is shown.
                            String randomCount = String.valueOf((int)(Math.rint(Math.random() * 20) + 60));
                            nearDriverCount = Integer.parseInt(randomCount);
                            nearDriversView.setText(activity.getString(R.string.near_drivers_string, randomCount));
                        }
                        if (!TextUtils.isEmpty(stats[1])) {
                            nearestDistanceView.setText(activity.getString(R.string.nearest_distance_string, stats[1]));
                        } else {
                            // Fallback distance: random times 2.9 rounds to 0..3, so the shown
                            // value is 1 to 4; for example, 0.5 gives rint(1.45) = 1, so 2.
                            String randomCount = String.valueOf((int)(Math.rint(Math.random() * 2.9) + 1));
                            nearestDistanceView.setText(activity.getString(R.string.nearest_distance_string, randomCount));
                        }
                        
                        if (!TextUtils.isEmpty(stats[2])) {
                            successRateView.setText(activity.getString(R.string.success_rate_string, stats[2]));
                        } else {
                            // Fallback rate is 60 to 85, and unlike the parsed rate, a percent
                            // sign is appended after the formatted string.
                            String randomCount = String.valueOf((int)(Math.rint(Math.random() * 25) + 60));
                            successRateView.setText(activity.getString(R.string.success_rate_string, randomCount) + "%");
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                    break;
                // Code -1 fills every statistic with the same random ranges used above, without
                // reading any reply.
                case -1:
                    String randomCount = String.valueOf((int)(Math.rint(Math.random() * 20) + 60));
                    nearDriverCount = Integer.parseInt(randomCount);
                    nearDriversView.setText(activity.getString(R.string.near_drivers_string, randomCount));
                    String randomDistance = String.valueOf((int)(Math.rint(Math.random() * 2.9) + 1));
                    nearestDistanceView.setText(activity.getString(R.string.nearest_distance_string, randomDistance));
                    String randomRate = String.valueOf((int)(Math.rint(Math.random() * 25) + 60));
                    successRateView.setText(activity.getString(R.string.success_rate_string, randomRate) + "%");
                    break;
                default:
                    break;
            }
            // The highlighting below runs for every message code, including the default branch and
            // a swallowed parse error, so it re-styles whatever text each view holds at that
            // point.
            final String nearDrivers = nearDriversView.getText().toString().trim();
            // A count of 7 gives a span over index 4 only, and 67 over indices 4 and 5; if the
            // text is shorter than the end index, setSpan throws, and no try surrounds this code.
            if (nearDriverCount < 10) {
                nearDriversView.setText(highlightText(nearDrivers, 4, 5));
            } else {
                nearDriversView.setText(highlightText(nearDrivers, 4, 6));
            }
            
            final String nearestDistance = nearestDistanceView.getText().toString().trim();
            // Everything from index 9 to the end of the trimmed text gets the large, coloured,
            // bold style.
            nearestDistanceView.setText(highlightText(nearestDistance, 9, nearestDistance.length()));
            
            final String successRate = successRateView.getText().toString().trim();
            // Same treatment from index 10; for a fallback rate, this tail includes the appended
            // percent sign.
            successRateView.setText(highlightText(successRate, 10, successRate.length()));
            
            super.handleMessage(msg);
        }
    };

    /**
     * Replaces whatever fragment fills the android.R.id.primary container with a new call-taxi
     * page; no back-stack entry is added, so the fragment manager cannot pop back to this page.
     */
    private OnClickListener callTaxiClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fr = new CallTaxiActivity();
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(android.R.id.primary, fr);
            trans.commit();
        }
    };
    private CommonUtils didiTools;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater
                .inflate(R.layout.plugin_didi_page, container, false);
        
        backView = (ImageView) view.findViewById(R.id.back);
        // The back arrow finishes the whole host activity rather than popping a fragment.
        backView.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        });

        nearDriversView = (TextView) view.findViewById(R.id.near_drivers_count);
        
        nearestDistanceView = (TextView) view.findViewById(R.id.nearest_driver_distance);

        successRateView = (TextView) view.findViewById(R.id.call_success_rate);
        
        callTaxiView = (TextView) view.findViewById(R.id.call_taxi_now);
        ExceptionLogger.logException(new Exception(), "Back=" + callTaxiView);
        callTaxiView.setOnClickListener(callTaxiClickListener);

        disclaimerView = (TextView) view.findViewById(R.id.disclaimer);
        // Same replace pattern as callTaxiClickListener, putting the disclaimer page into the same
        // container with no back-stack entry.
        disclaimerView.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                FragmentManager fm = getActivity().getSupportFragmentManager();

                Fragment fr = new DisclaimerActivity();
                FragmentTransaction trans = fm.beginTransaction();
                trans.replace(android.R.id.primary, fr);
                trans.commit();

            }
        });
        return view;
    }
    
    @Override
    public void onLocationChange(LocationManager.LocData locData)
    {
        // Coordinates are stored as strings because fetchAroundInfo passes them straight to
        // buildParam.
        latitude = String.valueOf(locData.latitude);
        longitude = String.valueOf(locData.longitude);
        ExceptionLogger.logException(new Exception(), "Back=" + longitude + "," + latitude);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shared static page marker; this page sets it to 0, the same value CommentActivity
        // restores after a comment is submitted.
        ApiConfig.currentPage = 0;
        // Cached once here so handler and highlightText can reach the activity for resources,
        // strings and display metrics.
        activity = getActivity();  
    }

    @Override
    public void onResume()
    {
        // Forces portrait before the base class resumes, and skips the call when portrait is
        // already requested.
        if(activity.getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
        
        // The listener is registered before fetchAroundInfo so location updates can fill latitude
        // and longitude during the request thread's three-second wait.
        LocationManager.getInstance().addLocationChangeLister(this);
        fetchAroundInfo();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops updates while the page is hidden; handler also removes the listener once a reply
        // arrives.
        LocationManager.getInstance().removeLocationChangeLister(this);
    }
    
    private void fetchAroundInfo() {
        // A new CommonUtils is built on every fetch from the application context, not from the
        // activity.
        didiTools = new CommonUtils(getActivity().getApplicationContext());
        
        new Thread(){  
            public void run() {
                // Waits 3000 ms on the background thread so onLocationChange can set the
                // coordinates; if no fix has come by then, the null fields go into buildParam.
                SystemClock.sleep(3000);
                String url = ApiConfig.baseUrl +"getaroundinfo?";
                url += didiTools.buildParam("lat", latitude);
                url += didiTools.buildParam("lng", longitude);
                ExceptionLogger.logException(new Exception(), "Back=" + url);
                Message msg = new Message();
                msg.what=0;
                // The reply comes back through handler with what 0 as set here; 5000 is passed as
                // the timeout argument.
                didiTools.fetchString(url, handler, msg , 5000);

            }
        }.start();
    }

    @Override
    public CoordType onGetCoordType()
    {
        return CoordType.CoordType_BD09LL;
    }

    /**
     * Picks the highlight size in pixels from screen width: up to 320 gives 18, 321 to 540 gives
     * 27, 541 to 800 gives 36, and wider gives 40. For example, a 720-pixel-wide screen gets 36.
     */
    private int getTextSize(int width, int height) {
        int textSize = 18;

        if (width > 320) {
            if (width <= 480) {
                textSize = 27;
            } else if (width <= 540) {
                textSize = 27;
            } else if (width <= 800) {
                textSize = 36;
            } else  {
                textSize = 40;
            }
        }

        return textSize;
    }
    
    /**
     * Applies three spans over [bigTextStart, bigTextEnd): an absolute pixel size from
     * getTextSize, the main page colour and bold. The display metrics are read again on each call.
     */
    private SpannableString highlightText(final String string, int bigTextStart, int bigTextEnd) {
        final SpannableString spanString = new SpannableString(string);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int textSize = getTextSize(dm.widthPixels, dm.heightPixels);
        spanString.setSpan(new AbsoluteSizeSpan(textSize), bigTextStart, bigTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.main_page_color)), bigTextStart, bigTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        spanString.setSpan(new StyleSpan(Typeface.BOLD), bigTextStart, bigTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }
}
