package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvefen.manager.activity.HomeV2Activity;
import com.telvefen.manager.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTestBase {

	@Test
	public void launcherOpensTheSignInScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so this fails if another activity takes the
		// launcher entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = open(LoginActivity.class, launch);
		assertNotNull(login.findViewById(R.id.bizName));
		assertNotNull(login.findViewById(R.id.password));
		assertNotNull(login.findViewById(R.id.operator));
		assertNotNull(login.findViewById(R.id.department));
		assertNotNull(login.findViewById(R.id.remember_me));
		assertNotNull(login.findViewById(R.id.login));
	}

	@Test
	public void ownerSignsInAndIsRememberedNextTime() {
		LoginActivity login = fillSignIn(BID, 0, OWNER_PWD);
		Spinner operators = login.findViewById(R.id.operator);
		// Operator position 0 is "admin", who is offered both departments; a clerk is offered one.
		assertEquals("admin", operators.getSelectedItem().toString());
		assertEquals(2, ((Spinner) login.findViewById(R.id.department)).getCount());
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		Intent home = nextStarted(login);
		assertEquals(HomeV2Activity.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());

		// A fresh sign-in screen must fill the business id, password and checkbox back from what
		// was saved at the last sign-in.
		LoginActivity again = open(LoginActivity.class, new Intent());
		assertEquals(BID, ((EditText) again.findViewById(R.id.bizName)).getText().toString());
		assertEquals(OWNER_PWD, ((EditText) again.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.remember_me)).isChecked());

		// Sign-in is clicked only once a department is selected, as on the first pass.
		await(() -> ((Spinner) again.findViewById(R.id.department)).getSelectedItem() != null);
		((CheckBox) again.findViewById(R.id.remember_me)).setChecked(false);
		again.findViewById(R.id.login).performClick();
		nextStarted(again);
		// After signing in unchecked, the stored password is "" rather than removed, so the null
		// default is never returned.
		assertEquals("the password is kept only when asked to", "", GlobalApplication.PREF_MANAGER.getString("password", null));
	}

	@Test
	public void clerkListsOnlyHerDepartmentAndWrongPasswordShowsTheMessage() {
		System.clearProperty("http.proxyHost"); // the back end is reached over HTTPS alone
		LoginActivity login = fillSignIn(BID, 1, "wrong");
		Spinner departments = login.findViewById(R.id.department);
		await(() -> departments.getCount() == 1);
		assertEquals("分店", departments.getSelectedItem().toString());
		login.findViewById(R.id.login).performClick();
		// The back end's own bizlogin message is shown, and the screen stays open for another try.
		awaitToast("密码错误");
		assertFalse(login.isFinishing());
	}

	@Test
	public void signInWithoutOperatorIsRefused() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// The back end lists no operators for an unknown business id, so there is no operator to
		// send.
		type(root(login), R.id.bizName, "99999");
		login.findViewById(R.id.login).performClick();
		awaitToast("请填写正确信息");
	}
}
