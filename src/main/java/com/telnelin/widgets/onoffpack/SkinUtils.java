/*
 * Static helpers that draw and configure the widgets from the skin package stored under
 * "active_skin" in the "settings" preferences. getFullBitmapByName stacks background, state,
 * service icon and optional text onto one bitmap sized by the background. It falls back to this
 * app's own package for the whole set when the skin lacks any named drawable, and for each
 * attribute it does not define. Other helpers pick icon names, the widget layout and the label
 * setup from the same preferences. One cached reflective Method backs the installer check, and
 * getPendingIntentFor maps service names to system settings screens.
 */
package com.telnelin.widgets.onoffpack;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SkinUtils {
	/**
	 * Looked up lazily by init. It stays null when the platform's PackageManager has no such
	 * method.
	 */
	private static Method getInstallerPackageName;
	
	/**
	 * Layers are drawn in a fixed order onto one canvas: background, then state, then icon, then
	 * text. Each later layer covers the earlier ones and is stretched to the background's bounds.
	 * A null state, service or text name skips that layer.
	 */
	public static Bitmap getFullBitmapByName(Context context, String bgName, String stateName, String serviceName, String text, boolean greyscale) {

		int width, height;
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String packagename = settings.getString("active_skin", context.getPackageName());
		
		//check if all resource exist in skin if not we back to def. icon pack
		if (!checkResourceExist(context, packagename, bgName, stateName, serviceName)) {
			packagename = context.getPackageName();
		}

		Drawable bgIcon = getDrawableByName(context, bgName, packagename);
		// The bitmap takes the background's intrinsic size. A 72x72 background gives a 72x72
		// bitmap, and createBitmap needs both values to be positive.
		width = bgIcon.getIntrinsicWidth();
		height = bgIcon.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		// background
		Canvas canvas = new Canvas(bitmap);
		bgIcon.setBounds(0, 0, width, height);
		bgIcon.draw(canvas);

		// state
		if (stateName != null) {
			Drawable stateIcon = getDrawableByName(context, stateName, packagename);
			stateIcon.setBounds(0, 0, width, height);
			stateIcon.draw(canvas);
		}

		// icon
		if (serviceName != null) {
			Drawable icon = getDrawableByName(context, serviceName, packagename);
			icon.setBounds(0, 0, width, height);

			// check grayscale
			if (greyscale) {
				// An external skin can switch the greyscale request off. It stays on only if the
				// skin declares a "grayscale" string equal to "true". For this app's own package
				// the caller's request is kept as given.
				if (!packagename.equals(context.getPackageName())) {
					try {
						PackageManager pm = context.getPackageManager();
						Resources res = pm.getResourcesForApplication(packagename);
						int resGreyscale = res.getIdentifier("grayscale", "string", packagename);
						if (resGreyscale != 0) {
							String sGreyscale = res.getString(resGreyscale);
							if (sGreyscale != null) {
								greyscale = sGreyscale.equals("true");
							}
						} else {
							greyscale = false;
						}
					} catch (PackageManager.NameNotFoundException e) {
						greyscale = false;
					}
				}

				if (greyscale) {
					ColorMatrix colorMatrix = new ColorMatrix();
					// Saturation 0 maps every colour to its grey level, leaving the icon's alpha
					// unchanged.
					colorMatrix.setSaturation(0);
					ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
					icon.setColorFilter(colorFilter);
				}
			} else {
				// Clears any filter left on the drawable from an earlier greyscale draw, so colour
				// icons come out in colour.
				icon.setColorFilter(null);
			}

			icon.draw(canvas);
		}
		
		//text
		if (text != null) {
			//get resources
			Resources res;
			try {
				PackageManager pm = context.getPackageManager();
				res = pm.getResourcesForApplication(packagename);
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				// If the package is gone, the app's own resources are used. The lookups below
				// still name the skin package, so they return 0 and each attribute takes its
				// default.
				res = context.getResources();
			}
			//getColor
			int colorRes = res.getIdentifier("widget_text_color", "color", packagename);
			int color;
			if (colorRes == 0) {
				color = context.getResources().getColor(R.color.widget_text_color);
			} else {
				color = res.getColor(colorRes);
			}
			//getX
			int resTextX = res.getIdentifier("widget_text_x", "dimen", packagename);
			float textX;
			if (resTextX == 0) {
				// Integer division happens before the float conversion, so a width of 73 gives x =
				// 36. With centre alignment this places the text's midpoint there.
				textX = width / 2;
			} else {
				textX = res.getDimension(resTextX);
			}
			//getY
			int resTextY = res.getIdentifier("widget_text_y", "dimen", packagename);
			float textY;
			if (resTextY == 0) {
				// textY is the text baseline. For a height of 72 the default is 72 - 9 = 63, one
				// eighth above the bottom.
				textY = height - height / 8;
			} else {
				textY = res.getDimension(resTextY);
			}
			//getSize
			int resTextSize = res.getIdentifier("widget_text_size", "dimen", packagename);
			int textSize;
			if (resTextSize == 0) {
				textSize = context.getResources().getDimensionPixelSize(R.dimen.on_widget_font_size);
			} else {
				// getDimensionPixelSize converts the skin's dimension to whole pixels for the
				// current screen density.
				textSize = res.getDimensionPixelSize(resTextSize);
			}
			//getTextStyle
			int resTextStyle = res.getIdentifier("widget_text_style", "string", packagename);
			Typeface typeface;
			if (resTextStyle == 0) {
				typeface = Typeface.DEFAULT_BOLD;
			} else {
				// The recognised values are "bold", "italic" and "bold_italic", and any other
				// value gives normal. An absent resource gives bold instead, so the default
				// differs from an unknown value.
				String style = res.getString(resTextStyle);
				if (style.equals("bold")) {
					typeface = Typeface.defaultFromStyle(Typeface.BOLD);
				} else if (style.equals("italic")) {
					typeface = Typeface.defaultFromStyle(Typeface.ITALIC);
				} else if (style.equals("bold_italic")) {
					typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
				} else {
					typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				}
			}
			
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(textSize);
			paint.setTypeface(typeface);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setAntiAlias(true);

			canvas.drawText(text, textX, textY, paint);
			
		}
		return bitmap;
	}
	
	/**
	 * Same composition without the text layer.
	 */
	public static Bitmap getFullBitmapByName(Context context, String bgName, String stateName, String iconName, boolean greyscale) {
		return getFullBitmapByName(context, bgName, stateName, iconName, null, greyscale);
	}
	
	/**
	 * Tries three sources in turn: the named drawable in the given package, then the same name in
	 * this app, then this app's "icon" drawable. A package that cannot be found leaves iconRes at
	 * 0 and goes straight to the second step.
	 */
	static Drawable getDrawableByName(Context context, String iconName, String packagename) {
		Resources res = null;
		int iconRes = 0;
		try {
			PackageManager pm = context.getPackageManager();
			res = pm.getResourcesForApplication(packagename);		
			iconRes = res.getIdentifier(iconName, "drawable", packagename);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			//do nothing here
		}
    	
    	if (iconRes == 0) {
    		res = context.getResources();
    		iconRes = res.getIdentifier(iconName, "drawable", context.getPackageName());
    		//check icon
    		if (iconRes == 0) {
    			iconRes = res.getIdentifier("icon", "drawable", context.getPackageName());
    		}
    	}
    	
        return res.getDrawable(iconRes);
	}
	
	/**
	 * Returns true only when each non-null name exists as a drawable in the package; null names
	 * are not checked. Checks stop at the first miss, and an unknown package returns false.
	 */
	public static boolean checkResourceExist(Context context, String packagename, String bgName, String stateName, String serviceName) {
		boolean exist = true;
		Resources res = null;
		try {
			PackageManager pm = context.getPackageManager();
			res = pm.getResourcesForApplication(packagename);
			if (serviceName != null) {
				int iconRes = res.getIdentifier(serviceName, "drawable", packagename);
				if (iconRes == 0) exist = false;
			}
			
			if (bgName != null && exist) {
				int iconRes = res.getIdentifier(bgName, "drawable", packagename);
				if (iconRes == 0) exist = false;
			}
			
			if (stateName != null && exist) {
				int iconRes = res.getIdentifier(stateName, "drawable", packagename);
				if (iconRes == 0) exist = false;
			}
			
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			exist = false;
		}
		
		return exist;
	}
	
	public static String getIconNameByState(Context context, String state, String service){
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String packagename = settings.getString("active_skin", context.getPackageName());
		Resources res = null;
		String result;
		try {
			PackageManager pm = context.getPackageManager();
			res = pm.getResourcesForApplication(packagename);
			
			// For example, service "wifi" with state "on" looks for "wifi_on_icon" and falls back
			// to "wifi_icon". The fallback name is returned without checking that it exists.
			String stateIconName = service + "_" + state + "_icon";
			
			int iconStateId = res.getIdentifier(stateIconName, "drawable", packagename);
			result = ( iconStateId == 0 ) ? (service + "_icon") : stateIconName;
				
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			result = service + "_icon";
		}
		
		return result;
	}
	
	public static int getCurrentLayout(Context context) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		int layout = settings.getInt("layout", 1);
		// Only a stored 2 selects the centered layout. The default 1, and any other value, gives
		// the plain one.
		if (layout == 2) {
			return R.layout.widget_centered;
		} else {
			return R.layout.widget;
		}
	}
	
	/**
	 * Per-service preferences are keyed by the service name as a prefix, such as "wifi_show_label"
	 * and "wifi_label_text". Labels are shown by default, and by default a tap on them opens
	 * settings.
	 */
	public static void updateSettingsButton(Context context, RemoteViews updateViews, String serviceName, int resLayout, int resAlterText) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		//show label ?
		boolean showLabel = settings.getBoolean(serviceName + "_show_label", true);
		if (showLabel) {
			//label has open settings ?
			boolean labelAsSettings = settings.getBoolean(serviceName + "_label_as_settings", true);
			if (labelAsSettings) {
				//set settings button			
		    	int targetId = (resLayout == R.layout.widget) ? R.id.tvText : R.id.Settings;
		    	PendingIntent pendingIntent = getPendingIntentFor(context, serviceName);
		    	if (pendingIntent != null) {
		    		updateViews.setOnClickPendingIntent(targetId, pendingIntent);
		    	}
			}
			
			//set label caption and visibility
			String labelText = settings.getString(serviceName + "_label_text", ""); //"" - mean default value
			if (!labelText.equals("")) {
				updateViews.setTextViewText(R.id.tvText, labelText);
			} else {
				updateViews.setTextViewText(R.id.tvText, context.getText(resAlterText));
			}
	    	updateViews.setViewVisibility(R.id.tvText, View.VISIBLE);
	    	Resources resources = context.getResources();
	    	updateViews.setInt(R.id.tvText, "setHeight", (resLayout == R.layout.widget) ? resources.getDimensionPixelSize(R.dimen.label_height_big) : resources.getDimensionPixelSize(R.dimen.label_height_small));
		} else {
			// The label is hidden and its height is set to 0, so the invisible view takes no
			// vertical space.
			updateViews.setViewVisibility(R.id.tvText, View.INVISIBLE);
			updateViews.setInt(R.id.tvText, "setHeight", 0);
		}
	}
	
	private static int getSDKVersion() {
		// Build.VERSION.SDK is the API level as a string, so it is parsed to compare with the
		// version codes.
		return Integer.valueOf(android.os.Build.VERSION.SDK); //level
	}
	
	private static void init () {
    	try {
    		// The reflective lookup runs at most once per process. After a NoSuchMethodException
    		// the field stays null and later calls try again.
    		if (getInstallerPackageName == null) {
    			Class pm = PackageManager.class;
    	    	getInstallerPackageName = pm.getMethod("getInstallerPackageName", String.class);
    		}	    	
    	} catch (NoSuchMethodException e) {
    		//noop
    	}
    }
	
	/**
	 * Checks whether the installer package is com.google.android.feedback.
	 */
	public static boolean checkSkinAvailability(Context context) {
    	//below SDK 5 all skins are visible
    	if (getSDKVersion() < Build.VERSION_CODES.ECLAIR) {
    		return true; 	
    	}
    	
    	init();
    	
    	// With no such method on this platform, the skins count as available.
    	if (getInstallerPackageName == null) {
        	return true;
        }
         
	    try {
	    	String installer = (String) getInstallerPackageName.invoke(context.getPackageManager(), context.getPackageName());
	    	// When no installer is recorded, the method returns null and the result is false.
	    	return (installer == null) ? false : installer.equals("com.google.android.feedback");
	    } catch (IllegalAccessException ie) {
	        System.err.println("unexpected " + ie);  
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    }
	    
	    // Any failure of the reflective call also counts as available.
	    return true;
	}
	
	/**
	 * Each known service maps to a settings screen. On older API levels, where the public action
	 * is missing, an explicit system component is named instead. CUPCAKE is level 3 and DONUT is
	 * level 4. An unknown service name leaves an empty intent.
	 */
	private static PendingIntent getPendingIntentFor(Context context, String serviceName) {
		Intent settingsIntent = new Intent();
	    if(serviceName.equals("network2g3g")) {
	    	settingsIntent.setAction(Intent.ACTION_MAIN);
	        settingsIntent.setClassName("com.android.phone", "com.android.phone.Settings");
	    } else if(serviceName.equals("airplanemode")) {
	    	settingsIntent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
	    } else if(serviceName.equals("autorotate")) {
	        if (getSDKVersion() > Build.VERSION_CODES.CUPCAKE) {
	        	settingsIntent.setAction(Settings.ACTION_DISPLAY_SETTINGS);
	        } else {
	        	settingsIntent.setClassName("com.android.settings", "com.android.settings.SoundAndDisplaySettings");
	        }
	    } else if(serviceName.equals("apn")) {
	    	settingsIntent.setAction("android.settings.APN_SETTINGS");
	    } else if(serviceName.equals("autosync")) {
	        if (getSDKVersion() > Build.VERSION_CODES.DONUT) {
	        	settingsIntent.setAction("android.settings.SYNC_SETTINGS");
	        } else {
	        	settingsIntent.setClassName("com.android.providers.subscribedfeeds", "com.android.settings.SyncSettings");
	        }
	    } else if(serviceName.equals("bluetooth")) {
	        if (getSDKVersion() > Build.VERSION_CODES.CUPCAKE) {
	        	settingsIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
	        } else {
	        	settingsIntent.setClassName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
	        }
	    } else if(serviceName.equals("brightness")) {
	        if (getSDKVersion() > Build.VERSION_CODES.CUPCAKE) {
	        	settingsIntent.setAction(Settings.ACTION_DISPLAY_SETTINGS);
	        } else {
	        	settingsIntent.setClassName("com.android.settings", "com.android.settings.SoundAndDisplaySettings");
	        }
	    } else if(serviceName.equals("gps")) {
	    	settingsIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    } else if(serviceName.equals("lockscreen")) {
	    	settingsIntent.setAction("android.settings.SECURITY_SETTINGS");
	    } else if(serviceName.equals("screentimeout")) {
	        if (getSDKVersion() > Build.VERSION_CODES.CUPCAKE) {
	        	settingsIntent.setAction(Settings.ACTION_DISPLAY_SETTINGS);
	        } else {
	        	settingsIntent.setClassName("com.android.settings", "com.android.settings.SoundAndDisplaySettings");
	        }
	    } else if(serviceName.equals("silentmode")) {
	        if (getSDKVersion() > Build.VERSION_CODES.CUPCAKE) {
	        	settingsIntent.setAction(Settings.ACTION_SOUND_SETTINGS);
	        } else {
	        	settingsIntent.setClassName("com.android.settings", "com.android.settings.SoundAndDisplaySettings");
	        }
	    } else if(serviceName.equals("wifi")) {
	    	settingsIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
	    }
	    
	   // Request code and flags are both 0, so services that build an equal intent (same action or
	   // component) share one PendingIntent. Services with different targets get separate ones.
	   return PendingIntent.getActivity(context, 0, settingsIntent, 0);
	}

}
