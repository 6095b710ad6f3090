/*
 * Lets the user pick the system screen-off timeout from a fixed set of buttons, with a second face
 * for options reached through a 3D flip. onCreate maps each timeout in milliseconds to its button,
 * reads the current system value and highlights the matching one. All clicks go through one shared
 * listener: timeout buttons call setTimeout, which records the choice and then either finishes or
 * re-highlights. The system setting is written only in onPause, and only if a choice was made
 * there; the close-on-select preference is saved on every pause.
 */
package com.telnelin.widgets.onoffpack;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnelin.widgets.onoffpack.flip.DisplayNextView;
import com.telnelin.widgets.onoffpack.flip.Rotate3dAnimation;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenTimeoutSelect extends Activity {

	private static final String TAG = "ScreenTimeoutSelect";

	/**
	 * OFF is both the map key for the off button and the value stored in SCREEN_OFF_TIMEOUT when
	 * that button is chosen.
	 */
	private static final int OFF = -1;
	private static final int SECONDS = 1000;
	private static final int MINUTES = 60 * SECONDS;
	private static final int S15 = 15 * SECONDS;
	private static final int S30 = 30 * SECONDS;
	private static final int M1 = 1 * MINUTES;
	private static final int M2 = 2 * MINUTES;
	private static final int M10 = 10 * MINUTES;
	private static final int M30 = 30 * MINUTES;

	public static final String PREF_CLOSE_ON_SELECT = "screentimeout_close_on_select";

	private int timeout;
	private boolean changed = false;
	private boolean isFirstView = true;
	private boolean isCloseOnSelect;
	private ViewGroup mContainer;
	private CheckBox cbCloseOnSelect;

	/**
	 * Keyed by timeout in milliseconds so a value read from the system selects its button
	 * directly; a value with no key highlights nothing.
	 */
	private HashMap<Integer, View> buttons = new HashMap<Integer, View>();
	private SharedPreferences settings;
	private ContentResolver resolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_timeout);
		resolver = getContentResolver();
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		isCloseOnSelect = settings.getBoolean(PREF_CLOSE_ON_SELECT, false);

		buttons.put(S15, findViewById(R.id.tvS15));
		buttons.get(S15).setOnClickListener(listener);

		buttons.put(S30, findViewById(R.id.tvS30));
		buttons.get(S30).setOnClickListener(listener);

		buttons.put(M1, findViewById(R.id.tvM1));
		buttons.get(M1).setOnClickListener(listener);

		buttons.put(M2, findViewById(R.id.tvM2));
		buttons.get(M2).setOnClickListener(listener);

		buttons.put(M10, findViewById(R.id.tvM10));
		buttons.get(M10).setOnClickListener(listener);

		buttons.put(M30, findViewById(R.id.tvM30));
		buttons.get(M30).setOnClickListener(listener);

		buttons.put(OFF, findViewById(R.id.tvOff));
		buttons.get(OFF).setOnClickListener(listener);

		findViewById(android.R.id.content).setOnClickListener(listener);
		findViewById(R.id.ibSettings).setOnClickListener(listener);

		mContainer = (ViewGroup) findViewById(R.id.container);
		// The second child of the container starts hidden, so only the first is visible until a
		// rotation runs.
		mContainer.getChildAt(1).setVisibility(View.INVISIBLE);
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		cbCloseOnSelect = (CheckBox) findViewById(R.id.cbCloseOnSelect);
		cbCloseOnSelect.setChecked(isCloseOnSelect);
		cbCloseOnSelect.setOnCheckedChangeListener(checkedListener);

		// Falls back to 30 seconds when the system has no stored value.
		timeout = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, S30);
		updateButtonsSelection(timeout);
		findViewById(R.id.content).setOnClickListener(listener);
	}

	/**
	 * Spins the container about its centre from start to end degrees over 500 ms, keeping the end
	 * state; position is handed to DisplayNextView, which listens to the animation.
	 */
	private void applyRotation(int position, float start, float end) {
		float centerX = mContainer.getWidth() / 2.0f;
		float centerY = mContainer.getHeight() / 2.0f;
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position, mContainer));
		mContainer.startAnimation(rotation);
	}

	/**
	 * Clears every button first, so at most one stays selected; for example 45000 ms matches no
	 * key and leaves all buttons unselected.
	 */
	private void updateButtonsSelection(int selection) {
		Iterator<Integer> iterator = buttons.keySet().iterator();
		while (iterator.hasNext())
			buttons.get(iterator.next()).setSelected(false);

		final View v = buttons.get(selection);
		if (v != null) {
			v.setSelected(true);
		}
	}

	/**
	 * Worked example: 90000 ms gives 90 seconds, so minutes 1 and seconds 30, returning "1 min 30
	 * sec"; 600000 gives "10 min". Any value under 1000 other than OFF returns an empty string.
	 */
	public static String getTimeoutText(Context context, int milliseconds) {
		if (milliseconds == OFF)
			return context.getString(R.string.off);
		else {
			StringBuilder sb = new StringBuilder();
			int seconds = (milliseconds / SECONDS) % 60;
			int minutes = ((milliseconds / SECONDS) / 60);

			if (minutes > 0)
				sb.append(minutes).append(" min");

			if (seconds > 0) {
				if (minutes > 0)
					sb.append(" ");

				sb.append(seconds).append(" sec");
			}

			return sb.toString();
		}
	}

	/**
	 * Only the field changes here; finish() leads to onPause, which writes the value, so
	 * close-on-select still applies the choice.
	 */
	private void setTimeout(int timeout) {
		this.timeout = timeout;
		this.changed = true;
		if (isCloseOnSelect)
			finish();
		else
			updateButtonsSelection(timeout);
	}

	private static void log(String message) {
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibSettings:
				// Rotates -90 degrees from the first face and +90 back; the flag is flipped at the
				// click rather than when the animation ends.
				if (isFirstView)
					applyRotation(1, 0f, -90f);
				else
					applyRotation(-1, 0f, 90f);

				isFirstView = !isFirstView;
				break;

			// A tap on the activity's root content view closes the screen.
			case android.R.id.content:
				finish();
				break;

			case R.id.tvS15:
				setTimeout(S15);
				break;

			case R.id.tvS30:
				setTimeout(S30);
				break;

			case R.id.tvM1:
				setTimeout(M1);
				break;

			case R.id.tvM2:
				setTimeout(M2);
				break;

			case R.id.tvM10:
				setTimeout(M10);
				break;

			case R.id.tvM30:
				setTimeout(M30);
				break;

			case R.id.tvOff:
				setTimeout(OFF);
				break;

			default:
				break;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only updates the field; it is persisted in onPause.
			isCloseOnSelect = isChecked;
		}
	};

	@Override
	protected void onPause() {
		// Without a choice the system setting is left untouched; the UPDATE broadcast and the
		// settings-URI notification let listeners refresh.
		if (changed) {
			Intent intent = new Intent("com.telnelin.widgets.onoffpack.screentimeout.UPDATE");
			sendBroadcast(intent);
			Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);

			Uri url = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
			resolver.notifyChange(url, null);
		}

		// Saved whether or not a timeout was chosen.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_CLOSE_ON_SELECT, isCloseOnSelect);
		editor.commit();
		super.onPause();
	}
}
