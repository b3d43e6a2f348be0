/*
 * Checks the report screen over one year of the back end's records. It covers the figures for the
 * chosen span and the four lists opened from the report, each receiving the same span as "st" and
 * "et". It also checks their totals and first rows, and the paging of the long consumption list.
 * rows waits until a list holds the given number of rows besides its footer, and row joins a row's
 * cells with "|".
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telvefen.manager.activity.v2.MyListActivity;
import com.telvefen.manager.activity.v2.OrderValidateListActivity;
import com.telvefen.manager.activity.v2.PayListActivity;
import com.telvefen.manager.activity.v2.RechargeListActivity;
import com.telvefen.manager.activity.v2.UserAddListActivity;

import org.junit.Test;

public class ReportsTest extends AppTestBase {

	/** The report screen queried for 2016. */
	private MyListActivity report2016() {
		MyListActivity report = fromHome(R.id.report, MyListActivity.class);
		pickDate(report, R.id.start, 2016, 1, 1);
		pickDate(report, R.id.end, 2016, 12, 31);
		report.findViewById(R.id.query).performClick();
		// The query answers in the background, so the figure 55 appearing marks the report as
		// loaded.
		await(() -> "55".equals(text(report, R.id.r1r0)));
		return report;
	}

	private static <A extends Activity> A openList(MyListActivity report, int item, Class<A> activity) {
		report.findViewById(item).performClick();
		Intent intent = nextStarted(report);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		assertEquals("2016-01-01", intent.getStringExtra("st"));
		assertEquals("2016-12-31", intent.getStringExtra("et"));
		return open(activity, intent);
	}

	private static ListView rows(Activity list, int count) {
		ListView view = list.findViewById(R.id.refresh_listview);
		await(() -> view.getAdapter().getCount() - view.getFooterViewsCount() == count);
		return view;
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder cells = new StringBuilder(text(row, R.id.c1));
		for (int id : new int[] {R.id.c2, R.id.c3, R.id.c4, R.id.c5}) {
			// Row layouts differ in how many cells they have, so cells missing from a row are
			// skipped.
			if (row.findViewById(id) != null) {
				cells.append('|').append(text(row, id));
			}
		}
		return cells.toString();
	}

	@Test
	public void figuresForTheSpanAndTheListsBehindThem() {
		MyListActivity report = report2016();
		// The figures are listed in the same order as the views below, read row by row across the
		// report grid.
		String[] figures = {"4", "1080", "150", "1230", "55", "1990", "497.5", "3", "200", "258", "58", "3", "150", "70"};
		int[] views = {R.id.r0r0, R.id.r0r1, R.id.r0r2, R.id.r0r3, R.id.r1r0, R.id.r1r1, R.id.r1r2,
				R.id.r2r0, R.id.r2r1, R.id.r2r2, R.id.r2r3, R.id.r3r0, R.id.r3r1, R.id.r4r0};
		for (int i = 0; i < views.length; i++) {
			assertEquals("figure " + i, figures[i], text(report, views[i]));
		}

		RechargeListActivity recharges = openList(report, R.id.item1, RechargeListActivity.class);
		ListView list = rows(recharges, 4);
		// Each list's header totals match the report figures: recharges show 1080, 150 and 1230.
		assertEquals("13800000001|80|0|80|2016-11-11\n09:10:00", row(list, 0));
		assertEquals("1080", text(recharges, R.id.c1));
		assertEquals("150", text(recharges, R.id.c2));
		assertEquals("1230", text(recharges, R.id.c3));

		PayListActivity pays = openList(report, R.id.item2, PayListActivity.class);
		// The first page holds 50 of the 55 consumptions.
		list = rows(pays, 50);
		assertEquals("13800000003|1次|计次卡|2016-11-23\n13:18:00", row(list, 0));
		assertEquals("1990", text(pays, R.id.c1));
		assertEquals("497.5", text(pays, R.id.c2));

		OrderValidateListActivity orders = openList(report, R.id.item3, OrderValidateListActivity.class);
		list = rows(orders, 3);
		assertEquals("8888004|120|admin|2016-10-22\n16:40:00", row(list, 0));
		assertEquals("3", text(orders, R.id.c1));
		assertEquals("200", text(orders, R.id.c2));

		UserAddListActivity added = openList(report, R.id.item4, UserAddListActivity.class);
		list = rows(added, 3);
		assertEquals("13800000003|银卡|50|2016-04-18\n14:00:00", row(list, 0));
		assertEquals("3", text(added, R.id.c1));
		assertEquals("150", text(added, R.id.c2));
	}

	@Test
	public void longConsumptionListLoadsItsLastPageOnScrolling() {
		PayListActivity pays = openList(report2016(), R.id.item2, PayListActivity.class);
		ListView list = rows(pays, 50);
		// Position 50 is the footer, which still offers to load more.
		View footer = list.getAdapter().getView(50, null, list);
		assertEquals("加载更多", text(footer, R.id.pull_to_refresh_loadmore_text));
		// Selecting the last row loads the remaining 5 rows. The footer then says there is nothing
		// more, and the total stays the same.
		list.setSelection(49);
		rows(pays, 55);
		assertEquals("13800000003|20.5|会员卡|2016-01-04\n09:00:00", row(list, 54));
		assertEquals("没有更多了", text(footer, R.id.pull_to_refresh_loadmore_text));
		assertEquals("1990", text(pays, R.id.c1));
	}
}
