/*
 * Previews the active skin: tapping the OK button builds the full widget bitmap for the Wi-Fi "on"
 * state, and also renders the Wi-Fi service icon, the "on" state icon and the "widget_bg"
 * background into four image views. The three icon methods follow the same steps: look up a named
 * drawable in the skin package through SkinUtils, then draw it at its intrinsic size onto a new
 * ARGB_8888 bitmap. The skin package comes from the "active_skin" preference, falling back to this
 * app's own package.
 */
package com.telnelin.widgets.onoffpack;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class Test extends Activity
{
	private ImageView ivTest, ivService, ivBack, ivState;
	private static final String TAG = "Test";
	private Context context;
	/**
	 * Private "settings" preferences. The skin key is read on every click, so a newly chosen skin
	 * shows without restarting the activity.
	 */
	SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_skin);
		context = getApplicationContext();
		settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		ivTest = (ImageView) findViewById(R.id.ivTest);
		ivService = (ImageView) findViewById(R.id.ivService);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivState = (ImageView) findViewById(R.id.ivState);

		findViewById(R.id.bOk).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String stateName = "on";
				String serviceName = SkinUtils.getIconNameByState(context, stateName, "wifi");
				String packagename = settings.getString("active_skin", context.getPackageName());
				
				// The greyscale flag is false here, as WiFi.buildUpdate passes it for the plain
				// "on" state, so the preview matches the enabled widget.
				Bitmap widget = SkinUtils.getFullBitmapByName(context, "widget_bg", stateName, serviceName, false);
				ivTest.setImageBitmap(widget);
				ivService.setImageBitmap(getServiceIcon(serviceName, packagename));
				ivState.setImageBitmap(getStateIcon(stateName, packagename));
				ivBack.setImageBitmap(getBGIcon("widget_bg", packagename));
			}
		});
	}
	
	public Bitmap getStateIcon(String stateName, String packagename)
	{
		log("getStateIcon");
		
		Drawable stateIcon = SkinUtils.getDrawableByName(context, stateName, packagename);
		// The lookup must return a drawable; if it returns null, this toString call throws a
		// NullPointerException.
		log("    " + stateIcon.toString());
		
		int width = stateIcon.getIntrinsicWidth();
		int height = stateIcon.getIntrinsicHeight();
		log("    width: " + width + ", height: " + height);

		// createBitmap needs a width and height above zero, and a drawable with no intrinsic size
		// reports -1, so such a skin resource makes this call throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must cover the whole bitmap before drawing; without them the drawable draws into
		// an empty rectangle and the bitmap stays transparent.
		stateIcon.setBounds(0, 0, width, height);
		stateIcon.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Same steps as getStateIcon, for the named background drawable.
	 */
	public Bitmap getBGIcon(String bgName, String packagename)
	{
		log("getBGIcon");
		
		Drawable bgIcon = SkinUtils.getDrawableByName(context, bgName, packagename);
		log("    " + bgIcon.toString());
		
		int width = bgIcon.getIntrinsicWidth();
		int height = bgIcon.getIntrinsicHeight();
		log("    width: " + width + ", height: " + height);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bgIcon.setBounds(0, 0, width, height);
		bgIcon.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Same steps as getStateIcon, for the icon name that SkinUtils resolved for the service.
	 */
	public Bitmap getServiceIcon(String serviceName, String packagename)
	{
		log("getServiceIcon");
		
		Drawable serviceIcon = SkinUtils.getDrawableByName(context, serviceName, packagename);
		log("    " + serviceIcon.toString());
		
		int width = serviceIcon.getIntrinsicWidth();
		int height = serviceIcon.getIntrinsicHeight();
		log("    width: " + width + ", height: " + height);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		serviceIcon.setBounds(0, 0, width, height);
		serviceIcon.draw(canvas);
		return bitmap;
	}
	
	private static void log(String message)
	{
		Log.i(TAG, message);
	}
}
