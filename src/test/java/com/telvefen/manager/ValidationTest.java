/*
 * Tests the order-validation tab of the main screen. A typed or scanned code opens the order
 * detail screen with that code as "orderid", and that screen shows the order and its goods and
 * validates it. The tests cover a successful validation and refusals for an empty code, an unknown
 * order and a repeated validation. They also cover the code coming back from the scanner as an
 * activity result, and a ProductBean read back intact from a Parcel.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telvefen.manager.activity.MainActivity;
import com.telvefen.manager.activity.OrderDetailActivityV2;
import com.telvefen.manager.data.ProductBean;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ValidationTest extends AppTestBase {

	private MainActivity validateTab() {
		MainActivity main = fromHome(R.id.validate, MainActivity.class);
		// The validate button must open the main screen on the tab with index 2; -1 here would
		// mean the extra is missing.
		assertEquals(2, main.getIntent().getIntExtra("index", -1));
		// Waits until the tab's code field can be found before anything is typed into it.
		await(() -> main.findViewById(R.id.code));
		return main;
	}

	private static OrderDetailActivityV2 openOrder(MainActivity main, String code) {
		type(root(main), R.id.code, code);
		main.findViewById(R.id.ok).performClick();
		// Every call expects the detail screen to start, even for an unknown code, whose failure
		// shows only on the detail screen.
		Intent intent = nextStarted(main);
		assertEquals(OrderDetailActivityV2.class.getName(), intent.getComponent().getClassName());
		assertEquals(code, intent.getStringExtra("orderid"));
		return open(OrderDetailActivityV2.class, intent);
	}

	@Test
	public void codeOpensTheOrderWithItsGoodsAndValidatesIt() {
		MainActivity main = validateTab();
		OrderDetailActivityV2 detail = openOrder(main, "8888001");
		await(() -> "8888001".equals(text(detail, R.id.number_tv)));
		assertEquals("好运洗车店", text(detail, R.id.title_tv));
		assertEquals("未验证", text(detail, R.id.status_tv));
		assertEquals("￥88", text(detail, R.id.price_tv));
		assertEquals("原价120元", text(detail, R.id.proprice_tv));
		ListView goods = detail.findViewById(R.id.goods_list);
		assertEquals(2, goods.getAdapter().getCount());
		View row = goods.getAdapter().getView(1, null, goods);
		assertEquals("轮胎养护", text(row, R.id.goodsName));
		assertEquals("￥20", text(row, R.id.goodsPrice));
		assertEquals("￥30", text(row, R.id.proPrice));
		assertEquals("x2", text(row, R.id.shopViewCount));

		detail.findViewById(R.id.validate).performClick();
		awaitToast("验证成功");
		assertTrue(detail.isFinishing());
		// After a successful validation the detail screen finishes and the tab's code field is
		// emptied for the next code.
		await(() -> text(main, R.id.code).isEmpty());
	}

	@Test
	public void emptyCodeUnknownOrderAndSecondValidationAreRefused() {
		MainActivity main = validateTab();
		main.findViewById(R.id.ok).performClick();
		awaitToast("请输入验证码");
		// An empty code is refused on the tab itself, so no detail screen is started.
		assertNull(shadowOf(main).getNextStartedActivity());

		openOrder(main, "9999999");
		// The unknown code still opens the detail screen, which then reports that fetching the
		// order failed.
		awaitToast("获取失败");

		OrderDetailActivityV2 first = openOrder(main, "8888001");
		await(() -> "未验证".equals(text(first, R.id.status_tv)));
		first.findViewById(R.id.validate).performClick();
		awaitToast("验证成功");
		OrderDetailActivityV2 again = openOrder(main, "8888001");
		// Reopening the validated order shows it as already validated; validating again brings a
		// failure alert and the detail screen stays open.
		await(() -> "已验证".equals(text(again, R.id.status_tv)));
		again.findViewById(R.id.validate).performClick();
		assertEquals("验证失败", awaitAlert());
		assertFalse(again.isFinishing());
	}

	@Test
	public void productKeepsItsCountsFlagsAndShopThroughAParcel() {
		ProductBean product = new ProductBean();
		product.setCountOrdered(2);
		product.setCount(3);
		product.setDiscountFlag(true);
		product.setComABB("好运洗车店");
		Parcel parcel = Parcel.obtain();
		product.writeToParcel(parcel, 0);
		// Reading must start from the beginning of the parcel, where writeToParcel began writing.
		parcel.setDataPosition(0);
		ProductBean back = (ProductBean) ProductBean.CREATOR.createFromParcel(parcel);
		assertEquals(2, back.getCountOrdered());
		assertEquals(3, back.getCount());
		assertTrue(back.isDiscountFlag());
		assertEquals("好运洗车店", back.getComABB());
	}

	@Test
	public void scannerHandsTheCodeBackToTheTab() {
		MainActivity main = validateTab();
		main.findViewById(R.id.scan).performClick();
		ShadowActivity.IntentForResult request = await(() -> shadowOf(main).getNextStartedActivityForResult());
		assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());

		CaptureActivity capture = open(CaptureActivity.class, request.intent);
		// The capture screen's content is taken to be a layout whose first child is the code's
		// text field and whose second child is the control that returns the code.
		ViewGroup layout = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText("8888001");
		layout.getChildAt(1).performClick();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals("8888001", result.getStringExtra("result"));

		// Delivers the capture result to the tab and idles the main looper so it is handled before
		// the code field is read.
		shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8888001", text(main, R.id.code));
	}
}
