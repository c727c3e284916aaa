/*
 * Lists the device's known packages, sorted by label, with a check mark on those currently
 * installed; tapping a row starts the system install or uninstall screen for that package.
 * onCreate shows a placeholder row and starts LoadTask, which gathers and sorts packages off the
 * UI thread, then swaps in the real adapter and registers the package receiver. The receiver and
 * the adapter share the apps list, so in-place edits appear after notifyDataSetChanged. An
 * optional header row opens a store search.
 */
package by4a.installmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListActivity extends ListActivity {
	/**
	 * Request codes that tell install requests from uninstall requests in startActivityForResult.
	 */
	private static final int REQ_INSTALL = 42;
	private static final int REQ_UNINSTALL = 43;
	/**
	 * One static filter is shared by all instances; the package scheme is needed because package
	 * broadcasts carry package: URIs, which a filter without a data scheme would not match.
	 */
	private static final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	static {
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");	
	}
	/** called when our list gets pkg added/removed */
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;
			switch (action) {
				case Intent.ACTION_PACKAGE_REMOVED://replacing = another Intent.ACTION_PACKAGE_ADDED will follow
					// A removal with EXTRA_REPLACING is an update, so the entry is kept and the
					// ADDED broadcast that follows refreshes it in place.
					if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
					break;
				case Intent.ACTION_PACKAGE_ADDED: break;
				default: return;//unknown intent!
			}
			Uri uri = intent.getData();
			if (uri == null || !"package".equals(uri.getScheme())) return;
			//here if pkg added or removed
			final String pkg = uri.getSchemeSpecificPart();
			PackageManager pm = getPackageManager();
			ApplicationInfo info = null;
			try {
				// If the lookup throws, info stays null and the package is treated as gone;
				// GET_UNINSTALLED_PACKAGES lets packages that still have data on the device be
				// found.
				info = pm.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Only packages already in the list are touched, and only the first match; a package
			// that was never listed is not added.
			for (int x = 0; x < apps.size(); ++x) {
				if (!pkg.equals(apps.get(x).packageName)) continue;
				//found!
				if (info == null)
					apps.remove(x);//pkg gone
				else {//else pkg was upgraded
					apps.set(x, info);//update in master copy
					// The new ApplicationInfo has no cached label yet, and getView reads
					// nonLocalizedLabel; the list is not re-sorted, so a renamed app keeps its old
					// position.
					cacheLabel(info, pm);
				}
				app_adapter.notifyDataSetChanged();//ask GUI to update itself
				break;
			}
		}
	};
	/**
	 * Static and later given a resolved component in onCreate, so that component is shared by all
	 * instances.
	 */
	private static final Intent iMoreApps = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:4A"));
	private View store_link;
	
	/* non-static: */
	
	private List<ApplicationInfo> apps;
	private ArrayAdapter app_adapter;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		//create the "more apps" header
		ComponentName cnPlay = iMoreApps.resolveActivity(getPackageManager());//does play store exist?
		if (cnPlay != null) {
			iMoreApps.setComponent(cnPlay);//reuse existing component
			TextView btn = new TextView(this, null, android.R.attr.borderlessButtonStyle);
			// The header is handled in onListItemClick, where it is matched by identity against
			// store_link.
			btn.setFocusable(false); btn.setClickable(false);//don't click directly (its a part of the list view!)
			btn.setText("Get more apps...");
			getListView().addHeaderView(btn);
			store_link = btn;//for later
		}
		//add default list contents / loading message
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
			new String[]{"Searching for packages... this can take a minute..."}));
		//start the 'i am loading' task (creates the real adapter etc)
		new LoadTask().execute((Void[])null);
	}
	@Override
	public void onDestroy() {
		// The receiver is registered once the load task has set apps.
		if (apps != null) unregisterReceiver(listener);
		super.onDestroy();
	}
	/**
	 * Stores a display label in nonLocalizedLabel so the comparator and getView always have text;
	 * if labelRes is 0 or resolves to blank text, the package name is used instead.
	 */
	private static void cacheLabel(ApplicationInfo appInfo, PackageManager pm) {
		if (appInfo.nonLocalizedLabel != null) return;//already cached
		//try to locate the label in the usual places
		CharSequence label = null;
		if (appInfo.labelRes != 0) label = pm.getText(appInfo.packageName, appInfo.labelRes, appInfo);
		if (label == null || label.toString().trim().length() == 0) label = appInfo.packageName;
		appInfo.nonLocalizedLabel = label;//cache it
	}
	
	public class LoadTask extends AsyncTask<Void, Void, List<ApplicationInfo>> implements Comparator<ApplicationInfo> {
		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			// Null entries sort last; non-null entries need a cached label, or toString throws.
			return lhs == rhs ? 0 : lhs == null ? 1 : rhs == null ? -1 :
				lhs.nonLocalizedLabel.toString().compareToIgnoreCase(rhs.nonLocalizedLabel.toString());
		}
		@Override
		protected List<ApplicationInfo> doInBackground(Void... params) {
			PackageManager pm = getPackageManager();
			List<ApplicationInfo> all = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			// Runs backwards so remove(x) only shifts entries already visited; data-only entries
			// and those with no publicSourceDir are dropped.
			for (int x = all.size(); x-- > 0; ) {
				ApplicationInfo ai = all.get(x);
				if ((ai.flags & ApplicationInfo.FLAG_IS_DATA_ONLY) != 0 || ai.publicSourceDir == null)
				{
					Log.w("dropped uninstalled pkg", ai.packageName);
					all.remove(x);
				} else cacheLabel(ai, pm);
			}
			// Sorting must follow the loop, because compare reads the labels it caches.
			Collections.sort(all, this);
			return all;
		}
		@Override
		protected void onPostExecute(List<ApplicationInfo> infos) {
			apps = infos;
			app_adapter =
				new ArrayAdapter<ApplicationInfo>(AppListActivity.this, android.R.layout.simple_selectable_list_item, infos) {
				@Override
				public View getView(int position, View recycled, ViewGroup parent) {
					CheckedTextView result;
					// Recycled rows are reused, so text and check state are set on every call.
					if (recycled == null) result = (CheckedTextView)getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, parent, false);
					else result = (CheckedTextView)recycled;
					ApplicationInfo ai = getItem(position);
					result.setText(ai.nonLocalizedLabel);
					// Packages known but not installed stay unchecked, so tapping them installs.
					result.setChecked((ai.flags & ApplicationInfo.FLAG_INSTALLED) != 0);
					return result;
				}
			};
			setListAdapter(app_adapter);//replace list contents
			registerReceiver(listener, filter);
		}
	}
	private void showError(String msg) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(msg);
		ab.show();
	}
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		if (view == store_link) {
			try {
				startActivity(iMoreApps);
			} catch  (Throwable t) {
				t.printStackTrace();
				showError("Failed to launch Google Play");
			}
		} else if (view instanceof CheckedTextView) {
			CheckedTextView ctv = (CheckedTextView)view;
			// Unchecked means install, checked means uninstall; getItemAtPosition counts the
			// header row, so the position maps to the right app.
			boolean install = !ctv.isChecked();
			ApplicationInfo working_app = (ApplicationInfo) listView.getItemAtPosition(position);
			final Intent i;
			final int req;
			if (install) {
				i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				req = REQ_INSTALL;
			} else {
				i = new Intent(Intent.ACTION_DELETE);
				req = REQ_UNINSTALL;
			}
			// The package: URI names the target package for both the install and the delete
			// intent.
			i.setData(Uri.fromParts("package", working_app.packageName, null));
			try {
				startActivityForResult(i, req);
			} catch (Throwable t) {
				t.printStackTrace();
				showError("An unexpected error occurred. Your device may not support standard mechanisms for package " + (install ? "installation!" : "uninstallation!"));
			}
		}
	}
}
