/*
 * Shows the About screen. The version text is filled from the package manager, and a debug notice
 * appears only for debuggable builds. An upgrade block with a Play button appears only on API 23
 * (M) and later. Text views holding links get LinkMovementMethod so their links respond to taps,
 * and the Up action closes the screen.
 */
package com.bratelix.android.gtmlib.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;

public class HelpAboutActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.ga_help_about_activity);

		TextView versionText = (TextView) findViewById(ViewIds.version_text);

		try {
			// Flag 0 asks for no extra package data; versionName and versionCode fill the two
			// format arguments of the version string.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionText.setText(
					getString(StringResources.about_version_etc, info.versionName, info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("HelpAboutActivity", "Could not get package info");
			e.printStackTrace();
			// When the package lookup fails, the version line is hidden and takes no layout space.
			versionText.setVisibility(View.GONE);
		}

		// FLAG_DEBUGGABLE is a single bit, so any non-zero AND result means the app is marked
		// debuggable.
		boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		TextView debug = (TextView) findViewById(ViewIds.debuggable_text);
		debug.setVisibility(debuggable ? View.VISIBLE : View.GONE);

		boolean googleUpgrade = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

		// On M or newer, the three upgrade texts, the attribution and the Play button are shown,
		// and only the button gets a click listener; older devices hide all five views.
		if (googleUpgrade) {
			findViewById(ViewIds.upgrade_text1).setVisibility(View.VISIBLE);
			findViewById(ViewIds.upgrade_text2).setVisibility(View.VISIBLE);
			findViewById(ViewIds.upgrade_text3).setVisibility(View.VISIBLE);
			findViewById(ViewIds.google_attrib).setVisibility(View.VISIBLE);
			findViewById(ViewIds.help_about_play_button).setVisibility(View.VISIBLE);
			findViewById(ViewIds.help_about_play_button).setOnClickListener(new PlayButtonClickListener(this));
		} else {
			findViewById(ViewIds.upgrade_text1).setVisibility(View.GONE);
			findViewById(ViewIds.upgrade_text2).setVisibility(View.GONE);
			findViewById(ViewIds.upgrade_text3).setVisibility(View.GONE);
			findViewById(ViewIds.help_about_play_button).setVisibility(View.GONE);
			findViewById(ViewIds.google_attrib).setVisibility(View.GONE);
		}
		TextView body_text = (TextView)findViewById(ViewIds.body_text);
		// Without a movement method, links in this text would render but would not react to taps.
		body_text.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView zxing_text = (TextView) findViewById(ViewIds.zxing_text);
		zxing_text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button finishes this activity, returning to whichever screen started it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
