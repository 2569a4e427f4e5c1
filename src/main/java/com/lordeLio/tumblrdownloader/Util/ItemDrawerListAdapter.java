/*
 * One drawer row: its label and the drawable resource id shown beside it.
 */
package com.lordeLio.tumblrdownloader.Util;

public class ItemDrawerListAdapter {

    public String mTitle;
    public int mIcon;

    public ItemDrawerListAdapter(String title, int icon) {
        mTitle = title;
        mIcon = icon;
    }
}
