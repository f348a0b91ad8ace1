/*
 * Rating page shown after a ride: it fills the driver card from fragment arguments, lets the
 * passenger choose a good or bad grade, and for a bad grade a reason from a radio group.
 * Submitting resets the order status in ConfigStore, unregisters the call receiver, shows a
 * blocking progress dialog and sends the grade and text on a background thread. resultHandler then
 * closes the dialog and finishes the host activity whatever the reply says. grade and commentText
 * are shared by the click handler, the radio listener and the request thread.
 */
package com.didi.passenger.activity;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.BaiduMap.component.BasePage;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.net.CommonUtils;
import com.didi.passenger.net.ExceptionLogger;
import com.didi.passenger.prefs.ConfigStore;

import java.net.URLEncoder;

public class CommentActivity extends BasePage implements OnClickListener {

	// 司机照片
	private ImageView driverPhotoView;
	// 司机名字
	private TextView driverNameView;
	// 所属公司
	private TextView companyView;
	// 车牌号
	private TextView carNumberView;
	// 接活数
	private TextView orderView;
	// 好评数
	private TextView goodCommentView;
	
	private Button goodButton;
	private Button badButton;
	private Button submitButton; 

	private EditText goodCommentInput;
	private EditText badCommentInput;
	
	private LinearLayout badCommentLayout;

	private RadioGroup reasonGroup;
	private RadioButton otherReasonButton;
	private RadioButton driverNotArrivalButton;
	
	// -1 差评，1 好评
	private int grade = 1;
	/**
	 * Empty until a reason or an input supplies it; a bad grade with no reason checked is sent
	 * with whatever text is held here.
	 */
	private String commentText = "";

	private ConfigStore configStore;
	/**
	 * Non-null only while a dialog is showing; dismissProgressDialog sets it to null, so a second
	 * dismiss does nothing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Pops the previous fragment only when the stored status is nonzero; with status 0 nothing
	 * navigates, and true is returned either way.
	 */
	public boolean onBackPress() {
		if(configStore.getStatus() != 0) {
		    FragmentManager fm = getActivity().getSupportFragmentManager();
		    fm.popBackStack();
		    ExceptionLogger.logException(new Exception(), "Back=" + fm);
		}
		ExceptionLogger.logException(new Exception(), "Back=" + configStore.getStatus());
		return true;
	}

