/*
 * Binds a passenger's phone number by SMS code. An 11-digit number enables the send-code view;
 * tapping it starts a 60-second lockout and a worker thread that requests sendconfirm. A 4-digit
 * code enables the confirm button, which shows a progress dialog and requests bindpassenger on
 * another worker thread. Both replies come back to the one handler, keyed by msg.what (1 and 2). A
 * successful bind saves the phone and code in ConfigStore and opens CallTaxiActivity. onStop
 * closes the dialog and cancels the timer.
 */
package com.didi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.BaiduMap.component.BasePage;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.net.ApiResult;
import com.didi.passenger.net.CommonUtils;
import com.didi.passenger.net.ExceptionLogger;
import com.didi.passenger.net.ResponseParser;
import com.didi.passenger.prefs.ConfigStore;

import java.net.URLEncoder;

public class RegisterActivity extends BasePage {

	private TextView backView; // 向后退
	private EditText phoneInput; // 用户输入的电话
	private EditText codeInput; // 验证码
	private TextView sendCodeView; // 发送验证码按钮
	private Button confirmButton; // 确定按钮

	private CommonUtils apiClient; // 访问服务器的客户端
	private Activity activity; // 当前页面的实例
	private ConfigStore userStore; // 当前的用户信息
	private SendCodeTimer countDownTimer; // 计时器
	private ProgressDialog progressDialog; // 绑定进度条

