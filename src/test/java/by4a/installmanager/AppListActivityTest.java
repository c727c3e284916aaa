/*
 * Robolectric tests for the app list screen: each test puts packages on the simulated device with
 * Start.install, starts the screen with Start.launch, then reads its rows with Start.rows or taps
 * them through tap. Taps on app rows are checked by the intent they start for result. Taps on the
 * store link are checked by the intent started, or by the alert shown once Robolectric is told to
 * throw for intents nothing resolves. Package broadcasts go through the application, and the main
 * looper is idled so the screen's receiver runs before rows are read.
 */
package by4a.installmanager;

import static android.content.pm.ApplicationInfo.FLAG_INSTALLED;
import static by4a.installmanager.Start.install;
import static by4a.installmanager.Start.launch;
import static by4a.installmanager.Start.rows;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
	private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
	/**
	 * The shadow lets tests add, change and remove package entries that the screen later reads
	 * through packageManager.
	 */
	private final ShadowPackageManager shadowPackageManager = shadowOf(packageManager);

	/** Taps the row of pkg, or the store link when pkg is null. */
	private static void tap(AppListActivity activity, String pkg) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); ++i) {
			Object item = list.getItemAtPosition(i);
			// A null pkg matches only a row whose item is null, which is how the store link row is
			// found; app rows hold ApplicationInfo items compared by package name.
			if (pkg == null ? item == null : item instanceof ApplicationInfo && pkg.equals(((ApplicationInfo) item).packageName)) {
				// A fresh row view is built for the click, so the tap works even for rows not laid
				// out on screen.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Reaching here means no row matched, so the test fails instead of silently tapping
		// nothing.
		fail("no row for " + pkg);
	}

	/** Taps the row of pkg and checks the request it starts. */
	private static Intent assertRequest(AppListActivity activity, String pkg, String action, int requestCode) {
		tap(activity, pkg);
		// Install and uninstall taps are expected to use startActivityForResult, so the request is
		// read from the for-result queue.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		assertEquals("package:" + pkg, request.intent.getDataString());
		assertEquals(requestCode, request.requestCode);
		return request.intent;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void broadcast(String action, String pkg, boolean replacing) {
		RuntimeEnvironment.getApplication().sendBroadcast(
			new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
		// Receivers run on the main looper, so it is drained before the caller reads rows.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsEveryAppWithItsCheckMarkSortedByLabelIgnoringCase() {
		install("b.pkg", "beta", FLAG_INSTALLED);
		install("a.pkg", "Alpha", 0);
		install("c.pkg", null, FLAG_INSTALLED);
		install("d.pkg", "Data only", FLAG_INSTALLED | ApplicationInfo.FLAG_IS_DATA_ONLY);
		install("e.pkg", "No source", FLAG_INSTALLED);
		// Clears the source path on the stored entry itself, so e.pkg has no source directory.
		shadowPackageManager.getInternalMutablePackageInfo("e.pkg").applicationInfo.publicSourceDir = null;
		// The expected rows sort Alpha before beta regardless of case, fall back to the package
		// name when the label is null, leave out d.pkg and e.pkg, and mark a.pkg unchecked because
		// it lacks FLAG_INSTALLED.
		assertEquals(asList("[ ] Alpha", "[x] beta", "[x] c.pkg", "[x] Install Manager"), rows(launch()));
	}

	@Test
	public void storeLinkOpensTheStoreOrSaysItFailed() throws Exception {
		// iMoreApps keeps a store once one is found, so the case without a store comes first.
		assertEquals(0, launch().getListView().getHeaderViewsCount());
		// Registers an activity for VIEW intents with the market scheme, so the second launch
		// finds a store and shows the link as a header.
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Main");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowPackageManager.addActivityIfNotPresent(store);
		shadowPackageManager.addIntentFilterForActivity(store, market);
		AppListActivity activity = launch();
		ListView list = activity.getListView();
		assertEquals("Get more apps...", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		tap(activity, null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://search?q=pub:4A", started.getDataString());
		assertEquals(store, started.getComponent());

		shadowPackageManager.removeActivity(store);
		// With the store gone and activity checks on, starting the store intent throws, so the
		// same tap must now show the failure alert.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(activity, null);
		assertEquals("Failed to launch Google Play", dialogMessage());
	}

	@Test
	public void tapOnUncheckedRowRequestsInstallFromTheStoreTrampolines() {
		install("a.pkg", "Alpha", 0);
		Intent request = assertRequest(launch(), "a.pkg", Intent.ACTION_INSTALL_PACKAGE, 42);
		// The install request must resolve to exactly these two aliases and nothing else.
		assertEquals(Set.of("by4a.installmanager.AmazonTrampoline", "by4a.installmanager.GooglePlayTrampoline"),
			packageManager.queryIntentActivities(request, PackageManager.MATCH_DEFAULT_ONLY).stream()
				.map(info -> info.activityInfo.name).collect(toSet()));
	}

	@Test
	public void tapOnCheckedRowRequestsUninstallOrSaysItCannot() {
		install("b.pkg", "beta", FLAG_INSTALLED);
		AppListActivity activity = launch();
		assertRequest(activity, "b.pkg", Intent.ACTION_DELETE, 43);
		// Now no activity resolves the delete request, so the second tap must fall back to the
		// explanatory alert.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(activity, "b.pkg");
		assertTrue(dialogMessage(), dialogMessage().endsWith("standard mechanisms for package uninstallation!"));
	}

	@Test
	public void packageBroadcastsKeepTheListLive() {
		install("a.pkg", "Alpha", FLAG_INSTALLED);
		install("b.pkg", "beta", FLAG_INSTALLED);
		install("c.pkg", "Gamma", FLAG_INSTALLED);
		AppListActivity activity = launch();
		shadowPackageManager.removePackage("a.pkg");
		// a.pkg is gone from the package manager, so its row disappears.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "a.pkg", false);
		install("b.pkg", "beta", 0);
		// b.pkg is still known but without FLAG_INSTALLED, so it stays listed unchecked.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "b.pkg", false);
		shadowPackageManager.removePackage("c.pkg");
		// A removal flagged as replacing leaves Gamma in the list and checked, even though c.pkg
		// was removed.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "c.pkg", true);
		assertEquals(asList("[ ] beta", "[x] Gamma", "[x] Install Manager"), rows(activity));

		install("b.pkg", "Bravo", FLAG_INSTALLED);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "b.pkg", false);
		install("z.pkg", "Zulu", FLAG_INSTALLED);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "z.pkg", false);
		assertEquals(asList("[x] Bravo", "[x] Gamma", "[x] Install Manager"), rows(activity));

		// On rotation the old screen stops listening and the new one listens.
		activity.recreate();
		ShadowLooper.idleMainLooper();
		// Exactly one receiver must match a package broadcast after recreation.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(
			new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "z.pkg", null))).size());
	}
}
