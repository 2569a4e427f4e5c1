/*
 * Main screen: a list of stored posts, a link field whose Load button starts a DownloadStory, and
 * a side drawer. The list lives in mStories, which is reloaded from Util.getStories on every
 * onResume. It is written back with Util.saveStories after each add or removal, so the file and
 * the cards stay in step. setOnLoading, AddStoryInBeginning, RemoveStory, setImageSaved and
 * ShowMessageSaved are public, for callers outside the activity. setImageSaved passes straight on
 * to Util.onImageSaved.
 */
package com.lordeLio.tumblrdownloader.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lordeLio.tumblrdownloader.Adapter.DrawerListAdapter;
import com.lordeLio.tumblrdownloader.Adapter.InstagramAdapter;
import com.lordeLio.tumblrdownloader.Adapter.MoreListAdapter;
import com.lordeLio.tumblrdownloader.Async.DownloadStory;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Service.ClipboardMonitor;
import com.lordeLio.tumblrdownloader.Util.ItemDrawerListAdapter;
import com.lordeLio.tumblrdownloader.Util.ItemMoreListAdapter;
import com.lordeLio.tumblrdownloader.Util.StoryInfo;
import com.lordeLio.tumblrdownloader.Util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored posts as cards, a field to load a post from its link, and the drawer.
 */
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Newest post first. This is the list mAdapter is created with in onCreate.
     */
    ArrayList<StoryInfo> mStories = new ArrayList<>();
    InstagramAdapter mAdapter;
    EditText mLink;
    Button mLoad;
    ProgressBar mProgress;
    DrawerLayout mDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mLink = findViewById(R.id.link);
        mLoad = findViewById(R.id.load);
        mProgress = findViewById(R.id.progress);
        mDrawer = findViewById(R.id.drawer);
        mLoad.setOnClickListener(this);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new InstagramAdapter(this, mStories);
        list.setAdapter(mAdapter);

        // Drawer rows in order: position 0 is the posts entry and position 1 the more-apps entry,
        // which onItemClick checks by index.
        List<ItemDrawerListAdapter> items = new ArrayList<>();
        items.add(new ItemDrawerListAdapter(getString(R.string.posts), R.drawable.ic_posts));
        items.add(new ItemDrawerListAdapter(getString(R.string.more_apps), R.drawable.ic_more));
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new DrawerListAdapter(this, R.layout.item_row, items));
        drawerList.setOnItemClickListener(this);
        // With home enabled, a tap on the icon reaches onOptionsItemSelected as android.R.id.home,
        // which opens the drawer.
        getActionBar().setIcon(R.drawable.ic_menu);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Called on every onCreate; starting a service that is already running only delivers
        // another start command to it.
        startService(new Intent(this, ClipboardMonitor.class));
        // Runtime permissions exist from API 23; below that the manifest grant is enough. Saved
        // files and the stored list go to external storage, under Util.getAppDataPath.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // posts caught by ServiceCatchActivity are stored while this screen waits behind it
        mStories.clear();
        mStories.addAll(Util.getStories());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        mDrawer.openDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDrawer.closeDrawers();
        // Position 0, the posts entry, only closes the drawer.
        if (position == 1)
            showMoreApps();
    }

    void showMoreApps() {
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.more_titles);
        String[] contents = res.getStringArray(R.array.more_contents);
        String[] packages = res.getStringArray(R.array.more_packages);
        String[] activities = res.getStringArray(R.array.more_activities);
        TypedArray icons = res.obtainTypedArray(R.array.more_icons);

        List<ItemMoreListAdapter> items = new ArrayList<>();
        // The five resource arrays are read at the same index, so each must have at least as many
        // entries as more_titles. An icon entry that is missing gives resource id 0.
        for (int i = 0; i < titles.length; i++)
            items.add(new ItemMoreListAdapter(icons.getResourceId(i, 0), titles[i], contents[i], packages[i], activities[i]));
        // A TypedArray must be recycled once it has been read; the ids were already copied into
        // the items above.
        icons.recycle();

        new AlertDialog.Builder(this).setTitle(R.string.more_apps)
                .setAdapter(new MoreListAdapter(this, R.layout.item_more_row, items), null).show();
    }

    @Override
    public void onClick(View v) {
        // The whole field text is passed without any check. This screen gives DownloadStory 1, and
        // ServiceCatchActivity gives the same class 2.
        new DownloadStory(this, mLink.getText().toString(), 1).execute();
    }

    public void setOnLoading(boolean loading) {
        // The spinner and the Load button switch together, so a second load can't be started from
        // the button while one is showing as running.
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mLoad.setEnabled(!loading);
    }

    public void AddStoryInBeginning(StoryInfo si) {
        // Index 0 keeps newest first, matching Util.AddAndSaveStory. The whole list is rewritten
        // to storage on each add.
        mStories.add(0, si);
        Util.saveStories(mStories);
        mAdapter.notifyDataSetChanged();
    }

    public void RemoveStory(int position) {
        // A position outside the list throws IndexOutOfBoundsException before anything is saved.
        mStories.remove(position);
        Util.saveStories(mStories);
        // every card keeps its position in view tags, so all of them are bound again
        mAdapter.notifyDataSetChanged();
    }

    public void setImageSaved(boolean saved, String path, boolean spyMode, boolean repost, String caption) {
        // spyMode is passed as the share flag, so the file is shared only when the caller asked
        // for it.
        Util.onImageSaved(this, saved, path, spyMode, caption, repost);
    }

    public void ShowMessageSaved(String message) {
        Util.showToast(this, message);
    }
}
