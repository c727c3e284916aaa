package by4a.installmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start. Robolectric is the app's host: the device, its launcher and its package manager.
 * Installs the packages named in -Dapps ("pkg=Label", a leading '-' for one kept only for another
 * user), starts the app as the launcher does and prints what it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Puts a package on the device, with a source path like an installed app's. */
	static void install(String pkg, CharSequence label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.publicSourceDir = "/data/app/" + pkg + "/base.apk";
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackageNoDefaults(info);
	}

	/** Starts the app through the launcher intent and lets its package list load. */
	static AppListActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(AppListActivity.class,
			context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
	}

	@Test
	public void start() {
		for (String app : System.getProperty("apps", "").split(",")) {
			if (app.isBlank()) continue;
			String[] parts = app.trim().split("=", 2);
			boolean installed = !parts[0].startsWith("-");
			install(parts[0].substring(installed ? 0 : 1), parts.length > 1 ? parts[1] : null,
				installed ? ApplicationInfo.FLAG_INSTALLED : 0);
		}
		AppListActivity activity = launch();
		System.out.println(activity.getTitle());
		rows(activity).forEach(System.out::println);
	}

	/** The app rows as shown, each with its check mark: "[x] Mail". */
	static List<String> rows(AppListActivity activity) {
		List<String> rows = new ArrayList<>();
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); ++i) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof CheckedTextView)
				rows.add((((CheckedTextView) row).isChecked() ? "[x] " : "[ ] ") + ((CheckedTextView) row).getText());
		}
		return rows;
	}
}
