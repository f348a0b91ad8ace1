/*
 * Shows the waiting-for-driver page of a ride order: first the driver's details with distance and
 * time estimates, then an "arrived" panel once the order reaches status 2. The `handler` field is
 * the hub. Registered with StatusAlarmReceiver in onCreate, a what of 7 starts a GetOrderStatus
 * request, whose reply comes back as what 10. Status 1 replies go through applyDriverInfo, and
 * status 2 replies switch to the arrival view. ConfigStore holds the order status (0 before driver
 * info is applied, 1 after, 2 once arrived) and the driver counts across view recreation, while
 * onLocationChange feeds the passenger position used for the distance.
 */
package com.didi.passenger.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.BaiduMap.component.BasePage;
import com.baidu.BaiduMap.location.LocationChangeListener;
import com.baidu.BaiduMap.location.LocationManager;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.net.CommonUtils;
import com.didi.passenger.net.ExceptionLogger;
import com.didi.passenger.net.ResponseParser;
import com.didi.passenger.prefs.ConfigStore;
import com.didi.passenger.receiver.StatusAlarmReceiver;

import java.util.HashMap;

public class WaitForArrivalActivity extends BasePage implements LocationChangeListener{
	
	/**
	 * 界面元素
	 */
	private TextView endOrderView;
	private TextView waitNoticeView;
	private TextView distanceNoticeView;
	private TextView timeNumberView;
	private TextView distanceNumberView;
	
	/**
	 * 司机信息
	 */
	private ImageView callView;
	private ImageView driverPhotoView;
	private TextView driverNameView;
	private TextView carNumberView;
	private TextView companyView;
	private TextView ordersCountView;
	private TextView goodCommentsCountView;
	
	/**
	 * Kept in fields, not only in the views, so that onResume can write them back into freshly
	 * inflated views.
	 */
	private String driverName;
	private String carNumber;
	private String companyName;

	private LinearLayout waitInfoLayout;
	private LinearLayout arrivedLayout;
	private Button getOnCarButton;
	private TextView confirmMsgView;
	private Activity activity;

	private AlertDialog callDialog;
	private TextView titleView;
	
	/**
	 * 存放照片的二进制code
	 */
	private byte[] photoBytes;

