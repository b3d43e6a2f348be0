/*
 * Tests the settings screen reached from the home screen. The first test checks that the signed-in
 * operator's business, department and name are shown there. It then checks that change-password
 * opens a screen over settings, and that exit starts sign-in and finishes both settings and home.
 * The second test signs in as another operator and checks that settings shows that operator's own
 * name and department.
 */
package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.telvefen.manager.activity.HomeV2Activity;
import com.telvefen.manager.activity.LoginActivity;
import com.telvefen.manager.activity.ModifyPwdActivity;
import com.telvefen.manager.activity.UserActivity;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsShowTheSignedInOperatorOpenChangePasswordAndExitToSignIn() {
		UserActivity user = fromHome(R.id.avatar, UserActivity.class);
		assertEquals("设置", text(user, R.id.title));
		assertEquals(BID, text(user, R.id.bizName));
		assertEquals("总店", text(user, R.id.depart));
		assertEquals(BID, text(user, R.id.operator));

		user.findViewById(R.id.modify_pwd).performClick();
		assertEquals(ModifyPwdActivity.class.getName(), nextStarted(user).getComponent().getClassName());
		// Unlike exit below, opening the password screen leaves settings running.
		assertFalse(user.isFinishing());

		user.findViewById(R.id.exit).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(user).getComponent().getClassName());
		assertTrue(user.isFinishing());
		// Exit finishes settings and the home activity behind it as well, so only the sign-in
		// screen remains.
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void clerkSeesHerOwnNameAndDepartment() {
		LoginActivity login = fillSignIn(BID, 1, "654321");
		Spinner departments = login.findViewById(R.id.department);
		// Sign-in is clicked only after the department spinner holds this operator's single
		// department.
		await(() -> departments.getCount() == 1);
		login.findViewById(R.id.login).performClick();
		HomeV2Activity home = open(HomeV2Activity.class, nextStarted(login));
		await(() -> "店员".equals(text(home, R.id.user)));
		home.findViewById(R.id.user_ico).performClick();
		UserActivity user = open(UserActivity.class, nextStarted(home));
		assertEquals("xiaoli", text(user, R.id.operator));
		assertEquals("分店", text(user, R.id.depart));
	}
}
