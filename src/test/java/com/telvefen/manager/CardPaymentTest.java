/*
 * Drives the member-card payment screen opened from home against the test back end. A card payment
 * deducts the discounted total from the balance. A cash payment leaves the balance alone and
 * raises the home screen's cash figure. An inactive card can be activated from the lookup. Unknown
 * members, bad amounts, overdrafts and an unreachable back end are all refused. Each test reads
 * the balance back through lookUp to see what the back end recorded.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.telvefen.manager.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CardPaymentTest extends AppTestBase {

	@Test
	public void cardPaymentChargesTheDiscountedTotalToTheBalance() {
		MainActivity main = fromHome(R.id.recharge_pay_btn, MainActivity.class);
		View root = root(main);
		assertEquals("金额500.0元", lookUp(main, "13800000001"));
		assertEquals("张三", text(main, R.id.bizName));
		assertEquals("金卡(8.5折)", text(main, R.id.level));
		type(root, R.id.discount, "100");
		type(root, R.id.nodiscount, "20");
		// The gold card's 8.5 discount turns 100 into 85. The 20 in the non-discounted field is
		// added unchanged, so 105 is collected.
		assertEquals("折后金额： 85", text(main, R.id.discountPrice));
		assertEquals("实收金额:  105", text(main, R.id.allPrice));
		main.findViewById(R.id.pay).performClick();
		assertEquals("支付成功", awaitAlert());
		// After a successful payment the member panel hides, so the next payment is refused until
		// the card is looked up again.
		assertEquals(View.GONE, main.findViewById(R.id.infos).getVisibility());
		main.findViewById(R.id.pay).performClick();
		awaitToast("请先扫描会员卡");
		// 500 minus the 105 charged leaves 395.
		assertEquals("金额395.0元", lookUp(main, "13800000001"));
	}

	@Test
	public void cashPaymentLeavesTheBalanceAndCountsAsTodaysCash() {
		MainActivity main = fromHome(R.id.cash_btn, MainActivity.class);
		// Home's cash figure is still zero before any cash payment.
		assertEquals("0", text(home.get(), R.id.cash_str));
		assertEquals("金额500.0元", lookUp(main, "13800000001"));
		type(root(main), R.id.discount, "100");
		assertEquals("实收金额:  85", text(main, R.id.allPrice));
		main.findViewById(R.id.pay).performClick();
		assertEquals("支付成功", awaitAlert());
		// A cash payment records the sale but does not touch the card balance.
		assertEquals("金额500.0元", lookUp(main, "13800000001"));

		// Going back and pausing then resuming home makes it fetch today's figures again. The 100
		// at the 8.5 discount shows as 85 in cash, while card payments stay at 0.
		main.findViewById(R.id.avatar).performClick();
		home.pause().resume();
		await(() -> "85".equals(text(home.get(), R.id.cash_str)));
		assertEquals("0", text(home.get(), R.id.pay_str));
	}

	@Test
	public void inactiveCardIsActivatedFromTheLookup() {
		MainActivity main = fromHome(R.id.recharge_pay_btn, MainActivity.class);
		type(root(main), R.id.code, "13800000002");
		AlertDialog dialog = await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing() ? latest : null;
		});
		assertEquals("会员卡未激活。是否激活？", String.valueOf(shadowOf(dialog).getMessage()));
		// The code field is emptied as soon as the activation question shows.
		assertEquals("", text(main, R.id.code));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast("激活成功");
		// After activation the card looks up normally, with a zero balance.
		assertEquals("金额0.0元", lookUp(main, "13800000002"));
		assertEquals("李四", text(main, R.id.bizName));
	}

	@Test
	public void unknownMemberNoMemberAndOverdrawnPaymentsAreRefused() {
		MainActivity main = fromHome(R.id.recharge_pay_btn, MainActivity.class);
		View root = root(main);
		type(root, R.id.code, "13800009999");
		awaitToast("会员不存在");
		main.findViewById(R.id.pay).performClick();
		awaitToast("请先扫描会员卡");

		assertEquals("金额200.0元", lookUp(main, "13800000003"));
		// A lone dot is not a number, so it is refused before anything is sent.
		type(root, R.id.discount, ".");
		main.findViewById(R.id.pay).performClick();
		awaitToast("请输入正确的金额");
		type(root, R.id.discount, "");
		// 300 is more than the 200 balance, so the back end refuses the payment.
		type(root, R.id.nodiscount, "300");
		main.findViewById(R.id.pay).performClick();
		assertEquals("支付失败", awaitAlert());
		// Reset clears the screen. The balance looked up again shows that the refused payment took
		// nothing.
		main.findViewById(R.id.reset).performClick();
		assertEquals("金额200.0元", lookUp(main, "13800000003"));

		type(root, R.id.discount, "10");
		// With the back end stopped, the request gets no answer, and the screen reports it the
		// same way as a refusal.
		backend.stop();
		main.findViewById(R.id.pay).performClick();
		assertEquals("no answer from the back end", "支付失败", awaitAlert());
	}
}
