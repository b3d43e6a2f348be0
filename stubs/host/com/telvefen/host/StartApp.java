package com.telvefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.telvefen.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: the back-end stand-in, then, under Robolectric (this app's host here, in place
 * of an Android device), the activity that the manifest names as launcher; prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend backend = Backend.start(0);
		backend.useAsProxy();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("back end on 127.0.0.1:" + backend.port() + "; screen " + launcher.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView(), "");
		backend.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName()).append(' ')
					.append(view.getResources().getResourceEntryName(view.getId()));
			if (view instanceof Checkable) {
				line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
			}
			if (view instanceof AdapterView) {
				line.append(" selected \"").append(((AdapterView) view).getSelectedItem()).append('"');
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				line.append(" \"").append(text.getText()).append('"');
				if (text.getHint() != null) {
					line.append(" hint \"").append(text.getHint()).append('"');
				}
			}
			System.out.println(line);
			indent += "  ";
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
