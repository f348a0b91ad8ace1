/*
 * Checks single rules of the passenger app one at a time: phone and number checks, reading server
 * replies, a request that times out, the welcome page's fallback figures, waiting time by
 * distance, the tips offered, the binding page's input rules and the call-taxi form's refusals.
 * Where a test needs one page alone, the page is put straight into android.R.id.primary with
 * commitNow.
 */
package com.didi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.didi.passenger.activity.AddMoneyActivity;
import com.didi.passenger.activity.R;
import com.didi.passenger.activity.RegisterActivity;
import com.didi.passenger.activity.WaitForArrivalActivity;
import com.didi.passenger.http.HttpConnection;
import com.didi.passenger.net.ApiConfig;
import com.didi.passenger.net.CommonUtils;
import com.didi.passenger.net.ResponseParser;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PassengerRulesTest extends PageTestSupport {

	@Test
	public void phoneNumbersMustStartWithOneAndNotRepeatOneDigit() {
		assertTrue(CommonUtils.isValidPhone("13812345678"));
		// 11111111111 starts with 1 and is still refused.
		assertFalse(CommonUtils.isValidPhone("11111111111"));
		assertFalse(CommonUtils.isValidPhone("23812345678"));
		assertTrue(CommonUtils.isNumeric("0123"));
		assertFalse(CommonUtils.isNumeric("12a"));
	}

	@Test
	public void repliesAreReadWithTheirErrorsAndWithoutADriver() throws Exception {
		ResponseParser parser = new ResponseParser();
		// A reply that is not JSON gives code -1. An error reply keeps its errmsg as the message.
		assertEquals(-1, parser.parseResult("<html>").code);
		assertEquals("验证码错误", parser.parseResult("{\"errno\":2,\"errmsg\":\"验证码错误\"}").message);
		HashMap<String, Object> waiting = parser.parseOrderStatus("{\"errno\":0,\"orderStatus\":0}");
		assertEquals(0, waiting.get("ItemOrderStatus"));
		// With no driver in the reply, ItemDriverId reads as null.
		assertNull(waiting.get("ItemDriverId"));
		assertEquals(1, parser.parseNames(new JSONArray("[{\"name\":\"北京站\"},{\"name\":\"北京站\"}]")).size());
	}

	@Test(timeout = 30000)
	public void aServerThatNeverAnswersFailsTheRequestAndTheNextOneStandsAlone() throws Exception {
		List<Message> replies = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		};
		Message template = new Message();
		template.what = 5;
		HttpConnection connection = new HttpConnection(RuntimeEnvironment.getApplication());
		connection.setHandler(handler);
		connection.setMessage(template);
		connection.setTimeout(500);
		// Port 0 picks a free port. The socket listens but never accepts or answers, so the
		// request can connect, but its read times out after 500 ms.
		try (ServerSocket silent = new ServerSocket(0)) {
			connection.setUrl("http://localhost:" + silent.getLocalPort() + "/");
			assertNull(connection.requestString());
		}
		// The same connection, given a live address, must succeed with nothing carried over from
		// the failure.
		connection.setUrl(BASE_URL + "getconfig");
		assertTrue(connection.requestString().contains("validate_enabled"));
		// Both replies were posted to the main looper and arrive in order: -1 for the timeout,
		// then the template's what of 5 with the body as obj.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, replies.get(0).what);
		assertEquals(5, replies.get(1).what);
		assertTrue(replies.get(1).obj.toString().contains("validate_enabled"));
	}

	@Test
	public void welcomePageFallsBackToEstimatesWhenTheServerIsDown() throws Exception {
		// Nothing is expected to answer on port 1, so the welcome page must show its own
		// estimates: 60 to 80 cars and a distance of a single digit from 1 to 4.
		ApiConfig.baseUrl = "http://localhost:1/api/v1/";
		startApp();
		waitFor("estimates", () -> text(R.id.call_success_rate).endsWith("%"));
		int count = Integer.parseInt(text(R.id.near_drivers_count).replaceAll("\\D", ""));
		assertTrue(count >= 60 && count <= 80);
		assertTrue(text(R.id.nearest_driver_distance).matches("最近的司机离您约：[1-4]"));
	}

	@Test
	public void waitingTimeFollowsTheDriversDistance() {
		startApp();
		ApiConfig.latitude = "39.915";
		ApiConfig.longitude = "116.404";
		// Each case is a latitude offset in degrees and the expected minutes. For example, 0.01°
		// of latitude is about 1.1 km, which must show 2.
		String[][] cases = { { "0.0005", "0" }, { "0.003", "1" }, { "0.01", "2" }, { "0.03", "5" }, { "0.06", "15" } };
		for (String[] c : cases) {
			store().setStatus(0);
			HashMap<String, Object> driver = new HashMap<String, Object>();
			for (String key : new String[] { "ItemDriverId", "ItemDriverName", "ItemDriverMsisdn", "ItemDriverSerial",
					"ItemCompany", "ItemLicenseNumber", "ItemCommentCount", "ItemOrderCount" }) {
				// Every detail is the string "null"; after the loop, the name is expected to fall
				// back to default_name.
				driver.put(key, "null");
			}
			driver.put("ItemLat", String.valueOf(39.915 + Double.parseDouble(c[0])));
			driver.put("ItemLng", "116.404");
			Bundle args = new Bundle();
			args.putSerializable("driverInfo", driver);
			WaitForArrivalActivity page = new WaitForArrivalActivity();
			page.setArguments(args);
			activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.primary, page).commitNow();
			assertEquals(c[0], c[1], text(R.id.time_number));
		}
		// The page holds the last case, 0.06° away (about 6.7 km), which is expected to show as
		// 5.0.
		assertEquals("5.0", text(R.id.distance_number));
		assertEquals(activity.getString(R.string.default_name), text(R.id.driver_name));
	}

	@Test
	public void tipPageOnlyOffersTipsNoLowerThanTheLastOne() {
		startApp();
		// The last tip is stored before the page is added, so tips below 10 must be hidden.
		store().setTip(10);
		activity.getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.primary, new AddMoneyActivity()).commitNow();
		assertEquals(View.GONE, view(R.id.btn_zero).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_five).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_ten).getVisibility());
		click(R.id.btn_twenty);
		assertEquals(20, store().getTip());
		assertEquals(View.VISIBLE, view(R.id.btn_ten).getVisibility());
	}

	@Test
	public void bindingNeedsElevenDigitsFourDigitsAndTheRightCode() throws Exception {
		ApiConfig.baseUrl = VALIDATING_BASE_URL;
		startApp();
		activity.getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.primary, new RegisterActivity()).commitNow();
		type(R.id.write_number, "1391234567");
		// Ten digits keep send disabled, and the eleventh enables it. The code field follows the
		// same rule at four digits.
		assertFalse(view(R.id.send_code).isEnabled());
		type(R.id.write_number, "13912345670");
		assertTrue(view(R.id.send_code).isEnabled());
		type(R.id.write_code, "123");
		assertFalse(view(R.id.confirm).isEnabled());
		// No code was ever sent to this number.
		type(R.id.write_code, "0000");
		assertTrue(view(R.id.confirm).isEnabled());
		// The server refuses the code and its errmsg appears as a toast; the page stays open.
		click(R.id.confirm);
		waitFor("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page() instanceof RegisterActivity);
	}

	@Test
	public void callTaxiFormRejectsIncompleteUnclearAddresses() {
		// Each case is a phone, a start, a destination and the name of the string resource
		// expected as the toast: an invalid phone, a one-character start, an empty destination,
		// and a start equal to the destination.
		String[][] cases = { { "11111111111", "天安门广场", "北京站", "phone_type_error" },
				{ "13812345678", "天", "北京站", "from_address_content_less" },
				{ "13812345678", "北京站", "", "to_address_not_null" },
				{ "13812345678", "北京站", "北京站", "from_to_address_same" } };
		for (String[] c : cases) {
			openCallTaxiForm(c[0], c[1], c[2]);
			click(R.id.btnSend);
			// getIdentifier finds the message by its resource name. The send button must be
			// enabled again after each refusal.
			int message = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
			assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
			assertTrue(view(R.id.btnSend).isEnabled());
		}
	}
}
