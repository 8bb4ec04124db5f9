package com.cytaria.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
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
import java.util.concurrent.TimeUnit;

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
		// A device calls no onServiceDisconnected on unbindService: nor does the host.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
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

	/** Runs the main looper, its clock going with the wall clock, until the condition holds while background threads work. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		return condition.call();
	}

	/** Lays the window out at the display's size, twice around what the layout posts, and returns its root. */
	public static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		for (int pass = 0; pass < 2; pass++) {
			root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, display.widthPixels, display.heightPixels);
			ShadowLooper.idleMainLooper();
		}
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
		// Twice, half a second apart, as a screen redraws while its transitions run.
		root.draw(new Canvas(bitmap));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
