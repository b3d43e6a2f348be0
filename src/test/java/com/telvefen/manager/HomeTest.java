/*
 * Checks the home screens after sign-in. HomeV2Activity shows the shop, the operator, the logo and
 * today's figures, and fetches the figures again when it returns to the foreground. Each home
 * button starts the expected activity. For MainActivity, that includes the index and tab extras
 * that decide which fragment it shows. The older HomepageActivity menus and BizManagerActivity's
 * member lookup are covered as well. The helpers home, shownTab and pay wait on the background
 * requests through await before reading the screen.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.telvefen.manager.activity.BizManagerActivity;
import com.telvefen.manager.activity.HomeV2Activity;
import com.telvefen.manager.activity.HomepageActivity;
import com.telvefen.manager.activity.MainActivity;
import com.telvefen.manager.activity.UserActivity;
import com.telvefen.manager.activity.v2.AddUserActivity;
import com.telvefen.manager.activity.v2.ExchangeActivity;
import com.telvefen.manager.activity.v2.MyListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTestBase {

	/** The open home screen once its figures from the back end are shown. */
	private static HomeV2Activity home(ActivityController<HomeV2Activity> controller) {
		// setup runs create through resume, which starts loading the figures. A non-empty shop
		// name marks them as shown.
		HomeV2Activity home = controller.setup().get();
		await(() -> !text(home, R.id.name).isEmpty());
		return home;
	}

	/** Simple names of the tab fragment MainActivity shows and of the payment fragment inside it. */
	private static String shownTab(MainActivity main) {
		FragmentManager fm = main.getSupportFragmentManager();
		// Fragments are attached after the activity starts, so the list may still be null or
		// empty. await retries until a first fragment exists.
		Fragment tab = await(() -> fm.getFragments() == null || fm.getFragments().isEmpty() ? null : fm.getFragments().get(0));
		StringBuilder names = new StringBuilder(tab.getClass().getSimpleName());
		// Only tabs that hold child fragments add a "/Inner" part. A tab without any, such as the
		// validation tab, gives just its own name.
		if (tab.getChildFragmentManager().getFragments() != null) {
			for (Fragment inner : tab.getChildFragmentManager().getFragments()) {
				names.append('/').append(inner.getClass().getSimpleName());
			}
		}
		return names.toString();
	}

	/** Pays `amount` (before the member's discount) for member 13800000001 on the screen that home button opens. */
	private static void pay(HomeV2Activity home, int button, String amount) {
		home.findViewById(button).performClick();
		// Opens MainActivity from the intent home just sent, so the same home instance stays in
		// use across payments.
		MainActivity main = open(MainActivity.class, nextStarted(home));
		lookUp(main, "13800000001");
		type(root(main), R.id.discount, amount);
		main.findViewById(R.id.pay).performClick();
		assertEquals("支付成功", awaitAlert());
		// Finishing the screen means the next payment opens a fresh one.
		main.finish();
	}

	@Test
	public void homeShowsTheShopTheLogoAndTodaysFiguresAgainOnReturn() {
		ActivityController<HomeV2Activity> controller = Robolectric.buildActivity(HomeV2Activity.class, signIn());
		HomeV2Activity home = home(controller);
		assertEquals("好运洗车店", text(home, R.id.name));
		assertEquals("店主", text(home, R.id.user));
		assertEquals("0", text(home, R.id.charge_str));
		assertEquals("0", text(home, R.id.pay_str));
		assertEquals("0", text(home, R.id.validate_str));
		assertEquals("0", text(home, R.id.cash_str));
		ImageView logo = home.findViewById(R.id.avatar);
		await(() -> logo.getDrawable() != null);

		// Home is paused and stopped while the payments run, as when the operator leaves it.
		controller.pause().stop();
		pay(home, R.id.recharge_pay_btn, "100");
		pay(home, R.id.cash_btn, "40");
		controller.restart().resume();
		// Bringing home back refreshes the figures. The card payment of 100 at the 8.5 discount
		// shows as 85, and the cash payment of 40 shows as 40 × 0.85 = 34. Recharge and validation
		// stay at 0.
		await(() -> "85".equals(text(home, R.id.pay_str)));
		assertEquals("34", text(home, R.id.cash_str));
		assertEquals("0", text(home, R.id.charge_str));
		assertEquals("0", text(home, R.id.validate_str));
	}

	@Test
	public void eachHomeButtonOpensItsScreenAndTab() {
		HomeV2Activity home = home(Robolectric.buildActivity(HomeV2Activity.class, signIn()));
		// Rows of four are MainActivity buttons with the expected index, tab and shown fragment
		// names. Rows of two are buttons that open another activity and carry no index extra.
		Object[][] buttons = {
				{R.id.recharge_pay_btn, 0, 0, "TabPayFragment/CardMoneyFragment"},
				{R.id.count_pay_btn, 0, 1, "TabPayFragment/CardCountFragment"},
				{R.id.cash_btn, 0, 2, "TabPayFragment/CardCashFragment"},
				{R.id.recharge_in_btn, 1, 0, "TabRechargeFragment/RechargeMoneyFragment"},
				{R.id.count_recharge_btn, 1, 1, "TabRechargeFragment/RechargeCountFragment"},
				{R.id.validate, 2, 0, "TabValidateFragment"},
				{R.id.add_user, AddUserActivity.class},
				{R.id.exchange, ExchangeActivity.class},
				{R.id.report, MyListActivity.class},
				{R.id.avatar, UserActivity.class},
				{R.id.user_ico, UserActivity.class},
		};
		for (Object[] button : buttons) {
			// The resource entry name labels each assertion, so a failure names the button.
			String name = home.getResources().getResourceEntryName((Integer) button[0]);
			home.findViewById((Integer) button[0]).performClick();
			Intent started = nextStarted(home);
			if (button.length == 2) {
				assertEquals(name, ((Class<?>) button[1]).getName(), started.getComponent().getClassName());
				assertFalse(name, started.hasExtra("index"));
				continue;
			}
			assertEquals(name, MainActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(name, button[1], started.getIntExtra("index", -1));
			assertEquals(name, button[2], started.getIntExtra("tab", -1));
			assertEquals(name, button[3], shownTab(open(MainActivity.class, started)));
		}
		// Each click was matched to one started activity, and none is left over.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void firstHomepageShowsTheShopAndItsMenusOpenTheTabs() {
		// The sign-in sets up the session. Its returned intent is not used, because
		// HomepageActivity is opened directly.
		signIn();
		HomepageActivity page = open(HomepageActivity.class, new Intent());
		await(() -> !text(page, R.id.shopName).isEmpty());
		assertEquals("好运洗车店", text(page, R.id.shopName));
		// This page shows the business id in its operator field.
		assertEquals(BID, text(page, R.id.operator));
		int[][] menus = {{R.id.pay_menu, 0}, {R.id.recharge_menu, 1}, {R.id.validate_menu, 2}};
		for (int[] menu : menus) {
			page.findViewById(menu[0]).performClick();
			Intent started = nextStarted(page);
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			// Each menu starts MainActivity with the index of its tab: pay 0, recharge 1, validate
			// 2.
			assertEquals(menu[1], started.getIntExtra("index", -1));
		}
		page.findViewById(R.id.avatar).performClick();
		assertEquals(UserActivity.class.getName(), nextStarted(page).getComponent().getClassName());
	}

	@Test
	public void bizManagerShowsTheCardPaymentThatFindsTheMember() {
		home(Robolectric.buildActivity(HomeV2Activity.class, signIn()));
		BizManagerActivity biz = open(BizManagerActivity.class, new Intent());
		View infos = biz.findViewById(R.id.infos);
		assertEquals(View.GONE, infos.getVisibility());
		type(root(biz), R.id.code, "13800000001");
		await(() -> infos.getVisibility() == View.VISIBLE);
		assertEquals("张三", text(biz, R.id.bizName));
		assertEquals("金卡(8.5折)", text(biz, R.id.level));
		assertEquals("金额500.0元", text(biz, R.id.balance));
		// Once the member is found, the code field hides and the panel shows the member's level
		// and balance.
		assertEquals(View.GONE, biz.findViewById(R.id.code).getVisibility());
	}
}