	/**
	 * 处理服务器回应
	 */
	private Handler handler = new Handler() {
		// The progress dialog is hidden before the switch, so it closes for every reply, failed
		// ones included; hideProgress does nothing when no dialog exists.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// 隐藏进度条
			hideProgress();

			// 输出当前的换成数据
			ExceptionLogger.logException(new Exception(), "Obj=" + msg.obj);

			// 返回值解析
			ResponseParser parseJson;
			ApiResult result;
			switch (msg.what) {

			// msg.what -1 is shown as a network failure, whatever the request was.
			case -1:
				Toast.makeText(activity, R.string.net_failed, Toast.LENGTH_SHORT)
						.show();
				break;

			// 发送验证码回应
			case 1:
				if (msg.obj == null) {
					Toast.makeText(activity, R.string.net_failed,
							Toast.LENGTH_SHORT).show();
					return;
				}
				parseJson = new ResponseParser();
				result = parseJson
						.parseResult(msg.obj.toString());
				// A code of 0 means success. Only failures show the server message; a successful
				// send shows nothing because the countdown is already running.
				if (result.code != 0) {
					Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
				}
				break;

			// 绑定电话
			case 2:
				if (msg.obj == null) {
					Toast.makeText(activity, R.string.bind_failed,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 验证服务器返回
				ResponseParser parse = new ResponseParser();
				ApiResult ret = parse.parseResult(msg.obj
						.toString());
				// 回复不正确
				if (ret.code != 0) {
					Toast.makeText(activity, ret.message, Toast.LENGTH_SHORT).show();
				}
				// 回复正确
				else {
					Toast.makeText(activity, R.string.bind_success,
							Toast.LENGTH_SHORT).show();
					// The saved phone and code are read from the input fields when the reply
					// arrives, so they match what was sent only if the user has not edited the
					// fields since.
					userStore.setOrderPhone(phoneInput.getText().toString());
					userStore.setCode(codeInput.getText().toString());
					Fragment fragment = new CallTaxiActivity();
					// switchFragment ignores the fragment passed in and builds its own; only the
					// flag 1 matters here.
					switchFragment(fragment, 1);
				}

			// Case 2 has no break and runs on into default, which only breaks.
			default: {
				break;
			}
			}
		}
	};

	/**
	 * Leaves the page with fromType 0, which tells CallTaxiActivity the user came back without
	 * binding.
	 */
	public void goBack() {
		Fragment fragment = new CallTaxiActivity();
		switchFragment(fragment, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ApiConfig.currentPage is static, so this value is seen by every other user of ApiConfig.
		ApiConfig.currentPage = 2;
		activity = getActivity();
		userStore = ConfigStore.getInstance(activity.getApplicationContext());

	}

	@Override
	public void onResume() {
		// Locks the page to portrait. The request is made only when the orientation differs, which
		// avoids calling setRequestedOrientation when it is already portrait.
		if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
	}

	public boolean onBackPress() {
		// The new Exception is passed only as a stack trace for the log; nothing is thrown.
		ExceptionLogger.logException(new Exception(), "Back");
		goBack();
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		hideProgress();
		// Cancelling stops further ticks. Setting the field to null makes the next send tap create
		// a new timer.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	// 侦听返回按钮
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	// 侦听电话号码输入
	private TextWatcher phoneWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		// The send view is enabled only for an all-digit 11-character text. For example,
		// "1380013800" (10 digits) keeps it disabled. Any non-digit also shows a centered toast.
		public void afterTextChanged(Editable s) {
			String textMsg = s.toString();
			if (CommonUtils.isNumeric(textMsg)) {
				if (textMsg.length() == 11) {
					sendCodeView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.send_code_enable));
					sendCodeView.setClickable(true);
					sendCodeView.setEnabled(true);
				} else {
					sendCodeView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.send_code_disable));
					sendCodeView.setClickable(false);
					sendCodeView.setEnabled(false);
				}
			} else {
				sendCodeView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.send_code_disable));
				sendCodeView.setClickable(false);
				sendCodeView.setEnabled(false);
				Toast t = Toast.makeText(activity,
						R.string.phone_number_count, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		}

	};

	// 侦听验证码输入
	private TextWatcher codeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// 输入为四位数字时启用确定按钮
		@Override
		public void afterTextChanged(Editable s) {
			String textMsg = s.toString();
			if (CommonUtils.isNumeric(textMsg)) {
				// Exactly four digits enable confirm; "123" or "12345" disable it.
				if (textMsg.length() == 4) {
					confirmButton.setClickable(true);
					confirmButton.setEnabled(true);
				} else {
					confirmButton.setClickable(false);
					confirmButton.setEnabled(false);
				}
			} else // 不是数字
			{
				confirmButton.setClickable(false);
				confirmButton.setEnabled(false);
				Toast t = Toast.makeText(activity, R.string.correct_code,
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		}

	};

	// 侦听发送验证码按钮被点击
	private View.OnClickListener sendCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This value is trimmed, but confirmListener sends the untrimmed field text.
			final String numberString = phoneInput.getText().toString().trim();
			// 电话格式不正确
			if (!CommonUtils.isValidPhone(numberString)) {
				Toast.makeText(activity, R.string.phone_type_error, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (countDownTimer == null) {
				// 60000 ms in total, ticking every 1000 ms. The one timer is reused, and calling
				// start again restarts the full minute.
				countDownTimer = new SendCodeTimer(60 * 1000, 1 * 1000);
			}
			countDownTimer.start();

			// 开启一个线程发送验证码
			new Thread() {

				@Override
				public void run() {
					// A new client is made on each send. confirmListener makes one only if none
					// exists yet, so it may reuse this one.
					apiClient = new CommonUtils(activity.getApplicationContext());
					android.os.Message msg = new android.os.Message();
					msg.what = 1; // 发送后返回的信息
					String urlString = ApiConfig.baseUrl + "sendconfirm?";

					urlString += apiClient.buildParam("phone", numberString);

					// The same handler and msg are passed along. Case 1 of the handler reads the
					// reply text from msg.obj and treats null as a network failure.
					apiClient.fetchString(urlString, handler, msg, 10000);
				}
			}.start();
		}
	};

	// 侦听绑定按钮被点击
	private View.OnClickListener confirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog opens before the thread starts, and handleMessage closes it when the
			// reply arrives.
			showProgress(); // 显示绑定进度条
			if (apiClient == null) {
				apiClient = new CommonUtils(activity.getApplicationContext());
			}

			// 执行绑定线程
			new Thread() {

				@Override
				public void run() {
					String urlString = ApiConfig.baseUrl + "bindpassenger?";
					// The field texts are read on the worker thread when the thread runs, not at
					// the moment of the click.
					urlString = urlString
							+ apiClient.buildParam("phone", phoneInput
									.getText().toString());
					urlString = urlString
							+ apiClient.buildParam("code", codeInput.getText()
									.toString());
					// The channel is fixed at "48" and lng/lat are sent as "0". The device model
					// is URL-encoded with the single-argument URLEncoder.encode, which uses the
					// platform default charset.
					urlString = urlString + apiClient.buildParam("channel", "48");
					urlString = urlString + apiClient.buildParam("mode", URLEncoder.encode(CommonUtils.getDeviceModel()));
					urlString = urlString + apiClient.buildParam("lng", "0");
					urlString = urlString + apiClient.buildParam("lat", "0");

					// 异步绑定
					android.os.Message msg = new android.os.Message();
					msg.what = 2;
					apiClient.fetchString(urlString, handler, msg, 10000);
				}
			}.start();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.register_layout, container,
				false);

		// 设置后退按钮的动作
		backView = (TextView) view.findViewById(R.id.back);
		backView.setOnClickListener(backListener);

		// 处理电话和验证码
		phoneInput = (EditText) view.findViewById(R.id.write_number);
		codeInput = (EditText) view.findViewById(R.id.write_code);
		phoneInput.addTextChangedListener(phoneWatcher);
		codeInput.addTextChangedListener(codeWatcher);

		// 处理发送验证码的按钮
		sendCodeView = (TextView) view.findViewById(R.id.send_code);
		sendCodeView.setOnClickListener(sendCodeListener);
		// Starts disabled; phoneWatcher and SendCodeTimer.onFinish are the only places that enable
		// it.
		sendCodeView.setEnabled(false);

		// 处理确定按钮
		confirmButton = (Button) view.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(confirmListener);
		// Starts disabled; only codeWatcher enables it, when exactly four digits are entered.
		confirmButton.setEnabled(false);

		return view;
	}

	private void showProgress() {
		// The dialog is made lazily. hideProgress sets it back to null, so each bind gets a new
		// dialog. Because it is cancelable, the user can close it while the request carries on.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMax(100);
			progressDialog.setMessage(getString(R.string.binding_phone_waiting));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);

		}
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Opens a new CallTaxiActivity with fromType = flag (0 from back, 1 after binding) and
	 * fromRegister = true, unless this page has already been left.
	 */
	private void switchFragment(Fragment fr, int flag) {
		// Replies can arrive after the page has been left; without this check, getActivity would
		// return null. commitAllowingStateLoss lets the swap go ahead even after the activity has
		// saved its state.
		if (!isAdded())
			return;
		FragmentManager fm = getActivity().getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = new CallTaxiActivity();
		Bundle bundle = new Bundle();
		bundle.putInt("fromType", flag);
		bundle.putBoolean("fromRegister", true);
		fragment.setArguments(bundle);
		ft.replace(android.R.id.primary, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Keeps the send view disabled while the count runs, showing whole seconds left, then
	 * re-enables it and restores its label.
	 */
	class SendCodeTimer extends CountDownTimer {

		public SendCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendCodeView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.send_code_disable));
			sendCodeView.setClickable(false);
			sendCodeView.setEnabled(false);
			// The division drops the remainder, so 45300 ms left is shown as "45秒".
			sendCodeView.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			sendCodeView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.send_code_enable));
			sendCodeView.setClickable(true);
			sendCodeView.setEnabled(true);
			sendCodeView.setText(R.string.send_code);
		}

	}

}