	@Override
	public void onResume() {
	    if(getActivity().getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		super.onResume();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configStore = ConfigStore.getInstance(getActivity());
    }
	
	@Override
	  public void onStop() {
	    super.onStop();
	    // Closes a dialog that is still showing when the page stops, since the request thread may
	    // not have replied yet.
	    dismissProgressDialog();
	  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comment, container, false);
		driverPhotoView = (ImageView) view.findViewById(R.id.driver_photo);
		driverNameView = (TextView) view.findViewById(R.id.driver_name);
		companyView = (TextView) view.findViewById(R.id.company);
		carNumberView = (TextView) view.findViewById(R.id.car_number);
		orderView = (TextView) view.findViewById(R.id.order);
		goodCommentView = (TextView) view.findViewById(R.id.good_comment);

		goodButton = (Button)view.findViewById(R.id.good_btn);
		badButton = (Button)view.findViewById(R.id.bad_btn);
		submitButton = (Button)view.findViewById(R.id.submit_btn);
		goodButton.setOnClickListener(this);
		badButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		goodCommentInput = (EditText)view.findViewById(R.id.good_comment_content);
		badCommentInput = (EditText)view.findViewById(R.id.commentbadtxt);

		reasonGroup = (RadioGroup)view.findViewById(R.id.radiogroup);
		reasonGroup.setOnCheckedChangeListener(checkedChangeListener);
		otherReasonButton = (RadioButton)view.findViewById(R.id.other_reason);

		driverNotArrivalButton = (RadioButton)view.findViewById(R.id.driver_not_arrival);
		badCommentLayout = (LinearLayout)view.findViewById(R.id.badCommentLayout);
		
		Bundle args = getArguments();

		// Without arguments, the driver card keeps its layout defaults, including the photo.
		if (args != null) {
			driverNameView.setText(args.getString("name"));
			companyView.setText(args.getString("company"));
			carNumberView.setText(args.getString("car_number"));
			orderView.setText(getString(R.string.order_count, args.getString("order_count")));
			goodCommentView.setText(getString(R.string.good_comment_count, args.getString("good_comment")));

			byte[] photo = args.getByteArray("photo");
			// Photo data that is absent or under 1024 bytes falls back to the bundled driver_photo
			// drawable; for example, a 512-byte array is never decoded. BitmapFactory returns null
			// for bytes it cannot decode.
			if (photo != null && photo.length >= 1024) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
				driverPhotoView.setImageBitmap(bitmap);
		    } else {
				Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
		                    R.drawable.driver_photo);
				driverPhotoView.setImageBitmap(bitmap);		        
		    }
		}

		return view;
	}



	/**
	 * Any check counts as a bad grade. Preset reasons put their resource text into commentText
	 * right away, while other_reason only reveals badCommentInput, whose text is read at submit
	 * time.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			badCommentInput.setVisibility(View.GONE);
			grade = -1;
			if(checkedId == R.id.other_reason){
				badCommentInput.setVisibility(View.VISIBLE);
		    } else if (checkedId == R.id.driver_not_arrival) {
		        commentText = getActivity().getString(R.string.driver_not_arrival);
		    } else if (checkedId == R.id.bad_attitude) {
                commentText = getActivity().getString(R.string.bad_attitude);
		    } else if (checkedId == R.id.unregular_taxi) {
                commentText = getActivity().getString(R.string.not_regular_taxi);
            }
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.good_btn:
			grade = 1;
			goodButton.setBackgroundResource(R.drawable.comment_btn_select);
			badButton.setBackgroundResource(R.drawable.comment_btn_normal);
			goodCommentInput.setVisibility(View.VISIBLE);
			badCommentLayout.setVisibility(View.GONE);
			break;

		case R.id.bad_btn:
			grade = -1;
			goodButton.setBackgroundResource(R.drawable.comment_btn_normal);
			badButton.setBackgroundResource(R.drawable.comment_btn_select);
			goodCommentInput.setVisibility(View.GONE);
			badCommentLayout.setVisibility(View.VISIBLE);
			break;

		case R.id.submit_btn:
			// Status 2 leaves without sending a comment: it pops back to the previous fragment and
			// skips the rest of submit.
			if (configStore.getStatus() == 2) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
			    fm.popBackStack();
			    break;
			}
			showProgressDialog();
			// The text is fixed at submit: other_reason takes the typed input, driver_not_arrival
			// takes the button label, other checked presets keep the text set by the radio
			// listener, and a good grade takes goodCommentInput.
			if(grade < 0){
				if (otherReasonButton.isChecked()){
					commentText = badCommentInput.getText().toString();
				} else if (driverNotArrivalButton.isChecked()) {
                    commentText = driverNotArrivalButton.getText().toString();
				}
			}else{
				commentText=goodCommentInput.getText().toString();
			}
			//去掉监听
			unregisterCallReceiver();
			//设置state
			configStore.setStatus(0);
			ApiConfig.currentPage = 0;
			// Created on the UI thread from the current activity and captured by the request
			// thread below.
			final CommonUtils didiTools = new CommonUtils(getActivity());
			
			new Thread(){  
				public void run() {
					String url = ApiConfig.baseUrl +"PassengerComment?";
					url += didiTools.buildParam("phone", configStore.getOrderPhone());
					url += didiTools.buildParam("code", configStore.getCode());
					url += didiTools.buildParam("orderId",configStore.getOrderId());
					url += didiTools.buildParam("commentGread", grade + "");
					// Only commentText is URL-encoded; phone, code, order id and the grade ("1" or
					// "-1") go in as stored.
					url += didiTools.buildParam("commentText", URLEncoder.encode(commentText));
					Message msg = new Message();
					msg.what=11;
					// The reply goes to resultHandler with what 11; 10000 is passed as the timeout
					// argument.
					didiTools.fetchString(url, resultHandler, msg , 10000);
					
				}
			}.start();
			break;
		}
	}
	/**
	 * Unregisters the static receiver held by CallTaxiActivity and clears the field, so a second
	 * call does nothing instead of unregistering again, which Context.unregisterReceiver rejects
	 * with an exception.
	 */
	private void unregisterCallReceiver(){
		if(CallTaxiActivity.mReceiver != null){
			getActivity().unregisterReceiver(CallTaxiActivity.mReceiver);
			CallTaxiActivity.mReceiver = null;
		}
	}

	/**
	 * Ignores the reply content: any message dismisses the dialog and finishes the activity, and
	 * the finish is skipped only when the fragment is no longer attached.
	 */
	private Handler resultHandler = new Handler(){
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			dismissProgressDialog();
			//finish
			if(getActivity() != null){
				getActivity().finish();
			}
		}
	};

	private void showProgressDialog(){
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMax(100);
		progressDialog.setMessage(getActivity().getString(R.string.please_wait));
		// Not cancelable, so the passenger cannot dismiss it while the request runs; only
		// dismissProgressDialog closes it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

	}
	private void dismissProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
