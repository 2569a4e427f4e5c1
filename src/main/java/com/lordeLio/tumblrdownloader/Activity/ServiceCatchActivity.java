/*
 * Loads the post named by the intent's url with DownloadStory (passing 2) and shows it through
 * prepare. The Save and Repost buttons are then routed by media type. Videos and saved audio go
 * through DownloadProgress; photos are saved in place by SampleSaver or reposted through
 * RepostActivity. setImageSaved only reports the result as a toast.
 */
package com.lordeLio.tumblrdownloader.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lordeLio.tumblrdownloader.Async.DownloadStory;
import com.lordeLio.tumblrdownloader.Adapter.InstagramAdapter;
import com.lordeLio.tumblrdownloader.Async.SampleSaver;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.ImageUtil;
import com.lordeLio.tumblrdownloader.Util.StoryInfo;
import com.lordeLio.tumblrdownloader.Util.Util;

/**
 * Opened by ClipboardMonitor with the copied link in extra "url": loads and stores the post, and
 * shows it with Save and Repost.
 */
public class ServiceCatchActivity extends Activity implements View.OnClickListener {

    StoryInfo mSi;
    ImageView mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch);
        mPicture = findViewById(R.id.inst_picture);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        new DownloadStory(this, getIntent().getStringExtra("url"), 2).execute();
    }

    public void setOnLoading(boolean loading) {
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void prepare(StoryInfo si) {
        mSi = si;
        // widget_frame is made visible only here, once a post has arrived.
        findViewById(R.id.widget_frame).setVisibility(View.VISIBLE);
        // a video shows its preview picture, as its card does
        if (si.isAudio && !si.isVideo)
            mPicture.setImageResource(R.drawable.audio);
        else
            ImageUtil.loadImage(this, mPicture, si.photoHQ, true);
    }

    @Override
    public void onClick(View v) {
        // The share button is the Repost action; the save button gives false.
        boolean repost = v.getId() == R.id.share;
        Intent intent = new Intent(this, DownloadProgress.class);

        // Worked cases: video + Save downloads videoHQ, and video + Repost downloads it with
        // "repost". Audio-only + Save downloads audioUrl, while audio + Repost falls to the next
        // branch and reposts photoHQ. Photo + Save uses SampleSaver, and photo + Repost opens
        // RepostActivity.
        if (mSi.isVideo || (mSi.isAudio && !repost)) {
            intent.putExtra("path", mSi.isVideo ? mSi.videoHQ : mSi.audioUrl);
            if (repost)
                intent.putExtra("repost", "yess");
        } else if (repost) {
            intent = new Intent(this, RepostActivity.class);
            intent.putExtra("url", mSi.photoHQ);
        } else {
            // Saves the bitmap already shown in mPicture, so nothing is fetched again. It returns
            // before the caption extras are added, as no screen is started.
            new SampleSaver(this, InstagramAdapter.getBitmap(mPicture),
                    Util.getFileName(), false, false, mSi.caption, 3, mSi.username).execute(0);
            return;
        }
        intent.putExtra("caption", mSi.caption);
        intent.putExtra("username", mSi.username);
        startActivity(intent);
    }

    public void setImageSaved(final boolean saved, final String path, boolean spyMode, boolean repost, String caption) {
        // Moved to the UI thread because a toast must be shown there, as in Util.onImageSaved.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.showToast(ServiceCatchActivity.this, saved ? getString(R.string.media_saved) + " " + path : getString(R.string.error));
            }
        });
    }
}
