/*
 * Robolectric tests for the store trampoline: start finds each alias the manifest offers for an
 * install request, checks that it targets TrampolineActivity, and launches it through that alias
 * with chosen data. A working alias must start an implicit VIEW intent for its store page and
 * finish. Missing data, or a launch that bypasses the aliases, must leave the activity open with
 * its error text.
 */
package by4a.installmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrampolineActivityTest {
	/**
	 * Used both to resolve the aliases and as the package whose store page is expected.
	 */
	private static final Uri MAIL = Uri.parse("package:com.example.mail");

	/** Starts what the manifest resolves an install request through the alias to, given data. */
	private static TrampolineActivity start(String alias, Uri data) {
		Intent request = new Intent(Intent.ACTION_INSTALL_PACKAGE, MAIL);
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(request, 0))
			if (info.activityInfo.name.equals("by4a.installmanager." + alias)) {
				assertEquals(TrampolineActivity.class.getName(), info.activityInfo.targetActivity);
				// The explicit alias name decides which store is used, while the data is replaced
				// by the caller's, which may be null.
				request.setClassName(info.activityInfo.packageName, info.activityInfo.name).setData(data);
				return Robolectric.buildActivity(TrampolineActivity.class, request).setup().get();
			}
		throw new AssertionError("no " + alias);
	}

	private static String error(TrampolineActivity activity) {
		assertFalse(activity.isFinishing());
		// The error is read as the text of the first view under the content root, after checking
		// that the activity did not finish.
		return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void eachStoreAliasOpensItsStorePageAndFinishes() {
		String[][] pages = {{"GooglePlayTrampoline", "market://details?id=com.example.mail"},
			{"AmazonTrampoline", "amzn://apps/android?p=com.example.mail"}};
		for (String[] page : pages) {
			TrampolineActivity activity = start(page[0], MAIL);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(page[1], started.getDataString());
			// No component means the store page is opened through an implicit intent.
			assertNull(started.getComponent());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void withoutDataOrThroughNoAliasItStaysOpenShowingTheError() {
		assertFalse(error(start("AmazonTrampoline", null)).isEmpty());
		Intent direct = new Intent(Intent.ACTION_INSTALL_PACKAGE, MAIL).setClass(RuntimeEnvironment.getApplication(), TrampolineActivity.class);
		// Started by its own class name rather than through an alias, it shows the generic error.
		assertEquals("An unknown error has occurred.", error(Robolectric.buildActivity(TrampolineActivity.class, direct).setup().get()));
	}
}
