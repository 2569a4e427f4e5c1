/*
 * One row of the more-apps dialog, built from the resource arrays. It holds the package and
 * activity used to launch the app, and can check whether that package is installed.
 */
package com.lordeLio.tumblrdownloader.Util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ItemMoreListAdapter {

    public int mIcon;
    public String mTitle;
    public String mContent;
    public String mPackage;
    public String mActivityName;

    public ItemMoreListAdapter(int icon, String title, String content, String packageName, String activityName) {
        mIcon = icon;
        mTitle = title;
        mContent = content;
        mPackage = packageName;
        mActivityName = activityName;
    }

    public boolean isInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't on the device,
            // which gives the false case.
            context.getPackageManager().getPackageInfo(mPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
