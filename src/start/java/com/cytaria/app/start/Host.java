package com.cytaria.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cytaria.app.network.spiceservices.JacksonSpringAndroidWithoutNotificationSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, the device's stand-in: what a device does for the app and
 * Robolectric does not (binding the spice service), launching from the manifest, and reading the
 * screen back.
 */
public final class Host {

	private Host() {
	}

	/** Robolectric creates no service on bindService: hand it the app's spice service. */
	public static void bindSpiceService() {
		Application app = RuntimeEnvironment.getApplication();
		Service service = Robolectric.buildService(JacksonSpringAndroidWithoutNotificationSpiceService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, JacksonSpringAndroidWithoutNotificationSpiceService.class), service.onBind(null));
	}

	/** Starts the activity that the manifest names as the launcher, as the home screen does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		return condition.call();
	}

	/** Lays the window out at a phone's size and returns its root. */
	public static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	/** The bar title, then the text of every shown text view, one a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder("[bar] ")
				.append(((SherlockFragmentActivity) activity).getSupportActionBar().getTitle()).append('\n');
		collect(layout(activity), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	/** Draws the window into a PNG file. */
	public static void screenshot(Activity activity, String file) throws Exception {
		View root = layout(activity);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
