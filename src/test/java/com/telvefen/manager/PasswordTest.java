/*
 * Tests changing the owner's password from the settings screen. Empty fields and a mismatched
 * repeat are refused locally with a toast. A wrong old password is refused by the back end, and
 * sign-in with the old password still works afterwards. A right old password makes the next
 * sign-in require the new one. submit clears the recorded toasts and dialogs before each click, so
 * every wait sees only that attempt's message.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telvefen.manager.activity.HomeV2Activity;
import com.telvefen.manager.activity.LoginActivity;
import com.telvefen.manager.activity.ModifyPwdActivity;
import com.telvefen.manager.activity.UserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {

	/** Signs in as the owner and goes home, settings, change password. */
	private ModifyPwdActivity changePassword() {
		UserActivity user = fromHome(R.id.avatar, UserActivity.class);
		user.findViewById(R.id.modify_pwd).performClick();
		return open(ModifyPwdActivity.class, nextStarted(user));
	}

	private static void submit(ModifyPwdActivity screen, String old, String pwd, String again) {
		View root = root(screen);
		type(root, R.id.old_pwd, old);
		type(root, R.id.new_pwd, pwd);
		type(root, R.id.new_pwd2, again);
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.modify_pwd).performClick();
	}

	@Test
	public void emptyMismatchedAndWrongOldPasswordsAreRefused() {
		ModifyPwdActivity screen = changePassword();
		submit(screen, "", "", "");
		awaitToast("请输入密码");
		submit(screen, OWNER_PWD, "abc111", "");
		awaitToast("请输入密码");
		submit(screen, "", "abc111", "abc111");
		awaitToast("请输入密码");
		submit(screen, OWNER_PWD, "abc111", "abc222");
		awaitToast("请输入一致的新密码");
		// The local refusals sent no request, so no dialog may appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		submit(screen, "000000", "abc333", "abc333");
		assertEquals("修改密码失败， 原密码有误", awaitAlert());
		// The screen stays open after a refusal so the operator can try again.
		assertFalse(screen.isFinishing());
		LoginActivity login = fillSignIn(BID, 0, OWNER_PWD);
		login.findViewById(R.id.login).performClick();
		assertEquals(HomeV2Activity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void rightOldPasswordChangesItForTheNextSignIn() {
		submit(changePassword(), OWNER_PWD, "abc333", "abc333");
		assertEquals("修改密码成功", awaitAlert());

		LoginActivity old = fillSignIn(BID, 0, OWNER_PWD);
		old.findViewById(R.id.login).performClick();
		// The old password no longer signs in, and the login screen stays open.
		awaitToast("密码错误");
		assertFalse(old.isFinishing());

		LoginActivity fresh = fillSignIn(BID, 0, "abc333");
		fresh.findViewById(R.id.login).performClick();
		Intent home = nextStarted(fresh);
		assertEquals(HomeV2Activity.class.getName(), home.getComponent().getClassName());
	}
}
