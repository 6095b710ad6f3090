/*
 * Makes the test package manager see a second app, NAVY, that answers the skin intent, and backs
 * it with Resources loaded from the skin package the build produced. SkinUtils can then fetch that
 * package's drawables and strings as it would for any installed skin. install must run before any
 * code looks for skins, and activate then selects one through the "settings" preferences.
 */
package com.telnelin.widgets.onoffpack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

import org.robolectric.shadows.ShadowPackageManager;

/** Installs the stand-in skin from stubs/skin, compiled by the build, as another app on the phone. */
final class Skins {
    static final String NAVY = "com.example.onoffskin.navy";
    // The stand-in's placeholder colours: background, "on" overlay and its Wi-Fi "on" icon.
    static final int NAVY_BG = 0xFF1A237E, NAVY_ON = 0xFF00E676, NAVY_WIFI_ON = 0xFFFFEA00;
    /**
     * The app's own background and Wi-Fi icon colours, used by checks where drawing falls back to
     * the app's pieces.
     */
    static final int APP_BG = 0xFF303030, APP_WIFI = 0xFF2196F3;

    static void install() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = NAVY;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = NAVY;
        pkg.applicationInfo = app;
        ShadowPackageManager pm = shadowOf(HomeScreen.app().getPackageManager());
        // Installs the package itself, so lookups of the skin by package name find it.
        pm.installPackage(pkg);
        ResolveInfo skin = new ResolveInfo();
        skin.activityInfo = new ActivityInfo();
        skin.activityInfo.packageName = NAVY;
        skin.activityInfo.name = NAVY + ".Skin";
        skin.activityInfo.applicationInfo = app;
        // Only activities that answer this action are listed as skins, so the skin manager shows
        // NAVY next to the app's own entry.
        pm.addResolveInfoForIntent(new Intent("com.telnelin.skins.onoffwidgetspack"), skin);

        AssetManager assets = new AssetManager();
        // The path is relative to the working directory, so tests must run from the module root,
        // where target/skin.ap_ is written.
        assets.addAssetPath(new File("target/skin.ap_").getAbsolutePath());
        Resources own = HomeScreen.app().getResources();
        // ShadowPackageManager.resources is a static map from package name to Resources, so
        // resource requests for NAVY are answered from the loaded skin package.
        ShadowPackageManager.resources.put(NAVY, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    static void activate(String packageName) {
        // commit() writes synchronously, so a widget placed straight afterwards already draws with
        // the chosen skin.
        HomeScreen.app().getSharedPreferences("settings", 0).edit().putString("active_skin", packageName).commit();
    }
}
