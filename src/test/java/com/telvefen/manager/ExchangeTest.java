/*
 * Tests the points exchange screen. Exchanging points lowers the member's available points and
 * adds a record at the top of the exchange list. An inactive card asks for activation. An exchange
 * larger than the available points is refused and leaves them unchanged. The local lookUp waits
 * for the member panel and checks the name-and-points line instead of a balance.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telvefen.manager.activity.v2.ExchangeActivity;
import com.telvefen.manager.activity.v2.ExchangeListActivity;

import org.junit.Test;

import java.time.LocalDate;

public class ExchangeTest extends AppTestBase {

	private static void lookUp(ExchangeActivity exchange, String phone, String shown) {
		type(root(exchange), R.id.code, phone);
		await(() -> exchange.findViewById(R.id.infos).getVisibility() == View.VISIBLE);
		assertEquals(shown, text(exchange, R.id.bizName));
	}

	@Test
	public void exchangesPointsAndListsTheRecords() {
		ExchangeActivity exchange = fromHome(R.id.exchange, ExchangeActivity.class);
		lookUp(exchange, "13800000001", "张三, 可用积分300分");
		type(root(exchange), R.id.score, "100");
		type(root(exchange), R.id.desc, "兑换洗车");
		exchange.findViewById(R.id.ok).performClick();
		awaitToast("兑换成功");
		// A fresh exchange screen looks the member up again: 300 minus the 100 exchanged leaves
		// 200.
		lookUp(fromHome(R.id.exchange, ExchangeActivity.class), "13800000001", "张三, 可用积分200分");

		exchange.findViewById(R.id.submit_action).performClick();
		Intent intent = nextStarted(exchange);
		assertEquals(ExchangeListActivity.class.getName(), intent.getComponent().getClassName());
		ExchangeListActivity records = open(ExchangeListActivity.class, intent);
		ListView list = records.findViewById(R.id.refresh_listview);
		// Rows are counted without the footer. The new record joins the existing ones, making six.
		await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 6);
		// Row 0 is the newest record, so it carries today's date followed by a line break and the
		// time.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("13800000001", text(newest, R.id.c1));
		assertEquals("100", text(newest, R.id.c2));
		assertEquals("兑换洗车", text(newest, R.id.c3));
		assertTrue(text(newest, R.id.c4).startsWith(LocalDate.now() + "\n"));
		assertEquals("兑换矿泉水", text(list.getAdapter().getView(1, null, list), R.id.c3));
		View oldest = list.getAdapter().getView(5, null, list);
		assertEquals("兑换洗车券", text(oldest, R.id.c3));
		// Position 6 is the footer, which says there is nothing more to load.
		View footer = list.getAdapter().getView(6, null, list);
		assertEquals("没有更多了", text(footer, R.id.pull_to_refresh_loadmore_text));
	}

	@Test
	public void inactiveMemberAsksForActivationAndTooManyPointsAreRefused() {
		ExchangeActivity exchange = fromHome(R.id.exchange, ExchangeActivity.class);
		type(root(exchange), R.id.code, "13800000002");
		assertEquals("会员卡未激活。是否激活？", awaitAlert());
		assertEquals("", text(exchange, R.id.code));
		assertEquals(View.GONE, exchange.findViewById(R.id.infos).getVisibility());

		lookUp(exchange, "13800000003", "王五, 可用积分80分");
		type(root(exchange), R.id.score, "100");
		exchange.findViewById(R.id.ok).performClick();
		// 100 is more than the 80 points available, so the back end refuses. A new lookup still
		// shows 80.
		awaitToast("兑换失败");
		lookUp(fromHome(R.id.exchange, ExchangeActivity.class), "13800000003", "王五, 可用积分80分");
	}
}
