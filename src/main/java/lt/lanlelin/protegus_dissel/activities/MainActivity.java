/*
 * Hosts the main fragment and routes launch and relaunch intents to it. Both onCreate and
 * onNewIntent first check an EXIT extra. That extra clears the alarm flag on the shared app
 * context and closes the screen before anything else runs. Otherwise the intent goes to
 * handleIntent, which asks the fragment to load a given path. On first creation only, and only
 * when no alarm is active, it loads the default address instead. On the first launch recorded in
 * shared preferences, the screen may also ask for the notification permission.
 */
package lt.lanlelin.protegus_dissel.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import util.ActivityHelper;
import app.util.AppUtils;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;

public class MainActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logIfEnabled(false, "MainActivity", "onCreate");

		// Checked before setContentView, so an exit request closes the screen without inflating
		// the layout or touching the visible and main-open flags below.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			AppContext.getInstance().setAlarmActive(false);
			finish();
			return;
		}

		AppContext.getInstance().setAppVisible(false);
		AppContext.getInstance().setMainOpen(false);
		setContentView(R.layout.activity_main);

		ActivityHelper.setup(this);

        SharedPreferences prefs = AppContext.getInstance().getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
        // The flag defaults to true and is stored as false right after the check. The permission
        // prompt below can therefore run only on the first launch for this preferences file,
        // whether or not the user grants it.
        if (prefs.getBoolean("app-first-launch", true)) {
			// The prompt runs only on Android 13 and later. It also needs areNotificationsAllowed
			// to report notifications as off or paused, and the runtime permission to be not yet
			// granted. 109 is the request code the permission result will carry.
			if (!areNotificationsAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 109);
				}
				// Pirmas paleidimas
			prefs.edit().putBoolean("app-first-launch", false).apply();
		}

		handleIntent(getIntent(), true);
	}

	/**
	 * A gravity of zero or less falls back to TOP. The resulting value is OR-ed with CENTER and
	 * shown with a y offset of 20, using a custom layout that has a fixed image and the given
	 * text.
	 */
	public void showCustomToast(String text, int gravity) {
		if (gravity <= 0)
			gravity = Gravity.TOP;

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				findViewById(R.id.custom_toast_container));

		ImageView image = layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.for_maintenance);

		TextView textView = layout.findViewById(R.id.toastText);
		textView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER | gravity, 0, 20);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Looks the fragment up by its layout id; the cast assumes the view holds a
	 * MainActivityFragment.
	 */
	private MainActivityFragment getMainFragment() {
		return (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	/**
	 * Notifications count as allowed below Android N or when no manager is returned. From Android
	 * Q on, paused notifications count as not allowed even when they are enabled.
	 */
	public boolean areNotificationsAllowed() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return true;

		NotificationManager nManager = getSystemService(NotificationManager.class);
		if(nManager == null)
			return true;
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return nManager.areNotificationsEnabled();
		} else {
			return (nManager.areNotificationsEnabled() && !(nManager.areNotificationsPaused()));
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		AppUtils.logIfEnabled(false, "MainActivity", "on new intent");
		super.onNewIntent(newIntent);

		if (newIntent.getBooleanExtra("EXIT", false)) {
			AppContext.getInstance().setAlarmActive(false);
			finish();
			return;
		}

		handleIntent(newIntent, false);
	}

	/**
	 * isFirst is true only when called from onCreate. A later intent without a path leaves the
	 * current page as it is. A first launch without a path loads the default page, unless an alarm
	 * is already active. path_from_notification defaults to false when absent.
	 */
	private void handleIntent(Intent newIntent, boolean isFirst) {
		AppUtils.logIfEnabled(false, "MainActivity", "checkIntent " + newIntent.toString());
		if (newIntent.hasExtra("path")) {
			String path = newIntent.getStringExtra("path");
			boolean pathFromNotification = newIntent.getBooleanExtra("path_from_notification", false);
			getMainFragment().loadUrl(path, pathFromNotification);
		} else if (isFirst) {
			AppUtils.logIfEnabled(false, "MainActivity", "checkIntent: firstLoad");
			if (!AppContext.getInstance().getAlarmActive()) {
				getMainFragment().loadDefaultUrl();
			}
		}
	}

	@Override
	public void onBackPressed() {
		getMainFragment().handleBack(true);
	}
}
