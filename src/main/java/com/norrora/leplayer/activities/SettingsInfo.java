/*
 * Shows the Info settings list: a credits row and three version rows, on top of the shared
 * SettingActivity screen. Tapping credits opens a thanks dialog. Each tap on a version row counts
 * toward a resource-defined target, and reaching that target shows a short toast. Any row id
 * without its own case goes to the base class click handler.
 */
package com.norrora.leplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrora.leplayer.BuildConfig;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

public class SettingsInfo extends SettingActivity {

	/**
	 * Counts taps on any of the three version rows for the whole life of the activity; it is never
	 * reset.
	 */
	private int clickCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(R.string.info);
		actionBar.setDisplayHomeAsUpEnabled(true);

		adapter = new SettingList(this, this);
		String autoDJVersion = String.format("v%s", BuildConfig.AUTO_DJ);
		String leplayerVersion = String.format("v%s", BuildConfig.VERSION_NAME);
		String leplayerSaverVersion = String.format("v%s", BuildConfig.SCREEN_SAVER);

		// The numeric ids given here are what getSettingViewId returns in onItemClick, so they
		// must match the case labels there.
		adapter.addItem(this, 52, R.string.credits, "", R.drawable.info);
		adapter.addItem(this, 53, R.string.autoDJ, autoDJVersion, R.drawable.auto_dj);
		adapter.addItem(this, 54, R.string.app_name_saver, leplayerSaverVersion, R.drawable.dark);
		adapter.addItem(this, 55, R.string.app_name, leplayerVersion, R.drawable.leplayer_white);
		listView.setAdapter(adapter);

		// layout and listView come from SettingActivity. Content is set after the list is filled.
		setContentView(layout);
	}

	@Override
	public void onUserCheckedChanged(SmartSwitch smartSwitch, boolean newState) {

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		final TextView subtitle = view.findViewById(R.id.listSubTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());

		// Dispatches on the row's setting id rather than its position, so reordering the addItem
		// calls does not change which action a row triggers.
		switch (adapter.getSettingViewId(position)) {
			case 52:
				// Credits
				builder.setTitle(R.string.credits);
				builder.setMessage("- Last.fm for their API and services\n" +
						"- The StackOverFlow community\n" +
						"- My coffee machine\n" +
						"- And YOU for using my app\n" +
						"Thanks :)");
				builder.setPositiveButton("OK", null);
				builder.show();
				break;
			case 53:
			case 54:
			case 55:
				// Version entries
				clickCount++;

				// The equality test fires once, only on the exact tap that reaches the resource
				// value; later taps go past it and show nothing.
				if (clickCount == getResources().getInteger(R.integer.settings_info_click_secret)) {
					Toast.makeText(this, "   ¯\\_(ツ)_/¯   ", Toast.LENGTH_SHORT).show();
				}
				break;
			case 51:
				// Donation
				startActivity(new Intent(this, Donation.class));
				break;
			default:
				super.onItemClick(adapterView, view, position, l);
				break;
		}
	}
}
