/*
 * Tests the times-card screens opened from home. Looking a member up by phone lists their services
 * in a grid, clicking a service adds a row to the selected list, and each selected row holds a
 * nested list of that service's cards. The use tests type counts into card rows, pay, then look
 * the same member up again to check the remaining uses. The recharge tests type a count and end
 * date per service plus an amount, then check the new card from the use screen. Two tests hand a
 * used row back to getView to check that typed values stay with their own item.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.telvefen.manager.activity.MainActivity;
import com.telvefen.manager.data.VipService;

import org.junit.Test;

public class TimesCardTest extends AppTestBase {

	/** Types the phone and waits for that many services to be listed. */
	private static void lookUp(MainActivity main, String phone, int services) {
		type(root(main), R.id.code, phone);
		GridView grid = main.findViewById(R.id.vip_service);
		// The adapter may be absent before the lookup answers, so it is checked for null before
		// its count is read.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == services);
	}

	private static String serviceName(MainActivity main, int service) {
		GridView grid = main.findViewById(R.id.vip_service);
		// Builds a fresh item view from the adapter, with no view to reuse, and reads the name
		// from it.
		return text(grid.getAdapter().getView(service, null, grid), R.id.item_name);
	}

	/** Clicks the service's name in the list of services; the selection rows follow by broadcast. */
	private static void select(MainActivity main, int service) {
		GridView grid = main.findViewById(R.id.vip_service);
		grid.getAdapter().getView(service, null, grid).findViewById(R.id.item_name).performClick();
		// Idling the main looper runs the work queued by the click, so the selected list is up to
		// date when the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View selectedRow(MainActivity main, int row) {
		ListView selected = main.findViewById(R.id.vip_service_selected);
		return selected.getAdapter().getView(row, null, selected);
	}

	/** The row of that card under the selected service at that row. */
	private static View card(MainActivity main, int row, int card) {
		ListView nodes = selectedRow(main, row).findViewById(R.id.nodes);
		return nodes.getAdapter().getView(card, null, nodes);
	}

	private static String shown(View card) {
		// Joins the remaining-uses text and the end-date text with one space, so each assertion
		// compares a card's whole line at once.
		return text(card, R.id.count) + " " + text(card, R.id.endtime);
	}

	@Test
	public void timesCardUseLowersTheRemainingUsesOfEachCard() {
		MainActivity main = fromHome(R.id.count_pay_btn, MainActivity.class);
		// This member is expected to have one card of each kind of limit: counted and dated,
		// counted but already past its date, unlimited uses until a date, and counted with no end
		// date.
		lookUp(main, "13800000001", 3);
		assertEquals("张三", text(main, R.id.bizName));
		assertEquals("洗车 打蜡 保养", serviceName(main, 0) + " " + serviceName(main, 1) + " " + serviceName(main, 2));
		select(main, 0);
		select(main, 1);
		select(main, 2);
		ListView selected = main.findViewById(R.id.vip_service_selected);
		assertEquals(3, selected.getAdapter().getCount());
		assertEquals("洗车", text(selectedRow(main, 0), R.id.item_name));
		assertEquals(2, ((ListView) selectedRow(main, 0).findViewById(R.id.nodes)).getAdapter().getCount());
		assertEquals("剩余10次 至2099-12-31", shown(card(main, 0, 0)));
		assertEquals("剩余3次 至2020-01-01", shown(card(main, 0, 1)));
		assertEquals("不限次 至2099-06-30", shown(card(main, 1, 0)));
		assertEquals("剩余5次 不限时", shown(card(main, 2, 0)));

		// Uses typed: 2 on the first car-wash card, 6 on the unlimited card and all 5 on the
		// undated card; the unlimited card keeps 6 since it has no count to exceed.
		type(card(main, 0, 0), R.id.input_count, "2");
		View unlimited = card(main, 1, 0);
		type(unlimited, R.id.input_count, "6");
		assertEquals("6", text(unlimited, R.id.input_count));
		type(card(main, 2, 0), R.id.input_count, "5");
		main.findViewById(R.id.pay).performClick();
		assertEquals("支付成功", awaitAlert());

		lookUp(main, "13800000001", 3);
		select(main, 0);
		select(main, 1);
		select(main, 2);
		// After paying, 10 − 2 = 8 and 5 − 5 = 0 remain, while the past-dated card, which got no
		// input, and the unlimited card are unchanged.
		assertEquals("剩余8次 至2099-12-31", shown(card(main, 0, 0)));
		assertEquals("剩余3次 至2020-01-01", shown(card(main, 0, 1)));
		assertEquals("不限次 至2099-06-30", shown(card(main, 1, 0)));
		assertEquals("剩余0次 不限时", shown(card(main, 2, 0)));
	}

	@Test
	public void nothingSelectedTooManyUsesAndExpiredCardsAreRefused() {
		MainActivity main = fromHome(R.id.count_pay_btn, MainActivity.class);
		lookUp(main, "13800000001", 3);
		main.findViewById(R.id.pay).performClick();
		// With nothing selected, pay is refused with a toast asking to choose a service first.
		awaitToast("请先选择消费项目");

		select(main, 0);
		View card = card(main, 0, 0);
		type(card, R.id.input_count, "11");
		// 11 exceeds the 10 uses left on this card, so the input is refused and reset to 0.
		awaitToast("您的输入超过限制");
		assertEquals("0", text(card, R.id.input_count));

		type(card(main, 0, 1), R.id.input_count, "1");
		main.findViewById(R.id.pay).performClick();
		// The second car-wash card ended on 2020-01-01, so paying with a use on it is refused as
		// expired.
		awaitToast("存在已过期会员卡，请检查！");
	}

	@Test
	public void aRecycledCardRowCountsOnlyTheCardItShows() {
		MainActivity main = fromHome(R.id.count_pay_btn, MainActivity.class);
		lookUp(main, "13800000001", 3);
		select(main, 0);
		ListView nodes = selectedRow(main, 0).findViewById(R.id.nodes);
		View row = nodes.getAdapter().getView(0, null, nodes);
		type(row, R.id.input_count, "2");
		// Reusing card 0's row for card 1 must not carry over the 2 typed for card 0, and binding
		// it back to card 0 must show the 2 again.
		row = nodes.getAdapter().getView(1, row, nodes);
		assertEquals("", text(row, R.id.input_count));
		row = nodes.getAdapter().getView(0, row, nodes);
		assertEquals("2", text(row, R.id.input_count));
		// Only card 0 now has a count, so paying lowers its 10 uses to 7 and leaves the expired
		// card untouched.
		type(row, R.id.input_count, "3");
		main.findViewById(R.id.pay).performClick();
		assertEquals("the expired card is not used", "支付成功", awaitAlert());
		lookUp(main, "13800000001", 3);
		select(main, 0);
		assertEquals("剩余7次 至2099-12-31", shown(card(main, 0, 0)));
	}

	@Test
	public void timesCardRechargeAddsACardWithTheChosenCountAndDate() {
		MainActivity main = fromHome(R.id.count_recharge_btn, MainActivity.class);
		// The recharge screen lists three services for this member, yet after recharging one of
		// them the use screen lists only that one.
		lookUp(main, "13800000003", 3);
		assertEquals("王五", text(main, R.id.bizName));
		select(main, 0);
		View row = selectedRow(main, 0);
		assertEquals("洗车", text(row, R.id.item_name));
		type(row, R.id.use_count, "5");
		pickDate(row, R.id.use_time, 2030, 6, 15);
		assertEquals("2030-06-15", text(row, R.id.use_time));
		// The amount goes in the screen-level recharge field, not in a service row.
		type(root(main), R.id.recharge, "300");
		main.findViewById(R.id.pay).performClick();
		assertEquals("充值成功", awaitAlert());

		MainActivity use = fromHome(R.id.count_pay_btn, MainActivity.class);
		lookUp(use, "13800000003", 1);
		assertEquals("洗车", serviceName(use, 0));
		select(use, 0);
		// The new card carries exactly the count and end date chosen on the recharge screen.
		assertEquals("剩余5次 至2030-06-15", shown(card(use, 0, 0)));
	}

	@Test
	public void aRecycledServiceRowCountsOnlyTheServiceItShows() {
		MainActivity main = fromHome(R.id.count_recharge_btn, MainActivity.class);
		lookUp(main, "13800000003", 3);
		select(main, 0);
		select(main, 1);
		ListView selected = main.findViewById(R.id.vip_service_selected);
		View row = selected.getAdapter().getView(0, null, selected);
		type(row, R.id.use_count, "5");
		pickDate(row, R.id.use_time, 2030, 6, 15);
		// Reusing the first service's row for the second must show empty count and date, and each
		// VipService item keeps its own typed count: 5 on the first, 2 on the second.
		row = selected.getAdapter().getView(1, row, selected);
		assertEquals("", text(row, R.id.use_count));
		assertEquals("", text(row, R.id.use_time));
		type(row, R.id.use_count, "2");
		assertEquals(5, ((VipService) selected.getAdapter().getItem(0)).getCount());
		assertEquals(2, ((VipService) selected.getAdapter().getItem(1)).getCount());
	}

	@Test
	public void timesCardRechargeNeedsAnAmountAndAService() {
		MainActivity main = fromHome(R.id.count_recharge_btn, MainActivity.class);
		lookUp(main, "13800000003", 3);
		main.findViewById(R.id.pay).performClick();
		// The amount is checked before the selection: only once 300 is typed does pay ask for a
		// service instead.
		awaitToast("请输入金额");
		type(root(main), R.id.recharge, "300");
		main.findViewById(R.id.pay).performClick();
		awaitToast("请先选择充值项目");
	}
}
