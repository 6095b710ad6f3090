/*
 * Settings screen for the widget skin: the layout style and, for each service, whether its label
 * shows and what it says. loadSettings builds one row per service from the parallel services and
 * labels arrays and keeps a WidgetItem per row; saveSettings writes those rows back under
 * "<service>_show_label" and "<service>_label_text", plus "layout" as 1 or 2. Save then broadcasts
 * APPWIDGET_UPDATE so the widget providers redraw, and closes the screen.
 */
package com.telnelin.widgets.onoffpack;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SkinConfigure extends Activity {

	private SharedPreferences settings;
	private LayoutInflater inflater;
	private LinearLayout content;
	private RadioGroup rgLayout;
	private CheckBox cbShowAll;
	/**
	 * Must keep the same length and order as labels: index i of each describes one row, and the
	 * service string is the prefix of that row's preference keys.
	 */
	private String[] services = new String[] { 
			"network2g3g", 
			"airplanemode", 
			"apn", 
			"autorotate", 
			"autosync", 
			"bluetooth", 
			"brightness", 
			"gps", 
			"lockscreen", 
			"screentimeout", 
			"silentmode", 
			"wifi" 
	};
			
	private int[] labels = new int[] { 
			R.string.network2g3g_text, 
			R.string.airplanemode_text, 
			R.string.apn_text, 
			R.string.autorotate_text, 
			R.string.autosync_text, 
			R.string.bluetooth_text, 
			R.string.brightness_text, 
			R.string.gps_text,
			R.string.lockscreen_text, 
			R.string.screentimeout_text, 
			R.string.silentmode_text, 
			R.string.wifi_text 
	};

	private ArrayList<WidgetItem> items = new ArrayList<WidgetItem>();

	/**
	 * Ties one row's service key to its controls so saving and the checkbox listener can reach
	 * them without looking views up.
	 */
	class WidgetItem {
		String service;
		CheckBox check;
		EditText edit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skin_configure);
		inflater = getLayoutInflater();

		content = (LinearLayout) findViewById(R.id.content);
		rgLayout = (RadioGroup) findViewById(R.id.rgLayout);
		cbShowAll = (CheckBox) findViewById(R.id.cbShowAll);
		cbShowAll.setOnCheckedChangeListener(checkedListener);

		settings = getSharedPreferences("settings", MODE_PRIVATE);
		loadSettings();

		findViewById(R.id.bSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
				sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
				finish();
			}
		});
	}

	private void loadSettings() {
		// 1 selects the icon layout and any other value the centered one; 1 is the default.
		int layout = settings.getInt("layout", 1);
		if (layout == 1)
			rgLayout.check(R.id.rbLayoutIcon);
		else
			rgLayout.check(R.id.rbLayoutCentered);

		final int size = services.length;
		for (int i = 0; i < size; i++) {
			WidgetItem widget = new WidgetItem();
			widget.service = services[i];

			// Inflated without a parent and appended to content at the end of the iteration.
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.skin_configure_item, null);

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(getString(labels[i]));

			widget.check = (CheckBox) view.findViewById(R.id.check);
			// Defaults are label shown and text equal to the localized service name.
			widget.check.setChecked(settings.getBoolean(widget.service + "_show_label", true));
			widget.check.setOnCheckedChangeListener(checkedListener);

			widget.edit = (EditText) view.findViewById(R.id.edit);
			widget.edit.setText(settings.getString(widget.service + "_label_text", getString(labels[i])));
			// The text field is editable only while its label is shown.
			widget.edit.setEnabled(widget.check.isChecked());

			items.add(widget);
			content.addView(view);
		}
	}

	private void saveSettings() {
		SharedPreferences.Editor editor = settings.edit();

		// If no radio button is checked, the stored layout is left unchanged.
		switch (rgLayout.getCheckedRadioButtonId()) {
		case R.id.rbLayoutIcon:
			editor.putInt("layout", 1);
			break;

		case R.id.rbLayoutCentered:
			editor.putInt("layout", 2);
			break;

		}

		for (WidgetItem widget : items) {
			editor.putBoolean(widget.service + "_show_label",
					widget.check.isChecked());

			editor.putString(widget.service + "_label_text",
					widget.edit.getText().toString());
		}

		editor.commit();
	}

	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			// Every row's checkbox shares this id, so the row is found by comparing instances.
			case R.id.check:
				for (WidgetItem widget : items) {
					if (buttonView.equals(widget.check)) {
						widget.edit.setEnabled(isChecked);
						break;
					}
				}
				break;

			case R.id.cbShowAll:
				for (WidgetItem widget : items) {
					// setChecked re-enters this listener through the row case for each row whose
					// state changes.
					widget.check.setChecked(isChecked);
					widget.edit.setEnabled(isChecked);
				}
				break;

			}
		}
	};
}