	/**
	 * Created lazily by loadDriverPhoto or the what-7 branch, so either can run first.
	 */
	private CommonUtils httpHelper;
	private ConfigStore orderStore;
	/**
	 * Set by the status-2 branch of the handler and reused by onResume to rebuild the confirmation
	 * text.
	 */
	protected String confirmInfo;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		orderStore = ConfigStore.getInstance(activity);
		// Lets alarm broadcasts post messages into this page's handler; cancelArrivalAlarm
		// detaches it again.
		StatusAlarmReceiver.setAlarmHandler(handler);
	}
	
	public boolean onBackPress() {
		ExceptionLogger.logException(new Exception(), "Back=BackPress");
		// Sends the whole task to the background instead of leaving this page, and returns true so
		// the back press counts as handled.
		this.getActivity().moveTaskToBack(true);// 界面不会被销毁
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The dialog field is cleared here and in the dial button, so each dialog is dismissed at
		// most once from these paths.
		if (callDialog != null) {
			callDialog.dismiss();
			callDialog = null;
		}
	}
	
	protected void showArrivalView() {
		// Stops position updates and the call receiver, because after arrival the distance and
		// time estimates are no longer refreshed.
		LocationManager.getInstance().removeLocationChangeLister(this);
		unregisterCallReceiver();
		titleView.setText(R.string.car_arrival);
		waitNoticeView.setVisibility(View.GONE);
		distanceNoticeView.setVisibility(View.GONE);
		waitInfoLayout.setVisibility(View.GONE);
		arrivedLayout.setVisibility(View.VISIBLE);
		getOnCarButton.setVisibility(View.VISIBLE);
	}

	
	private void applyDriverInfo(HashMap<String, Object> driverInfo){
		ExceptionLogger.logException(new Exception(), "Back=" + driverInfo);
		ExceptionLogger.logException(new Exception(), "Back=" + orderStore.getStatus());
		// Status 0 means the driver block has not been filled yet. Setting status 1 at the end
		// makes later status-1 replies skip straight to the distance update, so the photo request
		// and the sound run once per order.
		if (orderStore.getStatus() == 0) {
			String driverId = driverInfo.get("ItemDriverId").toString();
			loadDriverPhoto(driverId);
			MediaPlayer mp = MediaPlayer.create(activity, R.raw.pick3); 
			mp.setScreenOnWhilePlaying(true);
			// Each player releases itself when playback ends, because no reference to it is kept.
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
			
			driverName = driverInfo.get("ItemDriverName").toString();
			if (driverName == null || "null".equals(driverName)) 
				driverName = activity.getString(R.string.default_name);
			// The driver number is stored rather than kept in a field, so the call button can read
			// it from ConfigStore.
			String driverMsisdn = driverInfo.get("ItemDriverMsisdn").toString();
			orderStore.setDriverMobile(driverMsisdn);
			String serviceCard = driverInfo.get("ItemDriverSerial").toString();
			if (serviceCard == null|| "null".equals(serviceCard)) {
				activity.getString(R.string.default_service_card);
			}
			companyName = driverInfo.get("ItemCompany").toString();
			if (companyName == null || "null".equals(companyName))
				companyName = activity.getString(R.string.default_company);
			carNumber = driverInfo.get("ItemLicenseNumber").toString();
			if (carNumber == null || "null".equals(carNumber)) 
				carNumber = activity.getString(R.string.default_car_number);
			String comments = driverInfo.get("ItemCommentCount").toString();
			if (comments == null || "null".equals(comments))
				comments = "0";
			String drives = driverInfo.get("ItemOrderCount").toString();
			if (drives == null || "null".equals(drives)) 
				drives = "0";
			
			// Counts go to the store because onResume and the comment page read them from there,
			// not from these locals.
			orderStore.setOrderCount(drives);
			orderStore.setCommentOrder(comments);
			driverNameView.setText(driverName);
			companyView.setText(companyName);
			carNumberView.setText(carNumber);
			ordersCountView.setText(drives);
			goodCommentsCountView.setText(comments);
			
			orderStore.setStatus(1);
		}
		
		
		// The passenger position is the one written by onLocationChange.
		Float dLng = Float.parseFloat(driverInfo.get("ItemLng").toString());
		Float dLat = Float.parseFloat(driverInfo.get("ItemLat").toString());
		// Driver point first, then the passenger point from ApiConfig. calculateDistance returns
		// whole meters as a string, and dividing by 1000 gives kilometers, for example 3200.0
		// becoming 3.2.
		Double distance = Double.valueOf(calculateDistance(dLat, dLng, Double.parseDouble(ApiConfig.latitude), Double.parseDouble(ApiConfig.longitude)));
		distance = distance / 1000;
		//max distance is set to be 5km
		int time = 0;
		// Buckets for the minute estimate. Above 5 km the shown distance is capped at 5 with 15
		// minutes. For 3.2 km the result is 5. Exactly 0.5 km falls in the 2-minute bucket, and
		// 0.1 km or less leaves 0.
		if (distance > 5) {
			distance = 5d;
			time = 15;
		} else if (distance > 2){
			time = 5;
		} else if (distance >= 0.5) {
			time = 2;
		} else if (distance > 0.1) {
			time = 1;
		}
		distanceNumberView.setText("" + distance);
		timeNumberView.setText(time + "");
	}
	
	private void loadDriverPhoto(final String driverId) {
		// Shows the bundled default picture right away, so the view is never empty while the
		// download runs.
		if(activity != null){
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.driver_photo);
			driverPhotoView.setImageBitmap(bitmap);
		}
		if (httpHelper == null) {
			httpHelper = new CommonUtils(activity);
		}
		ExceptionLogger.logException(new Exception(), "Back=" + driverId);
		// The request runs off the main thread. fetchBytes is handed the handler and a prepared
		// message, so the result comes back as what 9. arg1 1 marks it as the photo request for
		// the what -1 branch.
		new Thread(){
			@Override
			public void run() {
				ExceptionLogger.logException(new Exception(), "Back=" + driverId);
				Message msgMessage = new Message();
				msgMessage.what = 9;				
				msgMessage.arg1 = 1;
				String url = ApiConfig.baseUrl + "GetDriverPhoto?" + "driverId=" + driverId;
				httpHelper.fetchBytes(url, handler, msgMessage, 10000);
				ExceptionLogger.logException(new Exception(), "Back=" + url);
			}
		}.start();	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The initial visibility below shows the waiting block and hides the arrival panel and
		// get-on-car button, and showArrivalView reverses that.
		View view = inflater.inflate(R.layout.waiting, container, false);
		endOrderView = (TextView) view.findViewById(R.id.end_order);
		endOrderView.setOnClickListener(endOrderClickListener);
		titleView = (TextView)view.findViewById(R.id.title_name);
		titleView.setText(R.string.wait_for_arrival);
		waitNoticeView = (TextView) view.findViewById(R.id.wait_notice);
		distanceNoticeView = (TextView) view.findViewById(R.id.distance_notice);
		waitInfoLayout = (LinearLayout) view.findViewById(R.id.wait_info_layout);
		distanceNumberView = (TextView) view.findViewById(R.id.distance_number);
		timeNumberView = (TextView) view.findViewById(R.id.time_number);
		waitNoticeView.setVisibility(View.VISIBLE);
		distanceNoticeView.setVisibility(View.VISIBLE);
		waitInfoLayout.setVisibility(View.VISIBLE);
		arrivedLayout = (LinearLayout) view.findViewById(R.id.car_arrivaled_layout);
		getOnCarButton = (Button) view.findViewById(R.id.get_on_car);
		getOnCarButton.setOnClickListener(getOnCarClickListener);
		arrivedLayout.setVisibility(View.GONE);
		getOnCarButton.setVisibility(View.GONE);
		confirmMsgView = (TextView) view.findViewById(R.id.confirm_msg);
		driverNameView = (TextView) view.findViewById(R.id.driver_name);
		carNumberView = (TextView) view.findViewById(R.id.car_number);
		companyView = (TextView) view.findViewById(R.id.driver_company);
		ordersCountView = (TextView) view.findViewById(R.id.orders_count);
		goodCommentsCountView = (TextView) view.findViewById(R.id.good_comments_count);
		driverPhotoView = (ImageView) view.findViewById(R.id.driver_photo);
		
		callView = (ImageView) view.findViewById(R.id.call);
		callView.setOnClickListener(callClickListener);
		
		// The "driverInfo" argument, when present, is a map with the same keys as a status reply,
		// so it goes through the same applyDriverInfo path.
		Bundle bundle = getArguments();
		if(bundle!=null){
			HashMap<String, Object> driverInfo = (HashMap<String, Object>) bundle.getSerializable("driverInfo");
			ExceptionLogger.logException(new Exception(), "Back=" + driverInfo);
			applyDriverInfo(driverInfo);
		}
		return view;
	}
	
	/**
	 * 取消alarm
	 */
	private void cancelArrivalAlarm(String action) {
		// The PendingIntent must match the one CallTaxiActivity scheduled (same action, no
		// component, request code 0) for AlarmManager.cancel to find it. The handler is then
		// detached so later broadcasts no longer reach this page.
		Intent mIntent = new Intent(action);
		mIntent.setAction(action);
        PendingIntent mPendingIntent  = PendingIntent.getBroadcast(activity, 0, mIntent, 0);
        AlarmManager mAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(mPendingIntent);
        StatusAlarmReceiver.setAlarmHandler(null);
	}
	

	
	// haversine distance in meters (earth radius 6378137 m)
	private String calculateDistance(double lat_a, double lng_a,
			double lat_b, double lng_b) {
		double radLat1 = Math.PI * lat_a / 180.0;
		double radLat2 = Math.PI * lat_b / 180.0;
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))) * 6378137.0;
		// Math.round gives a long, and the division by 10000L is integer division, so the result
		// is whole meters. For example, s = 1234.5678 gives round(12345678) / 10000 = 1234,
		// returned as "1234.0".
		return String.valueOf((double) (Math.round(10000.0 * s) / 10000L));
	}
	
	private View.OnClickListener callClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The call button does nothing until applyDriverInfo has stored a driver number.
			if (!TextUtils.isEmpty(orderStore.getDriverMobile())) {
				showCallConfirmDialog(orderStore.getDriverMobile());
			}
		}
	};
	
	private void showCallConfirmDialog(final String driverMsisdn) {
		// The field holds the dialog so onStop can dismiss it if the page stops while it is open.
		callDialog = new AlertDialog.Builder(activity).setTitle(R.string.tip_top).setMessage(driverMsisdn)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.call_tel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callDialog.dismiss();
						callDialog = null;
						Uri uri = Uri.parse("tel:" + driverMsisdn);
						// ACTION_DIAL opens the dialer with the number filled in; the user still
						// places the call there.
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						activity.startActivity(intent);
					}
				}).create();
		callDialog.show();
		}
	
	private View.OnClickListener getOnCarClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			LocationManager.getInstance().removeLocationChangeLister(WaitForArrivalActivity.this);
			// Resets the stored status to 0, so the next order's first status-1 reply fills the
			// driver block again.
			orderStore.setStatus(0);
			unregisterCallReceiver();
			 Fragment fr = new CommentActivity();	
		        FragmentManager fm = getActivity().getSupportFragmentManager();
		        //传递参数，司机信息
		        Bundle bundle = new Bundle();
		        bundle.putString("name", driverNameView.getText().toString());
		        bundle.putString("company", companyView.getText().toString());		        
		        bundle.putString("car_number", carNumberView.getText().toString());
		        
		        bundle.putString("order_count", orderStore.getOrderCount());
		        bundle.putString("good_comment", orderStore.getCommentOrder());
		        // photoBytes is set only by a what-9 reply of at least 1024 bytes, so the comment
		        // page may receive null here.
		        bundle.putByteArray("photo", photoBytes);
		        
		                
		        FragmentTransaction ft = fm.beginTransaction();
		        fr.setArguments(bundle);
		        ft.replace(android.R.id.primary, fr);
		        ft.addToBackStack(null);
		        ft.commit();
		}
	};
	private void unregisterCallReceiver(){
		// The receiver lives in a static field of CallTaxiActivity. Nulling it after unregistering
		// makes later calls from showArrivalView or the button no-ops.
		if (CallTaxiActivity.mReceiver != null) {
			activity.unregisterReceiver(CallTaxiActivity.mReceiver);
			CallTaxiActivity.mReceiver = null;
		}
	}
	

	
	private View.OnClickListener endOrderClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			LocationManager.getInstance().removeLocationChangeLister(WaitForArrivalActivity.this);
			//跳转到评论页面
			 Fragment fr = new CommentActivity();	
			 // Unlike the get-on-car button, this path leaves the stored status and the call
			 // receiver as they are. It only stops location updates and opens the same comment
			 // page with the same arguments.
			 FragmentManager fm = getActivity().getSupportFragmentManager();
			 Bundle bundle = new Bundle();
			 bundle.putString("name", driverNameView.getText().toString());
			 bundle.putString("company", companyView.getText().toString());	     
			 bundle.putString("car_number", carNumberView.getText().toString());
			 
			 bundle.putString("order_count", orderStore.getOrderCount());
			 bundle.putString("good_comment", orderStore.getCommentOrder());
			 bundle.putByteArray("photo", photoBytes);
			 FragmentTransaction ft = fm.beginTransaction();
			 fr.setArguments(bundle);
			 ft.replace(android.R.id.primary, fr);
			 ft.addToBackStack(null);
			 ft.commit();
			
		}
	};
	
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * page. The worker threads post to it, which keeps every view update on that thread.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
    		switch (msg.what) {
    		case 9:
    			// Replies under 1024 bytes are treated as no photo and keep the default picture.
    			// Larger ones are cached in photoBytes for onResume and the comment page.
    			if (msg.obj == null || ((byte[]) msg.obj).length < 1024) {
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.driver_photo);
					driverPhotoView.setImageBitmap(bitmap);
    			}
				else {
					photoBytes = (byte[]) msg.obj;
					ExceptionLogger.logException(new Exception(), "Back=" + photoBytes.length);
					Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
					driverPhotoView.setImageBitmap(bitmap);
				}
				break;
			// The store and helper are recreated if missing. The current order id and locally
			// known status are captured before the thread starts and sent together as query
			// parameters.
			case 7:
				if (orderStore == null) {
					orderStore = ConfigStore.getInstance(activity);
				}
				if (httpHelper == null) {
					httpHelper = new CommonUtils(activity);
				}
				final String orderId = orderStore.getOrderId();
				final int orderStatus = orderStore.getStatus();
				new Thread() {
					public void run() {
						Message msgMessage = new Message();
						msgMessage.what = 10; 
						String url = ApiConfig.baseUrl + "GetOrderStatus?" + httpHelper.buildParam("orderId", orderId);
						url += httpHelper.buildParam("orderStatus", orderStatus + "");
						httpHelper.fetchString(url, handler, msgMessage, 3000);
					};
				}.start();	
				break;
			// An empty parsed map or a null body changes nothing, so the page keeps waiting for
			// the next poll.
			case 10:
				if (null != msg.obj) {
					ResponseParser parser = new ResponseParser();
					HashMap<String, Object> statusMap = parser.parseOrderStatus(msg.obj.toString());
					if (statusMap.size() != 0) {
						int rescode = (Integer) statusMap.get("ItemRescode");
						int status = (Integer) statusMap.get("ItemOrderStatus");
						// Only a result code of 0 is acted on. Status 1 refreshes the driver and
						// distance, status 2 means the car has arrived, and any other combination
						// is ignored.
						if (rescode == 0 && status == 1) {
							applyDriverInfo(statusMap);
						} else if (rescode == 0 && status == 2) {
							endOrderView.setVisibility(View.GONE);
							// Polling stops once arrival is seen, so this branch does not repeat
							// for the same order.
							cancelArrivalAlarm("get_order_status_alarm");
							//alarm to notify user get on car
							MediaPlayer mp = MediaPlayer.create(activity, R.raw.will3);
							mp.setScreenOnWhilePlaying(true);
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
							
							orderStore.setStatus(2);
							confirmInfo = "";
							// The verification text falls back to the xiaoju string both when the
							// key is absent and when its value is empty.
							if (statusMap.get("ItemVerifyMessage") == null) {
								confirmInfo = activity.getString(R.string.xiaoju);
							} else {
								confirmInfo = statusMap.get("ItemVerifyMessage").toString();
							}
							if (TextUtils.isEmpty(confirmInfo)) {
								confirmInfo = activity.getString(R.string.xiaoju);
							}
							confirmMsgView.setText(activity.getString(R.string.confirm_info, confirmInfo));
							showArrivalView();
						}
					}
				}
				break;
			// A what of -1 with arg1 1, the marker loadDriverPhoto sets, falls back to the default
			// picture.
			case -1:
				if (msg.arg1 == 1) {
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.driver_photo);
					driverPhotoView.setImageBitmap(bitmap);
				}
				break;
			}
        }
	};

	@Override
	public LocationChangeListener.CoordType onGetCoordType() {
		// The location library is asked for BD09LL coordinates, the frame whose latitude and
		// longitude are stored into ApiConfig for the distance.
		return LocationChangeListener.CoordType.CoordType_BD09LL;
	}

	@Override
	public void onLocationChange(LocationManager.LocData locData) {
		// Stored as strings in shared static fields. applyDriverInfo parses them back to doubles
		// as the passenger position.
		ApiConfig.latitude = String.valueOf(locData.latitude);
		ApiConfig.longitude = String.valueOf(locData.longitude);
		
	}
	
	@Override
	public void onResume() {
		// Orientation is locked to portrait before super.onResume, and only changed when it is not
		// already portrait.
		if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
		
		// Added here and removed in onPause, so updates arrive only while the page is in the
		// foreground.
		LocationManager.getInstance().addLocationChangeLister(this);
		
		ExceptionLogger.logException(new Exception(), "Back=" + driverName);
		driverNameView.setText(driverName);
		companyView.setText(companyName);
		carNumberView.setText(carNumber);
		ordersCountView.setText(orderStore.getOrderCount());
		goodCommentsCountView.setText(orderStore.getCommentOrder());	
		// Uses the same 1024-byte threshold as the what-9 branch, so a cached photo and a fresh
		// reply are judged alike.
		if (photoBytes == null || photoBytes.length < 1024) {
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.driver_photo);
			driverPhotoView.setImageBitmap(bitmap);
		}
		else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
			driverPhotoView.setImageBitmap(bitmap);
		}
		// Status 2 survives in the store, so returning to the page rebuilds the arrival panel with
		// the saved confirmInfo instead of the waiting block.
		if (orderStore.getStatus() == 2) {
			endOrderView.setVisibility(View.GONE);
			confirmMsgView.setText(activity.getString(R.string.confirm_info, confirmInfo));
			showArrivalView();
		}
	}
	 @Override
	 public void onPause() {
		 super.onPause();
		 // Pairs with the add in onResume. showArrivalView and the two buttons also remove the
		 // listener earlier.
		 LocationManager.getInstance().removeLocationChangeLister(this);
	 }
	
}
