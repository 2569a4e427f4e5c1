/*
 * Fills a list of ItemMoreListAdapter rows with an icon, a title and a text, and sets each row's
 * button from item.isInstalled. Installed rows get the open label and call Util.openApp with the
 * package and activity name. Other rows get the free label and call Util.openPlayStoreApp with the
 * package.
 */
package com.lordeLio.tumblrdownloader.Adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.ItemMoreListAdapter;
import com.lordeLio.tumblrdownloader.Util.Util;

import java.util.List;

public class MoreListAdapter extends ArrayAdapter<ItemMoreListAdapter> {

    /**
     * Holds the same context passed to the superclass and is used for drawables, strings and the
     * isInstalled check.
     */
    Context mContext;


    public MoreListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
    }

    public MoreListAdapter(Context context, int resource, List<ItemMoreListAdapter> items) {
        super(context, resource, items);
        mContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A row is inflated only when no recycled view is given, and with a null parent the root
        // layout params of item_more_row are not applied.
        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_more_row, null);

        }

        final ItemMoreListAdapter item = getItem(position);

        if (item != null) {

            ImageView app_icon = v.findViewById(R.id.app_icon);
            TextView app_title = v.findViewById(R.id.app_title);
            TextView app_content = v.findViewById(R.id.app_content);
            final Button bt_app_install = v.findViewById(R.id.bt_app_install);

            app_icon.setImageResource(item.mIcon);

            app_title.setText(item.mTitle);

            app_content.setText(item.mContent);

            // The install state is checked on every getView, so the button follows install changes
            // whenever the row is redrawn.
            final Boolean installed = item.isInstalled(mContext);

            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable with the same drawable.
            int sdk = Build.VERSION.SDK_INT;

            if (installed) {
                //already installed
                if (sdk < Build.VERSION_CODES.JELLY_BEAN)
                    bt_app_install.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_background));
                else
                    bt_app_install.setBackground(mContext.getResources().getDrawable(R.drawable.btn_background));

                bt_app_install.setText(mContext.getString(R.string.open));

                // The listener is replaced on each bind, because a recycled row would otherwise
                // keep the previous item's listener; item is captured as final for the click.
                bt_app_install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openApp(mContext,item.mPackage,item.mActivityName);
                    }
                });



            } else {
                //Need install
                if (sdk < Build.VERSION_CODES.JELLY_BEAN)
                    bt_app_install.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_install));
                else
                    bt_app_install.setBackground(mContext.getResources().getDrawable(R.drawable.btn_install));

                bt_app_install.setText(mContext.getString(R.string.free));
                bt_app_install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openPlayStoreApp(mContext, item.mPackage);
                    }
                });
            }

        }

        return v;

    }
}
