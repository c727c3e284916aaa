package by4a.installmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class TrampolineActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		String error = "An unknown error has occurred.";
		// The failure result stays in place unless finish() is reached without an error, which sets
		// success.
		setResult(RESULT_FIRST_USER);
		try {
			Intent i = new Intent(getIntent());
			String pkg = i.getData().getSchemeSpecificPart();
			// Strips this package name and the dot, so "by4a.installmanager.AmazonTrampoline"
			// gives "AmazonTrampoline".
			String dest = i.getComponent().getClassName().substring(getPackageName().length() + 1);
			//the copy still targets this activity; let the store resolve it instead
			i.setComponent(null);
			// Any other name leaves the default error showing.
			switch (dest) {
				case "GooglePlayTrampoline":
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=" + pkg));
					startActivity(i);
					error = null;
					break;
				case "AmazonTrampoline":
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse("amzn://apps/android?p=" + pkg));
					startActivity(i);
					error = null;
					break;
			}
		} catch (Throwable t) {
			t.printStackTrace();
				error = t.getLocalizedMessage();
		}
		if (error == null) { setResult(RESULT_OK); finish(); }
		else {
			TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(error);
			setContentView(tv);
		}
	}
}
