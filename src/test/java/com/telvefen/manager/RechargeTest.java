/*
 * Tests topping up a card. The cash amount plus the gift amount is added to the balance.
 * Recharging needs a looked-up member and a valid cash amount.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.telvefen.manager.activity.MainActivity;

import org.junit.Test;

public class RechargeTest extends AppTestBase {

	@Test
	public void rechargeRaisesTheBalanceByCashPlusGift() {
		MainActivity main = fromHome(R.id.recharge_in_btn, MainActivity.class);
		View root = root(main);
		assertEquals("金额200.0元", lookUp(main, "13800000003"));
		assertEquals("王五", text(main, R.id.bizName));
		assertEquals("银卡(9.0折)", text(main, R.id.level));
		type(root, R.id.discount, "100");
		type(root, R.id.nodiscount, "20");
		// 100 in cash plus a 20 gift gives 120.0 credited.
		assertEquals("实充金额:  120.0", text(main, R.id.allPrice));
		main.findViewById(R.id.pay).performClick();
		assertEquals("充值成功", awaitAlert());
		assertEquals(View.GONE, main.findViewById(R.id.infos).getVisibility());
		main.findViewById(R.id.pay).performClick();
		awaitToast("请先扫描会员卡");
		// 200 plus the 120 credited gives 320.
		assertEquals("金额320.0元", lookUp(main, "13800000003"));
	}

	@Test
	public void rechargeNeedsAMemberAndACashAmount() {
		MainActivity main = fromHome(R.id.recharge_in_btn, MainActivity.class);
		View root = root(main);
		main.findViewById(R.id.pay).performClick();
		awaitToast("请先扫描会员卡");
		lookUp(main, "13800000003");
		type(root, R.id.nodiscount, "20");
		assertEquals("实充金额:  20.0", text(main, R.id.allPrice));
		main.findViewById(R.id.pay).performClick();
		// A gift on its own is refused, because the cash amount is required.
		awaitToast("请先输充值金额");
		type(root, R.id.discount, ".");
		// A lone dot leaves the total at the gift alone, and paying with it is refused as an
		// invalid amount.
		assertEquals("实充金额:  20.0", text(main, R.id.allPrice));
		main.findViewById(R.id.pay).performClick();
		awaitToast("请输入正确的金额");
	}
}
