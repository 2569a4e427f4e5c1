/*
 * Fills the navigation drawer list. Each ItemDrawerListAdapter supplies a title and an icon
 * resource, which getView writes into an item_row layout, reusing the row view that the list hands
 * back when it has one.
 */
package com.lordeLio.tumblrdownloader.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.ItemDrawerListAdapter;

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<ItemDrawerListAdapter> {
    public DrawerListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public DrawerListAdapter(Context context, int resource, List<ItemDrawerListAdapter> items) {
        super(context, resource, items);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A new row is inflated only when no recycled view is passed in. Because the parent is
        // null, the root layout parameters declared in item_row are not applied.
        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_row, null);

        }

        ItemDrawerListAdapter p = getItem(position);

        // A null item leaves the row untouched, so a recycled view keeps the title and icon of
        // whatever it showed before.
        if (p != null) {

            TextView rowText = v.findViewById(R.id.rowText);
            ImageView rowIcon = v.findViewById(R.id.rowIcon);

            rowText.setText(p.mTitle);

            rowIcon.setImageResource(p.mIcon);
        }

        return v;

    }
}
