/*
 * Lists the installed skin packages and lets the user pick one to apply to the widgets.
 * loadSkinList finds each app with an activity answering the skin action, reads its name, preview
 * and author strings through PackageManager, and fills the shared skins list. SkinAdapter shows
 * that list between a header and a "find more" footer. A tap on a row only moves the in-memory
 * isActive flag. The Apply button then stores that package under "active_skin" and broadcasts a
 * widget update, so the choice reaches the widgets only after Apply.
 */
package com.telnelin.widgets.onoffpack;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SkinManager extends Activity {

	/**
	 * Apply does nothing when no skin is flagged active. The other three buttons only start their
	 * activities and leave the selection unchanged.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bApply:
				Skin skin = getActiveSkin();
				if (skin != null) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("active_skin", skin.packageName);
					// commit() stores the value before the broadcast below goes out, so widgets
					// that read "active_skin" while they update see the new package.
					edit.commit();
					
					sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
				}
				break;
				
				case R.id.bAbout:
					startActivity(new Intent(SkinManager.this, About.class));
					break;
					
				case R.id.bTest:
					startActivity(new Intent(SkinManager.this, Test.class));
					break;
					
				case R.id.bConf:
					startActivity(new Intent(SkinManager.this, SkinConfigure.class));
					break;
			}
		}
		
	};
	
	private static final String TAG = "SkinManager";
	
	private SharedPreferences settings;
	private PackageManager pm;
	private ListView lvSkin;
	
	/**
	 * Filled once by loadSkinList and handed by reference to SkinAdapter. Sorting in the adapter
	 * therefore reorders this same list, and setActiveSkin changes flags the adapter will show
	 * after notifyDataSetChanged.
	 */
	private ArrayList<Skin> skins = new ArrayList<Skin>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skin_manager);

		// The file name and the "active_skin" key must match the ones SkinUtils reads.
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		pm = getPackageManager();

		initUI();
	}
	
	/**
	 * One row per discovered skin package. isActive is set by comparing packageName with the
	 * chosen package, and getActiveSkin reads that flag back.
	 */
	class Skin {
		String skinName;
		String packageName;
		String info;
		Drawable preview;
		boolean isActive;
	}
	
	/**
	 * Supplies the list rows and also serves as the ListView's item click listener, so a tap and
	 * its redraw stay in one place.
	 */
	private class SkinAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		
		protected final LayoutInflater mInflater;
	    protected List<Skin> mList;

	    private class ViewHolder {
	    	CheckedTextView tvSkinName;
	        TextView tvInfo;
	        ImageView ivPreview;
	    }

	    public SkinAdapter(Context context, List<Skin> skinList) {
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.mList = skinList;
	    }

	    @Override
	    public int getCount() {
	        // A null list is treated as empty rather than throwing.
	        return mList != null ? mList.size() : 0;
	    }

	    @Override
	    public Skin getItem(int position) {
	        return mList == null ? null : mList.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Orders the shared list by locale-aware name and redraws, so later row positions refer to
	     * the sorted order.
	     */
	    public void sort() {
	        if (mList != null) {
	            Collections.sort(mList, nameComparator);
	            notifyDataSetChanged();
	        }
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        ViewHolder holder;

	        // ---- Check if we need to instantiate or reuse the row ----
	        if (convertView == null) {

	            // Inflated with no parent, then given the selector background so the row shows a
	            // pressed state.
	            convertView = mInflater.inflate(R.layout.skin_manager_item, null);
	            convertView.findViewById(R.id.item).setBackgroundResource(R.drawable.list_item_bg_selector);

	            // ---- Create a new row holder ----
	            holder = new ViewHolder();
	            holder.tvSkinName = (CheckedTextView) convertView.findViewById(R.id.tvSkinName);
	            holder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
	            holder.ivPreview = (ImageView) convertView.findViewById(R.id.ivPreview);
	            // The holder is kept on the view so that a recycled row can skip the findViewById
	            // lookups.
	            convertView.setTag(holder);

	        } else {
	            // ---- Get row holder for an existing row ----
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // ---- Fill the row holder with the data from the list ----
	        Skin skin = mList.get(position);

	        holder.tvSkinName.setText(skin.skinName);
	        holder.tvInfo.setText(skin.info); // author info
	        holder.ivPreview.setImageDrawable(skin.preview);

	        // Every field is rebound on each call, so a recycled view never keeps the text or
	        // check mark of its previous row.
	        holder.tvSkinName.setChecked(skin.isActive);
	        
	        return convertView;
	    }

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The header occupies list position 0, so the first skin row arrives as position 1 and
			// maps to index 0 in the sorted list. The footer is added as unselectable and never
			// arrives here.
			log("onItemClick pos: " + position);
			// position is shifted by the list header
			Skin skin = getItem(position - 1);
			// Changes only the flags in memory; nothing is saved until Apply is pressed.
			setActiveSkin(skin.packageName);
			notifyDataSetChanged();
		}
		

	}
	
	/**
	 * loadSkinList runs first because the adapter built below wraps the skins list it fills.
	 */
	private void initUI() {
		loadSkinList();
		
	    lvSkin = (ListView) findViewById(R.id.lvSkin);
	    
	    //header
	    Resources r = getResources();
	    int paddingSmall = r.getDimensionPixelSize(R.dimen.padding_5);
	    int paddingLarge = r.getDimensionPixelSize(R.dimen.padding_10);
	    TextView tvHeader = new TextView(this);
	    tvHeader.setText(R.string.skin_manager);
	    tvHeader.setBackgroundResource(R.drawable.list_header_bg);
	    tvHeader.setTextColor(getResources().getColor(R.color.skin_items_text));
	    tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	    tvHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    tvHeader.setPadding(0, paddingSmall, 0, paddingSmall);
	    tvHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    LinearLayout ll = new LinearLayout(this);
	    ll.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    ll.setPadding(paddingLarge, paddingLarge, paddingLarge, paddingLarge);
	    ll.addView(tvHeader);    
	    
	    // The header and footer are added before setAdapter, which older platform versions
	    // require. Passing false here makes the header unselectable.
	    lvSkin.addHeaderView(ll, null, false);
	    
	    //footer
	    TextView tvFooter = new TextView(this);
	    tvFooter.setText(R.string.skin_find_more);
	    tvFooter.setBackgroundResource(R.drawable.list_item_bg_selector);
	    tvFooter.setTextColor(getResources().getColor(R.color.skin_items_text));
	    tvFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	    tvFooter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    tvFooter.setPadding(0, paddingLarge, 0, paddingLarge);
	    tvFooter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    tvFooter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        // The market: scheme needs an installed store app. When none handles it,
		        // startActivity throws and a toast is shown instead.
		        intent.setData(Uri.parse("market://search?q=OnOff Skin"));
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException ex) {
		        	Toast.makeText(SkinManager.this, R.string.toast_nomarket, Toast.LENGTH_LONG).show();
		        }
			}
		});
	    LinearLayout ll2 = new LinearLayout(this);
	    ll2.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    ll2.setPadding(paddingLarge, 0, paddingLarge, paddingLarge);
	    ll2.addView(tvFooter);    
	    
	    // Taps on the footer text are handled by tvFooter's own listener. Passing false makes the
	    // footer unselectable, so taps on its padding never reach onItemClick.
	    lvSkin.addFooterView(ll2, null, false);
	    
	    // Lets focusable children such as the footer text take focus inside the list.
	    lvSkin.setItemsCanFocus(true);
	    
	    SkinAdapter adapter = new SkinAdapter(getApplicationContext(), skins);
		// Sorting before setAdapter means the first layout already shows the rows by name.
		adapter.sort();
		lvSkin.setAdapter(adapter);
		lvSkin.setOnItemClickListener(adapter);
	    
	    //buttons
	    findViewById(R.id.bApply).setOnClickListener(listener);
	    findViewById(R.id.bAbout).setOnClickListener(listener);
	    findViewById(R.id.bTest).setOnClickListener(listener);
	    findViewById(R.id.bConf).setOnClickListener(listener);

	}
	
	/**
	 * Collator compares by the default locale's rules, so accented and mixed-case names sort
	 * naturally. skinName is "" rather than null when the resource is missing, so compare always
	 * has two strings.
	 */
	private final Comparator<Skin> nameComparator = new Comparator<Skin>() {
		private final Collator collator = Collator.getInstance();

		public final int compare(Skin a, Skin b) {

			return collator.compare(a.skinName, b.skinName);
		}
	};
	
	private void loadSkinList() {
		
		// With nothing stored, the app's own package counts as the active skin.
		String activeSkin = settings.getString("active_skin", getPackageName());

		Resources res = null;
		Intent intent = new Intent("com.telnelin.skins.onoffwidgetspack");

		// Returns one entry per matching activity, so a package exposing two such activities would
		// be listed twice.
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		int size = resolveInfos.size();
		log("Size: " + size);

		boolean isActiveFounded = false;
		for (int i = 0; i < size; i++) {
			try {
				ApplicationInfo appInfo = resolveInfos.get(i).activityInfo.applicationInfo;
				// Throws NameNotFoundException if the package disappears between the query and
				// this call. That entry is then skipped and the loop continues.
				res = pm.getResourcesForApplication(appInfo);
				
				Skin skin = new Skin();
				skin.skinName = getStringFromResource(res, appInfo.packageName, "skin_name");
				skin.preview = getDrawableFromResource(res, appInfo.packageName, "preview");
				skin.packageName = appInfo.packageName;
				skin.isActive = activeSkin.equals(appInfo.packageName);
				
				if (skin.isActive) isActiveFounded = true;
				
				String email = getStringFromResource(res, appInfo.packageName, "author_email");
				String homePage = getStringFromResource(res, appInfo.packageName, "author_homepage");
				// Empty parts drop their separator. For example, name "N", email "" and homepage
				// "H" give "N\nH", while all three present give "N, E\nH".
				skin.info = getStringFromResource(res, appInfo.packageName, "author_name")
						+ (email.equals("") ? "" : ", " + email)
						+ (homePage.equals("") ? "" : "\n" + homePage);
				
				skins.add(skin);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// This covers a stored skin that is no longer installed. Both the flags and the saved
		// preference fall back to the app's own package; a row is ticked only if that package also
		// answers the skin action.
		if (!isActiveFounded) {
			//make the default skin active
			setActiveSkin(getPackageName());
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("active_skin", getPackageName());
			edit.commit();
		}

	}
	
	/**
	 * Yields "" for any lookup failure. A missing name gives id 0, and getString(0) throws, which
	 * the catch absorbs.
	 */
	private String getStringFromResource(Resources res, String packageName, String resourceName) {
		int resId;
		String result = "";
		try {
			resId = res.getIdentifier(resourceName, "string", packageName);
			result = res.getString(resId);
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Same pattern as the string lookup, but returns null, which leaves the row's preview image
	 * empty.
	 */
	private Drawable getDrawableFromResource(Resources res, String packageName, String resourceName) {
		int resId;
		Drawable preview = null;
		try {
			resId = res.getIdentifier(resourceName, "drawable", packageName);
			preview = res.getDrawable(resId);
		} catch (Exception e) {
		}
		
		return preview;
	}
	
	/**
	 * Sets the flag on each entry with a matching package and clears all the others.
	 */
	private void setActiveSkin(String packagename) {
		for (Skin skin : skins) {
			skin.isActive = skin.packageName.equals(packagename);
		}
	}
	
	/**
	 * Returns the first flagged entry in list order, or null when none is flagged.
	 */
	private Skin getActiveSkin() {
		for (Skin skin : skins) {
			if (skin.isActive) return skin;
		}
		return null;
	}

	private static void log(String msg) {
	}
}
