/*
 * Runs the taxi-ordering screen as a support-library fragment: the passenger enters a phone
 * number, start and destination addresses and a tip, and then waits for a driver to accept.
 * Address fields get suggestions from a local SQLite history table, or from a remote place search
 * when the history has no prefix match. Background threads send HTTP requests through
 * CommonUtils.fetchString, and the replies come back as Messages to mHandler, keyed by their what
 * code. Static ApiConfig fields hold the shared state: currentPage (3 while entering the order, 4
 * while waiting), expiredWaits, baseUrl and the last known coordinates. While waiting, a 98-second
 * countdown and a repeating alarm broadcast poll the order status, and an accepted order replaces
 * this fragment with the driver-arrival screen.
 */
package com.didi.passenger.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.BaiduMap.component.BasePage;
import com.baidu.BaiduMap.location.LocationChangeListener;
import com.baidu.BaiduMap.location.LocationManager;
import com.baidu.BaiduMap.location.LocationManager.LocData;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.net.ApiResult;
import com.didi.passenger.net.CommonUtils;
import com.didi.passenger.net.ExceptionLogger;
import com.didi.passenger.net.ResponseParser;
import com.didi.passenger.net.SearchDbHelper;
import com.didi.passenger.prefs.ConfigStore;
import com.didi.passenger.receiver.StatusAlarmReceiver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallTaxiActivity extends BasePage implements
		OnEditorActionListener, LocationChangeListener {
	private EditText phoneEdit;
	private EditText fromEdit;
	private EditText toEdit;
	private ListView fromList;
	private ListView toList;
	private RelativeLayout fromLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout toLayout;
	private RelativeLayout bottomLayout;
	private RadioGroup tipGroup;
	private Button submitButton;
	private TextView backText;
	private ImageButton otherButton;
	private TextView titleText;

	private FrameLayout waitLayout;
	private TextView timeDownText;

	private boolean isSubmitting;

	private ConfigStore orderSession;
	private Cursor suggestionCursor;
	private SearchDbHelper searchDbHelper;
	private String searchText;
	private InputMethodManager inputMethodManager;
	private Activity activity;
	private ImageView clearFromIcon;
	private ImageView clearToIcon;
	private CommonUtils requestHelper;
	private AlertDialog dialog;
	private CountDownTimer countDownTimer;
	private boolean isPaused;
	private HashMap<String, Object> pendingDriverInfo;

	private final int tipZero = 0;
	private final int tipFive = 5;
	private final int tipTen = 10;
	private final int tipTwenty = 20;
	private int tipAmount = 0;   //默认小费为0
	public static StatusAlarmReceiver mReceiver;
	
	/**
	 * Dispatches every network reply by msg.what: 3 is a new-order result, 4 is a place search, 5
	 * is config, 7 starts a status poll, 8 is a status result and 9 is a recall result. A message
	 * with what -1 and arg1 1 means a failed order request. Because isSubmitting is cleared on
	 * every message, whatever its code, the back key can close the screen again once any reply has
	 * arrived.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			ExceptionLogger.logException(new Exception(), "Back="+msg);
			    isSubmitting = false;
				switch (msg.what) {
				// Only arg1 == 1, the value submitOrder sets, shows the failure dialog and
				// re-enables the button. Config and search requests use arg1 = 2, so a -1 message
				// for them is ignored.
				case -1:
					if(msg.arg1 ==1){
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								submitButton.setText(R.string.submit);
								submitButton.setEnabled(true);
							}
						});
						showErrorDialog(activity.getString(R.string.net_failed));
					}
					break;
				// On result code 0 the server's orderId is saved so later status polls and recalls
				// can send it. Location updates stop because the coordinates are no longer needed
				// once the order exists, and the screen enters the wait state.
				case 3:
					if(msg.obj != null){
						  ResponseParser parser = new ResponseParser();
						  ApiResult result = parser.parseResult(msg.obj.toString());
					  if(result.code==0){
						  try {
							String orderId = new JSONObject(msg.obj.toString()).getString("orderId");
							orderSession.setOrderId(orderId);
							LocationManager.getInstance().removeLocationChangeLister(CallTaxiActivity.this);
				
							  showWaitState();
						  } catch (JSONException e) {
							  showErrorDialog(activity.getString(R.string.orderId_errno));
							e.printStackTrace();
						  }
						} else {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									submitButton.setText(R.string.submit);
									submitButton.setEnabled(true);
								}
							});
							showErrorDialog(result.message);
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								submitButton.setText(R.string.submit);
								submitButton.setEnabled(true);
							}
						});
						showErrorDialog(activity.getString(R.string.net_failed));
					}break;
				// A search reply counts only when status is "OK" and results is present. The names
				// are then placed in one adapter shared by both lists, so each list shows the
				// remote matches whichever field is being edited.
				case 4:
					if(msg.obj != null){
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg.obj.toString());
							ExceptionLogger.logException(new Exception(), "Back="+msg.obj.toString());
							String state = jsonObject.getString("status");
							if("OK".equals(state) && !jsonObject.isNull("results")) {
								JSONArray jsonArray = jsonObject.getJSONArray("results");
								ResponseParser parser = new ResponseParser();
								ArrayList<String> nameList = parser.parseNames(jsonArray);
								if(nameList != null &&nameList.size() > 0) {
									ArrayAdapter<String> suggestionString = new ArrayAdapter<String>(
											activity,
											R.layout.list_item,
											nameList);
									fromList.setAdapter(suggestionString);
									toList.setAdapter(suggestionString);
									fromList.setOnItemClickListener(itemClickListener);
									toList.setOnItemClickListener(itemClickListener);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// Each config key is applied only when present and non-null, so missing keys leave
				// the stored values alone. jumpout_enabled controls the header button,
				// validate_enabled decides whether submit first opens the register screen, and
				// ROOT_URL replaces baseUrl for every later request.
				case 5:
					if(msg.obj != null){
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg.obj.toString());
							if (!jsonObject.isNull("jumpout_enabled")) {
								boolean isCanClick = jsonObject
										.getBoolean("jumpout_enabled");
								orderSession.setCanClick(isCanClick);
								if (isCanClick) {
									otherButton.setClickable(true);
								} else {
									otherButton.setClickable(false);
								}
							}

							if (!jsonObject.isNull("validate_enabled")) {
								boolean isRegister = jsonObject
										.getBoolean("validate_enabled");
								orderSession.setRegistered(isRegister);
							}

							if (!jsonObject.isNull("ROOT_URL")) {
								ApiConfig.baseUrl = jsonObject
										.getString("ROOT_URL");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}break;
				// The session and the request helper are recreated here if they are null, because
				// this code can run without onCreate having set them in this instance. The reply
				// comes back as message 8.
				case 7:
					
					if(orderSession == null){
						orderSession = ConfigStore.getInstance(activity);
					}

					if(requestHelper == null){
						requestHelper = new CommonUtils(activity);
					}
					final String orderId = orderSession.getOrderId();
					final int orderStatus = orderSession.getStatus();

					new Thread() {
						public void run() {
							Message msgMessage = new Message();
							msgMessage.what = 8;
							String url = ApiConfig.baseUrl + "GetOrderStatus?";
							url = url + requestHelper.buildParam("orderId",orderId);
							url = url + requestHelper.buildParam("orderStatus","" +orderStatus);
							requestHelper.fetchString(url,mHandler,msgMessage,3000);
						};
					}.start();	
					
					break;
				// Only a non-empty parsed map is passed to parseData.
				case 8:
					if(msg.obj != null){
						ResponseParser parser = new ResponseParser();
						HashMap<String,Object> statusMap = parser.parseOrderStatus(msg.obj.toString());
						ExceptionLogger.logException(new Exception(), "Back="+statusMap);
						if(statusMap.size()!=0){
							parseData(statusMap);
						}
					}
					break;
				// A recall reuses the orderId that is already stored, so success only enters the
				// wait state, while any non-zero code shows the orderId error.
				case 9:
					if (msg.obj != null) {
						ResponseParser parser = new ResponseParser();
						  ApiResult result = parser.parseResult(msg.obj.toString());
						  if(result.code == 0){
							  LocationManager.getInstance()
								.removeLocationChangeLister(CallTaxiActivity.this);   
							  showWaitState();
						  } else {
							
							  showErrorDialog(activity.getString(R.string.orderId_errno));
						  }
					} else {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								submitButton.setText(R.string.submit);
								submitButton.setEnabled(true);
							}
						});
						showErrorDialog(activity.getString(R.string.net_failed));
					}break;
				}

				
			};
	}; 
	
	/**
	 * onCreate must run before this method, because it reads orderSession and inputMethodManager.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_taxi, container, false);
		backText = (TextView) view.findViewById(R.id.back);
		backText.setOnClickListener(backClickListener);	
		otherButton = (ImageButton) view.findViewById(R.id.other);
		otherButton.setOnClickListener(actionClickListener);
		// The button's clickability starts from the stored jumpout_enabled value. The config reply
		// in message 5 may change it later.
		otherButton.setClickable(orderSession.isCanClick());
        titleText=(TextView) view.findViewById(R.id.title_name);
        titleText.setText(R.string.didi_name);
		waitLayout = (FrameLayout) view.findViewById(R.id.waitLayout);
		waitLayout.setVisibility(View.GONE);
		waitLayout.setOnClickListener(emptyClickListener);
		
		timeDownText =(TextView)view.findViewById(R.id.timeDown);
		phoneLayout = (RelativeLayout) view.findViewById(R.id.phone_layout);
		phoneEdit = (EditText) view.findViewById(R.id.etPhone);
		phoneEdit.addTextChangedListener(phoneTextWatcher);
		CommonUtils.expandTouchArea(phoneEdit,200);
		fromLayout = (RelativeLayout) view.findViewById(R.id.layoutFrom);
		fromEdit = (EditText) view.findViewById(R.id.etFrom);
		fromEdit.setOnTouchListener(editTouchListener);
		fromEdit.addTextChangedListener(fromTextWatcher);
		fromEdit.setOnEditorActionListener(this);
		CommonUtils.expandTouchArea(fromEdit,200);
		clearFromIcon = (ImageView) view.findViewById(R.id.ivDelFrom);
		CommonUtils.expandTouchArea(clearFromIcon,200);
		clearFromIcon.setOnClickListener(actionClickListener);
		fromList = (ListView) view.findViewById(R.id.listFrom);
		toLayout = (RelativeLayout) view.findViewById(R.id.layoutTo);
		toEdit = (EditText) view.findViewById(R.id.etTo);
		toEdit.setOnTouchListener(editTouchListener);
		toEdit.addTextChangedListener(toTextWatcher);
		toEdit.setOnEditorActionListener(this);
		CommonUtils.expandTouchArea(toEdit,200);
		toList = (ListView) view.findViewById(R.id.listTo);
		clearToIcon = (ImageView) view.findViewById(R.id.ivDelTo);
		CommonUtils.expandTouchArea(clearToIcon,200);
		clearToIcon.setOnClickListener(actionClickListener);
		submitButton = (Button) view.findViewById(R.id.btnSend);
		submitButton.setOnClickListener(actionClickListener);
		bottomLayout = (RelativeLayout) view.findViewById(R.id.rl2);
		tipGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
		tipGroup.setOnCheckedChangeListener(tipCheckListener);
		
		phoneEdit.setText(orderSession.getOrderPhone());
		Bundle bundle = getArguments();
		// When returning from the register screen, the saved form values are restored and the
		// pending action runs: fromType 1 submits a new order, 2 recalls the stored order, and 3
		// only resets the expiry counter.
		if (bundle != null && bundle.getBoolean("fromRegister", false)) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

			fromEdit.setText(orderSession.getBookingFrom());
			toEdit.setText(orderSession.getBookingTo());

			// Only the four tip values 0, 5, 10 and 20 map to a radio button. Any other stored tip
			// leaves the group as it is.
			if (orderSession.getTip() == 0) {
				tipGroup.check(R.id.rdoBtnZero);
			} else if (orderSession.getTip() == 5) {
				tipGroup.check(R.id.rdoBtnFive);
			} else if (orderSession.getTip() == 10) {
				tipGroup.check(R.id.rdoBtnTen);
			} else if (orderSession.getTip() == 20) {
				tipGroup.check(R.id.rdoBtnTwenty);
			}

			int fromType = bundle
					.getInt("fromType", 0);

			switch (fromType) {
	
			case 1:
				saveAndSubmit(1);
				break;

			case 2:
				saveAndSubmit(2);
				break;
				
			case 3:
				ApiConfig.expiredWaits = 0;
				break;

			default:
				break;
			}
		}
		// The setText calls above fire the text watchers, which show the suggestion lists and hide
		// the rest of the form. These lines put the normal form layout back.
		toList.setVisibility(View.GONE);
		fromLayout.setVisibility(View.VISIBLE);
		toLayout.setVisibility(View.VISIBLE);
		phoneLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		return view;
	}
	
	/**
	 * Navigates only when ItemRescode is 0 and ItemOrderStatus is 1. Any other status does nothing
	 * and lets polling continue. Both values are unboxed, so the map must hold Integers under
	 * these keys.
	 */
	protected void parseData(HashMap<String, Object> statusMap) {
			if(((Integer)statusMap.get("ItemRescode"))==0){
				if (((Integer)statusMap.get("ItemOrderStatus")).equals(1)) {
					ApiConfig.expiredWaits = 0;
					timeDownText.setText("0");
					waitLayout.setVisibility(View.GONE);
					if(countDownTimer!=null){			
						countDownTimer.cancel();
					}	
					
					// A fragment transaction cannot be committed while paused, so the driver info
					// is kept and onResume performs the switch.
					if (isPaused) {
						pendingDriverInfo = statusMap;
					} else {
						Bundle bundle = new Bundle();
						bundle.putSerializable("driverInfo", statusMap);	
						ExceptionLogger.logException(new Exception(), "Back="+bundle);
						Fragment fr = new WaitForArrivalActivity();
						fr.setArguments(bundle);	
						FragmentManager fm = getActivity().getSupportFragmentManager();
						// Pops the most recent back-stack entry, which can be the empty one
						// onBackPress pushes while waiting, before replacing this screen.
						fm.popBackStack();
						ExceptionLogger.logException(new Exception(), "Back="+fm);
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(android.R.id.primary, fr);
						ft.commit();
					}
				}
			}
	}
	
	/**
	 * Sets currentPage to 4, which changes how the back key and back text behave, and starts the
	 * 98-second countdown together with the status polling.
	 */
	private void showWaitState() {
		ApiConfig.currentPage = 4;
		submitButton.setText(R.string.submit);
		submitButton.setEnabled(true);
		backText.setVisibility(View.GONE);
		otherButton.setVisibility(View.GONE);
		titleText.setText(R.string.wait_for_reply);
		if (waitLayout != null) {
			waitLayout.setVisibility(View.VISIBLE);
			countDownTimer = new OrderCountDownTimer(98 * 1000,1000);
			countDownTimer.start();
			registerStatusReceiver();
			// scheduleStatusAlarm calls cancelStatusAlarm, and that clears the receiver's handler.
			// The handler must therefore be set after the alarm is scheduled, or the alarm
			// broadcasts would have no handler to reach.
			scheduleStatusAlarm("get_order_status_alarm", 3000);
			StatusAlarmReceiver.setAlarmHandler(mHandler);
		}
	}
	
	/**
	 * The intent built here has the same action and request code 0 as the one in
	 * cancelStatusAlarm, so both resolve to the same PendingIntent. The first alarm fires time ms
	 * from now and then repeats every time ms; with 3000 the alarm fires every 3 seconds.
	 */
	private void scheduleStatusAlarm(String action, long time) {
		cancelStatusAlarm(action);
		Intent i = new Intent("get_order_status_alarm");
		i.setAction(action);
		PendingIntent pi = PendingIntent.getBroadcast(activity, 0, i, 0);
		AlarmManager am = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ time, time, pi);
	}
	
	private void cancelStatusAlarm(String action) {
		Intent intent = new Intent("get_order_status_alarm");
		intent.setAction(action);
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, 0,
				intent, 0);
		AlarmManager mAlarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(mPendingIntent);
		// Clearing the handler here is why showWaitState sets it again after scheduling.
		StatusAlarmReceiver.setAlarmHandler(null);
		
	}
	  
	/**
	 * Sets the state onCreateView depends on, and starts the config fetch so its reply can update
	 * the header button and baseUrl.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiConfig.currentPage = 3;
		activity = getActivity();
		orderSession = ConfigStore.getInstance(activity);
		searchDbHelper = new SearchDbHelper(activity, "search.db");
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		isSubmitting = false;
		fetchConfig();
	}

	@Override
	public void onResume() {
		if(getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
		// These cases catch work skipped while paused. parseData stored driver info for an
		// accepted order, and the countdown's onFinish raised expiredWaits without opening the
		// add-money screen because isPaused was set.
		if (isPaused && ApiConfig.currentPage == 4 && pendingDriverInfo != null) {
			ExceptionLogger.logException(new Exception(), "Back="+isPaused);
			Bundle bundle = new Bundle();
			bundle.putSerializable("driverInfo", pendingDriverInfo);
			Fragment fr = new WaitForArrivalActivity();
			fr.setArguments(bundle);
			FragmentManager fm = getActivity().getSupportFragmentManager();

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(android.R.id.primary, fr);
			ft.commit();
		} else if (isPaused && ApiConfig.currentPage == 3 && ApiConfig.expiredWaits!=0 ) {
			Fragment fr = new AddMoneyActivity();
			replaceFragment(fr);
		}
		isPaused = false;
		// Location updates are added on every resume and removed in onPause, so the coordinates
		// stay current only while the screen is visible.
		LocationManager.getInstance().addLocationChangeLister(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	    isPaused = true;
	    LocationManager.getInstance().removeLocationChangeLister(CallTaxiActivity.this);
	}

	/**
	 * Dismisses any open error or continue dialog so it does not outlive the visible screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onDestroy() {
		ExceptionLogger.logException(new Exception(), "Back=destroy");
		super.onDestroy();
	}
	
	/**
	 * Always reports the key as handled. While waiting (page 4), an empty transaction is put on
	 * the back stack and the task is sent to the background rather than finished, so the countdown
	 * and polling continue.
	 */
	public boolean onBackPress() {
		if (ApiConfig.currentPage == 3) {
		   onBack();
		} else if (ApiConfig.currentPage == 4) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
		   FragmentTransaction ft = fm.beginTransaction();
		   ft.addToBackStack(null);
		   ft.commit();
		   getActivity().moveTaskToBack(true);
		}
		return true;
	}
	
	/**
	 * Asks the server for configuration with type=4. The reply arrives as message 5, and arg1 = 2
	 * keeps a failure from showing the order error dialog.
	 */
	private void fetchConfig() {
		requestHelper = new CommonUtils(activity);
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 5;
				msg.arg1 = 2;
				String url = ApiConfig.baseUrl + "getconfig?";

				url = url + requestHelper.buildParam("type", "4");
				requestHelper.fetchString(url, mHandler, msg, 3000);
			}
		}.start();
	}

	private void replaceFragment(Fragment fr) {

		FragmentManager fm = getActivity().getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(android.R.id.primary, fr);
		ft.commit();
		
	}

	   /**
	    * Returns true only when the screen is finished. Hiding the lists returns false, and so
	    * does a back press while an order is still being submitted, which leaves the screen
	    * unchanged.
	    */
	   public boolean onBack()
		{
			//当suggest的list未被取消时，先取消list
	
			boolean handled = false;
			if(fromList.getVisibility() == View.VISIBLE||toList.getVisibility() == View.VISIBLE)
			{   
				ExceptionLogger.logException(new Exception(), "Back="+ApiConfig.currentPage);
				fromList.setVisibility(View.GONE);
				toList.setVisibility(View.GONE);
				fromLayout.setVisibility(View.VISIBLE);
				toLayout.setVisibility(View.VISIBLE);
				phoneLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				backText.setVisibility(View.VISIBLE);
				// Closing the helper ends its current database connection. The next query or
				// insert calls getWritableDatabase again.
				if(searchDbHelper!=null){
					searchDbHelper.close();
				}
			}
			else 
			{
				ExceptionLogger.logException(new Exception(), "Back="+isSubmitting);
				if(!isSubmitting){
					releaseResources();
					getActivity().finish();
					handled = true;
				} 	
			}
			return handled;
		}
	   
	/**
	 * Deletes every row from the search-history table.
	 */
	public void clear() {
		getSqLiteDatabase().execSQL("delete from spacetable");

	}

	/**
	 * The name is bound as a parameter, so quotes in an address cannot break the SQL.
	 */
	public void insert(String name) {
		SQLiteDatabase database = getSqLiteDatabase();
		database.execSQL("insert into spacetable (space) values(?)", new Object[] { name });
	}

	/**
	 * Uses a prefix match: "Ab" becomes the pattern "Ab%" and matches "Abc". An empty or null name
	 * returns every history row.
	 */
	public Cursor query(String name) {
		SQLiteDatabase database = getSqLiteDatabase();
		String sql;
		String[] args = null;
		if(TextUtils.isEmpty(name))	{
			sql = "select * from spacetable";
		} else {
			sql = "select * from spacetable where space like ?";
			args = new String[] { name + "%" };
		}
		Cursor cursor = database.rawQuery(sql, args);
		return cursor;
	}
	
	public SQLiteDatabase getSqLiteDatabase() {
		return searchDbHelper.getWritableDatabase();
	}
	
	/**
	 * flag 0 fills the from list, 1 the to list and -1 both. The remote search starts only when
	 * the name is non-empty and the local history has no row starting with it.
	 */
	private void updateSuggestions(int flag, String name){
	    suggestionCursor = query(name);
	    SimpleCursorAdapter simpAdapter = new SimpleCursorAdapter(
	    		activity, 
                R.layout.list_item, 
                suggestionCursor, 
                new String[] { "space" }, 
                new int[] {R.id.text1}); 
		if (flag == 0) {
			fromList.setAdapter(simpAdapter);
			fromList.setOnItemClickListener(itemClickListener);
            
		}	else if (flag == 1) {
			toList.setAdapter(simpAdapter);
			toList.setOnItemClickListener(itemClickListener);
		} else if (flag == -1) {
			fromList.setAdapter(simpAdapter);
			toList.setAdapter(simpAdapter);
			simpAdapter.notifyDataSetChanged();
			
		}	
		// moveToFirst returns false on an empty cursor, so typing "Xy" with no history row
		// starting with "Xy" sends the remote query. Its results replace the adapters through
		// message 4.
		if(!TextUtils.isEmpty(name)&&(suggestionCursor == null || !suggestionCursor.moveToFirst())) {
			if (requestHelper == null) {
				requestHelper = new CommonUtils(activity);
			}	
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 4;
					msg.arg1 = 2;
					String url = ApiConfig.placeSearchUrl;
					
					url = url + requestHelper.buildParam("query", name);
					url = url + requestHelper.buildParam("location", ApiConfig.latitude+","+ApiConfig.longitude);
					url = url + requestHelper.buildParam("radius", "19000");
					url = url + requestHelper.buildParam("output", "json");
					url = url + requestHelper.buildParam("key", "YOUR_BAIDU_MAP_KEY");
					ExceptionLogger.logException(new Exception(), "Back="+url);
					requestHelper.fetchString(url, mHandler, msg, 3000);
				}
			}.start();
		}

	}
	
	/**
	 * Checks run in order, and only the first failure shows a toast. For example, a from address
	 * of " A " trims to length 1 and gets the too-short message, even if the destination is also
	 * invalid.
	 */
	private boolean validateInput() {
		boolean valid = false;
	
		if (!CommonUtils.isValidPhone((phoneEdit.getText().toString()))) {
			Toast.makeText(activity, R.string.phone_type_error, Toast.LENGTH_LONG)
					.show();
		} else if (TextUtils.isEmpty(fromEdit.getText())
				) {
			Toast.makeText(activity, R.string.from_address_not_null, 
					Toast.LENGTH_LONG).show();
		}
		else if (TextUtils.isEmpty(toEdit.getText())
				) {
			Toast.makeText(activity, R.string.to_address_not_null, 
					Toast.LENGTH_LONG).show();
		} else if (fromEdit.getText().toString().trim().length() < 2) {
			Toast.makeText(activity, R.string.from_address_content_less, Toast.LENGTH_LONG)
					.show();
		} else if (toEdit.getText().toString().trim().length() < 2) {
			Toast.makeText(activity, R.string.to_address_content_less, Toast.LENGTH_LONG)
					.show();
		} else if (fromEdit.getText().toString().equals(toEdit.getText().toString())) {
			Toast.makeText(activity, R.string.from_to_address_same, Toast.LENGTH_LONG)
					.show();
		} else {
			valid = true;
		}
		return valid;
	}
	
	private void clearEditText(EditText et) {
		
		et.setText(null);
	}
	
	
	/**
	 * While waiting, the back text only sends the app to the background. On the entry page it
	 * closes the history database and finishes the activity.
	 */
	private OnClickListener backClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (ApiConfig.currentPage == 4) {
				getActivity().moveTaskToBack(true);
			
			} else {
				releaseResources();
				getActivity().finish();
			}
		}
		

	};

	/**
	 * Switches to search mode for the touched field and loads its suggestions. Returning false
	 * lets the EditText still handle the touch normally, so it gains focus and the cursor.
	 */
	private OnTouchListener editTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			setViewVisibilityState(phoneLayout, View.GONE);
			backText.setVisibility(View.GONE);
			if (v.getId() == R.id.etFrom) {
				updateSuggestions(0, ((EditText) v).getText().toString());
				
			} else if (v.getId() == R.id.etTo) {
				updateSuggestions(1, ((EditText) v).getText().toString());
				
			}
			fromList.setVisibility(View.VISIBLE);
			fromLayout.setVisibility(View.VISIBLE);
			toLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			
			// For the destination field, the from-field settings just made are reversed, leaving
			// only the to field and its list on screen.
			if (v.getId() == R.id.etTo) {
				setViewVisibilityState(fromLayout, View.GONE);
				toList.setVisibility(View.VISIBLE);
				toLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				fromList.setVisibility(View.GONE);
			}
			return false;
		}
	};
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only the unspecified and done editor actions restore the form. The method returns true
		// for every action, so the keyboard's default handling never runs.
		if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
			backText.setVisibility(View.VISIBLE);
			if (view.getId() == R.id.etFrom) {
				toLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				phoneLayout.setVisibility(View.VISIBLE);
				fromList.setVisibility(View.GONE);
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				searchText = null;
			} else if (view.getId() == R.id.etTo) {
				toList.setVisibility(View.GONE);
				fromLayout.setVisibility(View.VISIBLE);
				toLayout.setVisibility(View.VISIBLE);
				phoneLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				searchText = null;
			}
		}
		return true;
	}
	
	/**
	 * Gives the wait overlay a click listener so that taps on it are consumed and do not reach the
	 * form underneath.
	 */
	private OnClickListener emptyClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	OnCheckedChangeListener tipCheckListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.rdoBtnZero) {
				tipAmount = tipZero;
			} else if (checkedId == R.id.rdoBtnFive) {
				tipAmount = tipFive;
			} else if (checkedId == R.id.rdoBtnTen) {
				tipAmount = tipTen;
			} else if (checkedId == R.id.rdoBtnTwenty) {
				tipAmount = tipTwenty;
			}	
			
			// The tip is saved as soon as it changes, so it survives a trip through the register
			// screen.
			orderSession.setTip(tipAmount);
		}
	};
	
	private TextWatcher phoneTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		// Shows a centred toast after every edit whose text fails CommonUtils.isNumeric, including
		// each key typed while the text is invalid.
		@Override
		public void afterTextChanged(Editable s) {
			String strText = s.toString();
			if(!CommonUtils.isNumeric(strText)) {
				Toast toast = Toast.makeText(activity, R.string.phone_number_count, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}
		}
	};
	

   
    /**
     * Before each edit the from field takes over the screen. After it, the current text is
     * remembered in searchText and used to refresh the from suggestions.
     */
    TextWatcher fromTextWatcher = new TextWatcher() {
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
	
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			phoneLayout.setVisibility(View.GONE);
			toLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			fromList.setVisibility(View.VISIBLE);
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			searchText = s.toString();
			// The clear icon is shown once the field has text. It is hidden again only by the
			// clear click itself.
			if (!TextUtils.isEmpty(s)) {
				clearFromIcon.setVisibility(View.VISIBLE);
			}
			updateSuggestions(0, searchText);
		}
	};	

	/**
	 * The picked row's text is copied into the matching field. setText must come first, because it
	 * fires the text watcher, which hides the other layouts. The visibility calls after it then
	 * restore the form.
	 */
	private	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			backText.setVisibility(View.VISIBLE);
		
			if (parent.getId() == R.id.listFrom) {
				fromEdit.setText(((TextView) view).getText());
				inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
				parent.setVisibility(View.GONE);
				toLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				phoneLayout.setVisibility(View.VISIBLE);

			} else if (parent.getId() == R.id.listTo) {
				toEdit.setText(((TextView) view).getText());
				inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
				parent.setVisibility(View.GONE);
				fromLayout.setVisibility(View.VISIBLE);
				phoneLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);

			}
		}
	};

	/**
	 * Works like the from watcher but for the destination. Before an edit it also hides the from
	 * list, so only one list is visible at a time.
	 */
	private TextWatcher toTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			toLayout.setVisibility(View.VISIBLE);
			toList.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			fromList.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.GONE);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			searchText = s.toString();
			if (!TextUtils.isEmpty(s)) {
				clearToIcon.setVisibility(View.VISIBLE);
				
			}
		   
			updateSuggestions(1, searchText);
			
		}
	};
	
	/**
	 * Every click on the clear icons, the submit button or the header button makes the back text
	 * visible again.
	 */
	private OnClickListener actionClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			backText.setVisibility(View.VISIBLE);
			if (v.getId() == R.id.ivDelFrom) {
				clearEditText(fromEdit);
				clearFromIcon.setVisibility(View.GONE);
				// clearEditText already fires the watcher with empty text. This call then loads
				// the full history again for the from list.
				updateSuggestions(0, null);
				setViewVisibilityState(phoneLayout, View.GONE);
			} else if (v.getId() == R.id.ivDelTo) {
				clearEditText(toEdit);
				clearToIcon.setVisibility(View.GONE);
				setViewVisibilityState(phoneLayout, View.GONE);
				setViewVisibilityState(fromLayout, View.GONE);	
				updateSuggestions(1, null);
				
			} else if (v.getId() == R.id.btnSend) {
		 
				// The form is stored in the session before branching, so the register screen and
				// the later submit both read the same values.
				if (validateInput()) {
					orderSession.setTip(tipAmount);
					orderSession.setBookingFrom(fromEdit.getText().toString());
					orderSession.setBookingTo(toEdit.getText().toString());
					orderSession.setOrderPhone(phoneEdit.getText().toString());
					// The session's registered flag comes from validate_enabled in the config
					// reply. When it is set, submitting goes through the register screen, which
					// comes back with fromRegister and a fromType.
					if(orderSession.isRegistered()){
						Fragment fragment = new RegisterActivity();
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
				        ft.replace(android.R.id.primary, fragment);
						ft.commit();
					}	else {
						saveAndSubmit(1);
					}
				
					
				}	
				
			} else if (v.getId() == R.id.other) {
				// Opens the download page on the configured server in whichever app handles VIEW
				// for that URL.
				String url = ApiConfig.baseUrl+"download?channel="+"1048";
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				
			}
		}
	 };
	 
	
	/**
	 * Only VISIBLE, GONE and INVISIBLE are applied. Any other value leaves the view unchanged.
	 */
	private void setViewVisibilityState(View v, int visibility) {
		if (visibility == View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
		} else if (visibility == View.GONE) {
			v.setVisibility(View.GONE);
		} else if (visibility == View.INVISIBLE) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Type 1 sends a new order built from the form, and the reply arrives as message 3. Type 2
	 * asks the server to recall the stored order using the session's phone, order id, tip and
	 * code, and the reply arrives as message 9. Any other type sends an empty URL with what 3.
	 */
	private void submitOrder(final int type) {
		requestHelper = new CommonUtils(activity);
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = 1;
				String url = "";
				if(type == 1){
					msg.what = 3;
					msg.arg1 = 1;
					url = ApiConfig.baseUrl + "newtxtorder?";
					url = url+buildOrderParams(ApiConfig.longitude,ApiConfig.latitude);
				} else if(type == 2){
					msg.what = 9;
					msg.arg1 = 1;
					url = ApiConfig.baseUrl + "newrecall?";		
					url = url +requestHelper.buildParam("phone", orderSession.getOrderPhone());
					url = url +requestHelper.buildParam("oid", orderSession.getOrderId());
					url = url +requestHelper.buildParam("tip", orderSession.getTip() + "");
					url = url +requestHelper.buildParam("code", orderSession.getCode());
					ExceptionLogger.logException(new Exception(), "Back="+url);
				}	
			    requestHelper.fetchString(url, mHandler, msg,10000);
			};
		}.start();	
	 }
	
	/**
	 * Closes the current suggestion cursor and the history database before the activity finishes.
	 */
	private void releaseResources()
    {
        if(suggestionCursor != null)
        {
        	suggestionCursor.close();
        	suggestionCursor = null;
        }
        if(searchDbHelper != null)
        	searchDbHelper.close();
    }
	
	/**
	 * Stores the coordinates as strings in ApiConfig. Both the order parameters and the place
	 * search read them from there.
	 */
	public void onLocationChange(final LocData locData) {
		ApiConfig.latitude = String.valueOf(locData.latitude);
		ApiConfig.longitude = String.valueOf(locData.longitude);
	}
	/**
	 * Tells the location library which coordinate type to deliver to onLocationChange.
	 */
	public CoordType onGetCoordType() {
        return CoordType.CoordType_BD09LL;
    }
	
    /**
     * Builds the query string for a new order from the live form fields and the current
     * coordinates. The tip comes from tipAmount, not from the session.
     */
    private String buildOrderParams(String lng, String lat){
		StringBuffer sb = new StringBuffer();
		sb.append("phone="+phoneEdit.getText().toString());
		sb.append("&code="+orderSession.getCode());
		sb.append("&lng="+lng);
		sb.append("&lat="+lat);
		// Only the two free-text addresses are URL-encoded. The other values are appended as they
		// are.
		sb.append("&from="+URLEncoder.encode(fromEdit.getText().toString()));
		sb.append("&to="+URLEncoder.encode(toEdit.getText().toString()));
		sb.append("&tip="+tipAmount);
		sb.append("&channel="+"48");
		return sb.toString();
	}

	/**
	 * The dialog is kept in a field so that onStop can dismiss it. Confirming also re-enables the
	 * submit button.
	 */
	private void showErrorDialog(String content) {
		dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.tip_top)
		.setMessage(content)
		.setPositiveButton(R.string.confirm,
			    new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CallTaxiActivity.this.dialog.dismiss();
						CallTaxiActivity.this.dialog = null;
						submitButton.setText(R.string.submit);
						submitButton.setEnabled(true);
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Confirming resets the tip to zero in both the session and the radio group, then sends a
	 * fresh new order. Cancelling only closes the dialog.
	 */
	private void showContinueDialog() {
		dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.tip_top)
		.setMessage(R.string.if_continue_call)
		.setPositiveButton(R.string.confirm,
			    new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						orderSession.setTip(tipZero);
						tipGroup.check(R.id.rdoBtnZero);
						saveAndSubmit(1);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CallTaxiActivity.this.dialog.dismiss();
						CallTaxiActivity.this.dialog = null;
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Counts down the wait for a driver on the main thread, updating the on-screen seconds and
	 * polling more often near the end.
	 */
	class OrderCountDownTimer extends CountDownTimer {
		
        public OrderCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		/**
		 * expiredWaits counts expired waits across screens: 0 becomes 1 and 1 becomes 2, each
		 * opening the add-money screen, while 2 resets to 0 and asks whether to keep calling. A
		 * third expiry in a row therefore shows the dialog. Either way, the wait UI, receiver and
		 * alarm are torn down and the page returns to 3.
		 */
		@Override
		public void onFinish() {
			if (ApiConfig.expiredWaits == 2) {
				ApiConfig.expiredWaits = 0;
				showContinueDialog();
			} else {
				ApiConfig.expiredWaits ++;
				// While paused, only the counter is raised. onResume sees page 3 with a non-zero
				// count and opens the add-money screen then.
				if (!isPaused) {
					ExceptionLogger.logException(new Exception(), "Back="+orderSession.getTip());
					Fragment fr = new AddMoneyActivity();
					replaceFragment(fr);
				}
			}
			unregisterStatusReceiver();
			ApiConfig.currentPage = 3;
            timeDownText.setText("0");
            cancelStatusAlarm("get_order_status_alarm");
			waitLayout.setVisibility(View.GONE);
            backText.setVisibility(View.VISIBLE);
            otherButton.setVisibility(View.VISIBLE);
            titleText.setText(R.string.didi_name);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The cast applies before the division, so 2500 ms becomes 2 seconds, truncated down.
			int count=(int)millisUntilFinished / 1000;
			if(timeDownText!=null){
				if(count<0){
					timeDownText.setText("0");					
				}else{
					timeDownText.setText(count+"");
				}
			}
			// For the last ticks, with counts 2, 1 and 0, each tick also starts a status poll so
			// that an acceptance just before expiry is still caught.
			if(count<3){
				new Thread() {
			        public void run() {
				       final String orderId = orderSession.getOrderId(); 		
			           final int orderStatus = orderSession.getStatus();
				       Message msgMessage = new Message();
				       msgMessage.what = 8;
					   String url = ApiConfig.baseUrl + "GetOrderStatus?";
					   url=url+requestHelper.buildParam("orderId",orderId);
					   url=url+requestHelper.buildParam("orderStatus", orderStatus +"");	   				
					   requestHelper.fetchString(url,mHandler,msgMessage,3000);
				    };
			    }.start();	 
		
			}
		}
	}
	
	/**
	 * Marks the order as submitting, disables the button and records both addresses in history
	 * before sending.
	 */
	private void saveAndSubmit(final int type){
		isSubmitting = true;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				submitButton.setEnabled(false);
				submitButton.setText(R.string.submiting);
			}
		});
		
		// An address is inserted only when no history row starts with it. If "Station North" is
		// already stored, submitting "Station" matches "Station%" and adds no new row.
		String spaceName = fromEdit.getText().toString().trim();
		Cursor cursorName = query(spaceName);
		if (!cursorName.moveToFirst()) {
			insert(spaceName);
		}
		cursorName.close();
	
		spaceName = toEdit.getText().toString().trim();
		cursorName = query(spaceName);
		if (!cursorName.moveToFirst()) {
			insert(spaceName);
		}
		if(cursorName!=null){
			cursorName.close();		
		}
		submitOrder(type);
	}
	/**
	 * mReceiver is static and shared, so it is created only when absent and registered for the
	 * status alarm action on the activity.
	 */
	private void registerStatusReceiver() {
		if (mReceiver == null) {
			mReceiver = new StatusAlarmReceiver();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("get_order_status_alarm");
		activity.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Setting the field to null after unregistering makes the next registerStatusReceiver create a
	 * new receiver.
	 */
	private void unregisterStatusReceiver() {
		if (mReceiver != null) {
			activity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
}
