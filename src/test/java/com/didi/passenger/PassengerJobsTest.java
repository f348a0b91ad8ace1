/*
 * Drives whole passenger jobs through the pages against the server at BASE_URL, or at
 * VALIDATING_BASE_URL where a phone is bound first. The jobs are the welcome figures, the
 * disclaimer, address suggestions, placing an order, binding by a texted code, a driver taking the
 * order, raising the tip, arrival with a call to the driver, rating, the download button and the
 * back key. Steps that depend on a network reply go through waitFor. Ratings are checked by
 * reading the order straight from the server.
 */
package com.didi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.didi.baidumap.PassengerMainPage;
import com.didi.passenger.activity.AddMoneyActivity;
import com.didi.passenger.activity.CallTaxiActivity;
import com.didi.passenger.activity.CommentActivity;
import com.didi.passenger.activity.DisclaimerActivity;
import com.didi.passenger.activity.R;
import com.didi.passenger.activity.RegisterActivity;
import com.didi.passenger.activity.WaitForArrivalActivity;
import com.didi.passenger.net.ApiConfig;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PassengerJobsTest extends PageTestSupport {

	@Test
	public void welcomePageShowsTheServersNearbyDriverFigures() throws Exception {
		startApp();
		// The distance text ends in 公里 only once the server's figures are shown, so the checks
		// below run after the reply.
		waitFor("figures", () -> text(R.id.nearest_driver_distance).endsWith("公里"));
		assertTrue(text(R.id.near_drivers_count), text(R.id.near_drivers_count).matches("附近共有\\d辆出租车"));
		assertTrue(text(R.id.nearest_driver_distance).matches("最近的司机离您约：\\d+\\.\\d公里"));
		// The highlighted part must be the count itself; for 附近共有3辆出租车, both sides are 3.
		assertEquals(text(R.id.near_drivers_count).replaceAll("\\D", ""), highlighted(R.id.near_drivers_count));
		assertTrue(highlighted(R.id.call_success_rate).matches("\\d+%"));
		// After recreate, the fragment manager must still hold a single page and not a second copy
		// next to the restored one.
		controller.recreate();
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
	}

	/**
	 * Returns the text under the first ForegroundColorSpan. The view's text must be Spanned and
	 * hold at least one such span, or the cast or the [0] throws.
	 */
	private String highlighted(int id) {
		Spanned text = (Spanned) ((TextView) view(id)).getText();
		ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	@Test
	public void theDisclaimerOpensFromTheWelcomePageAndGoesBack() {
		startApp();
		assertEquals(activity.getString(R.string.disclaimer), text(R.id.disclaimer));
		click(R.id.disclaimer);
		assertTrue(page() instanceof DisclaimerActivity);
		TextView disclaimer = (TextView) ((ViewGroup) page().getView()).getChildAt(1);
		assertEquals(activity.getString(R.string.disclaimer_text), disclaimer.getText().toString());
		click(R.id.back);
		assertTrue(page() instanceof PassengerMainPage);
	}

	@Test
	public void addressSuggestionsComeFromEarlierOrdersThenThePlaceSearch() throws Exception {
		callTaxi("13812345678", "天安门广场", "北京站");
		// The first order was sent from 天安门广场, so typing 天安 must offer that address as the only
		// match.
		openCallTaxiForm("13812345678", "", "");
		type(R.id.etFrom, "天安");
		ListView used = view(R.id.listFrom);
		assertEquals(1, used.getAdapter().getCount());
		assertEquals("天安门广场", ((TextView) used.getAdapter().getView(0, null, used)).getText().toString());
		// No earlier order used 798, so this suggestion comes from the place search and arrives
		// asynchronously, hence the waitFor.
		type(R.id.etFrom, "798");
		ListView list = view(R.id.listFrom);
		waitFor("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("798艺术区", ((TextView) item).getText().toString());
		list.performItemClick(item, 0, 0);
		assertEquals("798艺术区", text(R.id.etFrom));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void callingATaxiPlacesAnOrderAndWaitsForADriver() throws Exception {
		String orderId = callTaxi("13812345678", "天安门广场", "北京站");
		assertFalse(orderId.isEmpty());
		assertEquals(activity.getString(R.string.wait_for_reply), text(R.id.title_name));
		assertEquals("13812345678", store().getOrderPhone());
	}

	@Test
	public void bindingThePhoneByCodeThenPlacesTheOrder() throws Exception {
		// After confirm, the app binds the phone and then places the order itself. The stored code
		// must be the one that was texted.
		String code = typeTheTextedCode("13987654321");
		click(R.id.confirm);
		waitFor("order placed after binding", this::waitingForADriver);
		assertEquals(code, store().getCode());
		assertFalse(store().getOrderId().isEmpty());
	}

	@Test
	public void aBindReplyIsKeptWhenThePageWasLeftOrPutInTheBackground() throws Exception {
		String code = typeTheTextedCode("13987654322");
		// performClick without idling leaves the bind reply pending while the back key leaves the
		// page. The reply must still be stored afterwards.
		view(R.id.confirm).performClick();
		activity.onBackPressed();
		activity.getSupportFragmentManager().executePendingTransactions();
		waitFor("bound after leaving", () -> code.equals(store().getCode()));
		assertTrue(page() instanceof CallTaxiActivity);

		String later = typeTheTextedCode("13987654323");
		view(R.id.confirm).performClick();
		// The second reply arrives while the activity is paused and stopped with its state saved.
		// The order is expected only after the activity is started and resumed again.
		controller.pause().saveInstanceState(new Bundle()).stop();
		waitFor("bound in the background", () -> later.equals(store().getCode()));
		controller.start().resume();
		waitFor("order placed after binding", this::waitingForADriver);
	}

	/** From the call-taxi form, has a code texted to the phone on the binding page and types it in. */
	private String typeTheTextedCode(String phone) throws Exception {
		// Set before openCallTaxiForm starts the app, so the app's first requests go to the
		// validating address.
		ApiConfig.baseUrl = VALIDATING_BASE_URL;
		openCallTaxiForm(phone, "王府井大街", "北京西站");
		// The test waits for the config reply, seen as isRegistered turning true, before pressing
		// send, which here must open the binding page.
		waitFor("config reply", () -> store().isRegistered());
		click(R.id.btnSend);
		assertTrue(page() instanceof RegisterActivity);
		type(R.id.write_number, phone);
		click(R.id.send_code);
		waitFor("code sent", () -> {
			// lastCodeSentTo throws while the outbox file does not exist yet; that counts as no
			// code sent yet.
			try {
				return lastCodeSentTo(phone) != null;
			} catch (Exception e) {
				return false;
			}
		});
		String code = lastCodeSentTo(phone);
		type(R.id.write_code, code);
		return code;
	}

	private boolean waitingForADriver() {
		// The null checks come first because the page shown mid-switch may have no view, or no
		// waitLayout.
		return page().getView() != null && view(R.id.waitLayout) != null
				&& view(R.id.waitLayout).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aDriverWhoTakesTheOrderIsShown() throws Exception {
		// 1.4 km from the nearest driver, out of reach of the tests' other orders: several polls
		// pass before he arrives.
		System.setProperty("passenger.lat", "39.9365");
		System.setProperty("passenger.lng", "116.404");
		orderTakenByADriver();
		assertEquals("赵师傅", text(R.id.driver_name));
		assertTrue(text(R.id.car_number).startsWith("京B"));
		assertFalse(text(R.id.driver_company).isEmpty());
		assertFalse(text(R.id.time_number).isEmpty());
		ImageView photo = view(R.id.driver_photo);
		// The photo arrives after the driver details. The wait expects a bitmap 32 pixels wide,
		// the width of the picture the server sends, and it assumes the drawable is a
		// BitmapDrawable.
		waitFor("server's photo", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 32);
		String distance = text(R.id.distance_number);
		fireStatusAlarm();
		waitFor("driver closer", () -> !text(R.id.distance_number).equals(distance));
		assertTrue(Double.parseDouble(text(R.id.distance_number)) < Double.parseDouble(distance));
		assertEquals(1, store().getStatus());
		assertFalse(store().getDriverMobile().isEmpty());
	}

	@Test
	public void aHigherTipBringsADriverFromFurtherAway() throws Exception {
		// The nearest driver is over 3 km away, out of reach of an order without a tip.
		System.setProperty("passenger.lat", "39.915");
		System.setProperty("passenger.lng", "116.520");
		callTaxi("13812345678", "东坝乡", "北京站");
		fireStatusAlarm();
		// Advances the main looper's clock by 99 seconds, so messages the page posted with a delay
		// of up to that length run. The tip page is expected to open after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
		waitFor("tip page", () -> page() instanceof AddMoneyActivity && page().getView() != null);
		click(R.id.btn_ten);
		click(R.id.add_send_btn);
		waitFor("order sent again", this::waitingForADriver);
		// Choosing 10 and sending again must store a tip of 10 before the next poll finds a
		// driver.
		assertEquals(10, store().getTip());
		fireStatusAlarm();
		waitFor("driver found", () -> page() instanceof WaitForArrivalActivity);
	}

	@Test
	public void theArrivalIsAnnouncedWithTheMeetingPlace() throws Exception {
		orderTakenByADriver();
		// Polls until the stored status is 2, at most 10 times, leaving 200 ms for each reply. The
		// waitFor below still catches an arrival that comes late.
		for (int i = 0; i < 10 && store().getStatus() != 2; i++) {
			fireStatusAlarm();
			Thread.sleep(200);
		}
		waitFor("arrival", () -> view(R.id.get_on_car).getVisibility() == View.VISIBLE);
		assertEquals("司机已到达：天安门广场", text(R.id.confirm_msg));
		assertEquals(activity.getString(R.string.car_arrival), text(R.id.title_name));
		assertEquals(View.GONE, view(R.id.end_order).getVisibility());
		assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		click(R.id.call);
		// The confirm dialog's positive button must start a dial intent for the stored driver
		// number.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + store().getDriverMobile(), dial.getDataString());
	}

	@Test
	public void aGoodRatingIsCountedForTheDriver() throws Exception {
		String orderId = orderTakenByADriver();
		// The count is read from the server before and after, so the check holds however many
		// ratings earlier tests gave this driver.
		int before = commentCount(orderId);
		click(R.id.end_order);
		assertTrue(page() instanceof CommentActivity);
		click(R.id.good_btn);
		type(R.id.good_comment_content, "准时");
		click(R.id.submit_btn);
		waitFor("page closed", () -> activity.isFinishing());
		assertEquals(before + 1, commentCount(orderId));
	}

	@Test
	public void aBadRatingSendsItsReason() throws Exception {
		String orderId = orderTakenByADriver();
		click(R.id.end_order);
		click(R.id.bad_btn);
		// The reason is chosen with performClick alone; the submit click that follows idles the
		// looper.
		view(R.id.bad_attitude).performClick();
		click(R.id.submit_btn);
		waitFor("page closed", () -> activity.isFinishing());
		// A bad rating must reach the order as grade -1 followed by the reason's text, as seen in
		// the raw JSON.
		assertTrue(orderStatus(orderId).contains("\"comment\":\"-1 " + activity.getString(R.string.bad_attitude) + "\""));
	}

	@Test
	public void theOtherButtonOpensTheDownloadWhenTheServerOffersIt() throws Exception {
		ApiConfig.baseUrl = VALIDATING_BASE_URL;
		openCallTaxiForm("13812345678", "", "");
		// The other button's target comes from the config reply, so the test waits for isCanClick
		// to turn true.
		waitFor("config reply", () -> store().isCanClick());
		click(R.id.other);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(VALIDATING_BASE_URL + "download?channel=1048", open.getDataString());
	}

	@Test
	public void theBackKeyReachesTheShownPage() throws Exception {
		openCallTaxiForm("13812345678", "", "");
		type(R.id.etFrom, "798");
		waitFor("suggestions", () -> view(R.id.listFrom).getVisibility() == View.VISIBLE);
		// The first back press must reach the page, which hides the open suggestion list, and
		// leave the activity open. Only the second press finishes the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, view(R.id.listFrom).getVisibility());
		assertTrue(page() instanceof CallTaxiActivity);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private String orderStatus(String orderId) throws Exception {
		try (InputStream in = new URL(BASE_URL + "GetOrderStatus?orderId=" + orderId).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private int commentCount(String orderId) throws Exception {
		// Keeps only the digits after "commentCount": in the reply. If that field is missing, the
		// reply is left whole and parseInt throws.
		return Integer.parseInt(orderStatus(orderId).replaceAll(".*\"commentCount\":(\\d+).*", "$1"));
	}
}
