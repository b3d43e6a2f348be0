package com.telvefen.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telvefen.manager.activity.HomeV2Activity;
import com.telvefen.manager.activity.v2.ExchangeActivity;
import com.telvefen.manager.activity.v2.ExchangeListActivity;

import org.junit.Test;

public class ExchangeTest extends AppTestBase {

	private HomeV2Activity home;

	private ExchangeActivity exchange() {
		if (home == null) {
			home = open(HomeV2Activity.class, signIn());
			await(() -> "好运洗车店".equals(text(home, R.id.name)));
		}
		home.findViewById(R.id.exchange).performClick();
		Intent intent = nextStarted(home);
		assertEquals(ExchangeActivity.class.getName(), intent.getComponent().getClassName());
		return open(ExchangeActivity.class, intent);
	}

	private static void lookUp(ExchangeActivity exchange, String phone, String shown) {
		type(exchange.getWindow().getDecorView(), R.id.code, phone);
		await(() -> exchange.findViewById(R.id.infos).getVisibility() == View.VISIBLE);
		assertEquals(shown, text(exchange, R.id.bizName));
	}

	@Test
	public void exchangesPointsAndListsTheRecords() {
		ExchangeActivity exchange = exchange();
		lookUp(exchange, "13800000001", "张三, 可用积分300分");
		type(exchange.getWindow().getDecorView(), R.id.score, "100");
		type(exchange.getWindow().getDecorView(), R.id.desc, "兑换洗车");
		exchange.findViewById(R.id.ok).performClick();
		awaitToast("兑换成功");
		lookUp(exchange(), "13800000001", "张三, 可用积分200分");

		exchange.findViewById(R.id.submit_action).performClick();
		Intent intent = nextStarted(exchange);
		assertEquals(ExchangeListActivity.class.getName(), intent.getComponent().getClassName());
		ExchangeListActivity records = open(ExchangeListActivity.class, intent);
		ListView list = records.findViewById(R.id.refresh_listview);
		await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 4);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("13800000001", text(newest, R.id.c1));
		assertEquals("30", text(newest, R.id.c2));
		assertEquals("兑换香薰", text(newest, R.id.c3));
		assertEquals("2017-12-01\n17:20:00", text(newest, R.id.c4));
		View oldest = list.getAdapter().getView(3, null, list);
		assertEquals("兑换洗车券", text(oldest, R.id.c3));
		View footer = list.getAdapter().getView(4, null, list);
		assertEquals("没有更多了", text(footer, R.id.pull_to_refresh_loadmore_text));
	}

	@Test
	public void inactiveMemberAsksForActivationAndTooManyPointsAreRefused() {
		ExchangeActivity exchange = exchange();
		type(exchange.getWindow().getDecorView(), R.id.code, "13800000002");
		assertEquals("会员卡未激活。是否激活？", awaitAlert());
		assertEquals("", text(exchange, R.id.code));
		assertEquals(View.GONE, exchange.findViewById(R.id.infos).getVisibility());

		lookUp(exchange, "13800000003", "王五, 可用积分80分");
		type(exchange.getWindow().getDecorView(), R.id.score, "100");
		exchange.findViewById(R.id.ok).performClick();
		awaitToast("兑换失败");
		lookUp(exchange(), "13800000003", "王五, 可用积分80分");
	}
}
