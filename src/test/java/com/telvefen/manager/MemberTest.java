/*
 * Exercises adding members. The add screen lists three levels from the back end and looks up the
 * phone as it is typed, filling the form for a known member. It uploads a picked image as the
 * avatar and adds the member. The new member then appears on the payment and exchange screens with
 * the chosen level, balance and points. Adding is also checked to be refused without a level,
 * without a phone, or for a phone already registered. addUser waits for the level spinner to fill
 * before a test types into the form.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvefen.manager.activity.MainActivity;
import com.telvefen.manager.activity.v2.AddUserActivity;
import com.telvefen.manager.activity.v2.ExchangeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

public class MemberTest extends AppTestBase {
	/**
	 * Fixed image bytes are written to a temporary file and returned as the picked avatar. The
	 * stored logo address must serve back the same bytes.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	private AddUserActivity addUser() {
		AddUserActivity add = fromHome(R.id.add_user, AddUserActivity.class);
		Spinner levels = add.findViewById(R.id.level);
		// Three levels listed means the back end has answered, so the form is ready to use.
		await(() -> levels.getCount() == 3);
		return add;
	}

	@Test
	public void addsAMemberWithBirthdayAvatarAndLevel() throws Exception {
		AddUserActivity add = addUser();
		Spinner levels = add.findViewById(R.id.level);
		assertEquals("普通会员", levels.getItemAtPosition(0).toString());
		assertEquals("银卡", levels.getItemAtPosition(1).toString());
		assertEquals("金卡", levels.getItemAtPosition(2).toString());

		type(root(add), R.id.phone, "13900000009");
		// An unregistered phone is reported as no such member, and the form stays empty for entry.
		awaitToast("会员不存在");

		// The month is 1-based here; pickDate subtracts one for DatePicker.
		pickDate(add, R.id.birthday, 1992, 7, 8);
		assertEquals("1992-07-08", text(add, R.id.birthday));

		add.findViewById(R.id.avatarItem).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		File picture = new File(Files.createTempDirectory("avatar").toFile(), "face.png");
		Files.write(picture.toPath(), PNG);
		// Hands the temporary file back as the result of the content request, which makes the
		// screen upload it.
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		awaitToast("上传头像成功");

		// Position 1 is the silver level, which shows as a 9.0 discount on the payment screen.
		levels.setSelection(1);
		((RadioButton) add.findViewById(R.id.woman)).setChecked(true);
		type(root(add), R.id.score, "10");
		type(root(add), R.id.money, "100");
		type(root(add), R.id.desc, "新会员");
		add.findViewById(R.id.add).performClick();
		awaitToast("添加用户成功");
		assertTrue(add.isFinishing());

		MainActivity pay = fromHome(R.id.recharge_pay_btn, MainActivity.class);
		// The 100 entered as money becomes the opening balance. With no name typed, the phone is
		// shown in its place.
		assertEquals("金额100.0元", lookUp(pay, "13900000009"));
		assertEquals("13900000009", text(pay, R.id.bizName));
		assertEquals("银卡(9.0折)", text(pay, R.id.level));

		ExchangeActivity exchange = fromHome(R.id.exchange, ExchangeActivity.class);
		type(root(exchange), R.id.code, "13900000009");
		// The 10 points entered show as the available points.
		await(() -> "13900000009, 可用积分10分".equals(text(exchange, R.id.bizName)));

		AddUserActivity lookup = addUser();
		type(root(lookup), R.id.phone, "13900000009");
		await(() -> "1992-07-08".equals(text(lookup, R.id.birthday)));
		assertEquals("新会员", text(lookup, R.id.desc));

		// Reads the stored record straight from the back end, to check the sex and logo that the
		// screens do not show.
		JsonObject member = backend.member("13900000009");
		assertEquals("女", member.get("Sex").getAsString());
		String logo = member.get("Logo").getAsString();
		assertTrue(logo, logo.startsWith("http://www.shop-images.example/"));
		try (InputStream in = new URL(logo).openStream()) {
			assertArrayEquals(PNG, in.readAllBytes());
		}
	}

	@Test
	public void addingBeforeTheLevelsAreListedIsRefused() {
		// With the back end stopped the levels never load, so the add is refused for lack of a
		// level.
		backend.stop();
		AddUserActivity add = open(AddUserActivity.class, new Intent());
		type(root(add), R.id.phone, "13900000009");
		add.findViewById(R.id.add).performClick();
		awaitToast("请选择会员等级");
	}

	@Test
	public void emptyPhoneAndExistingMemberAreRefused() {
		AddUserActivity add = addUser();
		add.findViewById(R.id.add).performClick();
		awaitToast("请填写手机号码");

		type(root(add), R.id.phone, "13800000001");
		// A registered member's birthday and note are filled in from the lookup.
		await(() -> "1990-05-20".equals(text(add, R.id.birthday)));
		assertEquals("老客户", text(add, R.id.desc));
		type(root(add), R.id.desc, "换卡");
		// Waits half a second, so that a repeated lookup would have had time to overwrite the
		// edited note.
		long settled = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > settled);
		assertEquals("a found member is looked up once, not again and again", "换卡", text(add, R.id.desc));
		add.findViewById(R.id.add).performClick();
		awaitToast("添加用户失败");
		assertFalse(add.isFinishing());
	}
}
