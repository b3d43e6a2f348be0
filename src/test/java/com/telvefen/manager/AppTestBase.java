package com.telvefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvefen.backend.Backend;
import com.telvefen.manager.activity.HomeV2Activity;
import com.telvefen.manager.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the back-end stand-in, reached through the JVM's proxy settings and
 * trusted for TLS; the JDK's TLS, which the app's HTTPS requests use here, does not start with Conscrypt installed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
	/**
	 * BID goes in the business field. OWNER_PWD is the password of the operator listed first.
	 */
	protected static final String BID = "10001";
	protected static final String OWNER_PWD = "123456";

	protected Backend backend;

	/** The home screen fromHome signed in to, opened on its first use in a test. */
	protected ActivityController<HomeV2Activity> home;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		backend.useAsProxy();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Idles the main looper until the condition holds (background requests answer meanwhile). */
	protected static <T> T await(Callable<T> condition) {
		// Each wait is limited to ten seconds in total.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				T value = condition.call();
				// A Boolean result counts only when it is true. Any other non-null value counts as
				// met and is returned.
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				// The short sleep gives background requests time to answer between idles.
				Thread.sleep(10);
			} catch (Exception e) {
				// An exception thrown by the condition fails the test at once rather than being
				// retried.
				throw new AssertionError(e);
			}
		}
		fail("condition not met in time");
		// fail always throws, so this return only completes the method.
		return null;
	}

	protected static String awaitToast(final String text) {
		// Only the latest toast is checked. An earlier toast with the same text does not count
		// once another has shown.
		return await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
	}

	protected static String awaitAlert() {
		AlertDialog dialog = await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing() ? latest : null;
		});
		String message = String.valueOf(shadowOf(dialog).getMessage());
		// Dismissing the dialog makes the next awaitAlert wait for a new one, because it only
		// accepts a showing dialog.
		dialog.dismiss();
		return message;
	}

	protected static <A extends Activity> A open(Class<A> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected static Intent nextStarted(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// start.
		return await(() -> shadowOf(from).getNextStartedActivity());
	}

	/** The activity's whole window, to find views in. */
	protected static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void type(View root, int id, String value) {
		((TextView) root.findViewById(id)).setText(value);
		// Idling runs the work the new text posts, such as lookups, before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the phone into the member-card screen's code field, waits for the member to show; returns the balance shown. */
	protected static String lookUp(Activity screen, String phone) {
		View code = await(() -> screen.findViewById(R.id.code));
		type(root(screen), R.id.code, phone);
		await(() -> screen.findViewById(R.id.infos).getVisibility() == View.VISIBLE);
		// Once a member is found, the code field is hidden.
		assertEquals(View.GONE, code.getVisibility());
		return text(screen, R.id.balance);
	}

	/** Fills the sign-in screen: business id, then the operator at that position once listed, and its department. */
	protected static LoginActivity fillSignIn(String bid, int operator, String pwd) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		type(root(login), R.id.bizName, bid);
		Spinner operators = login.findViewById(R.id.operator);
		// Operators are listed only after the business id is handled, so this waits until the
		// wanted position exists.
		await(() -> operators.getCount() > operator);
		operators.setSelection(operator);
		Spinner departments = login.findViewById(R.id.department);
		// This waits until a department has been listed and selected.
		await(() -> departments.getCount() > 0 && departments.getSelectedItem() != null);
		type(root(login), R.id.password, pwd);
		return login;
	}

	/** Signs in as the owner and returns the intent of the home screen it opens. */
	protected static Intent signIn() {
		LoginActivity login = fillSignIn(BID, 0, OWNER_PWD);
		login.findViewById(R.id.login).performClick();
		return nextStarted(login);
	}

	/** Signs in and opens home once it shows the shop (first use only), taps that button and opens the screen it starts. */
	protected <A extends Activity> A fromHome(int button, Class<A> activity) {
		// Home is built once per test. Later calls reuse it, so its figures carry across screens.
		if (home == null) {
			home = Robolectric.buildActivity(HomeV2Activity.class, signIn()).setup();
			// A non-empty shop name shows that the back end's answer has arrived.
			await(() -> !text(home.get(), R.id.name).isEmpty());
		}
		home.get().findViewById(button).performClick();
		Intent intent = nextStarted(home.get());
		// The class is checked before opening, so a wrong button fails with a clear class-name
		// mismatch.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return open(activity, intent);
	}

	/** Taps the date field and picks that date (month 1-based) in the DateSelectorDialog it shows. */
	protected static void pickDate(Activity activity, int field, int year, int month, int day) {
		pickDate(root(activity), field, year, month, day);
	}

	/** Same for a date field in a view of its own, such as a list row. */
	protected static void pickDate(View root, int field, int year, int month, int day) {
		root.findViewById(field).performClick();
		// This assumes the click showed the date dialog straight away.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(year, month - 1, day);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
