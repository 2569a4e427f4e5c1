/*
 * Fetches one media URL straight into a new file in the app folder while a horizontal bar tracks
 * the bytes, then closes itself. The file name is Util.getFileName plus the extension found in the
 * URL. Once the file is written, Util.shareFile gets it when the starting intent carries a
 * "repost" or "share" key.
 */
package com.lordeLio.tumblrdownloader.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.lordeLio.tumblrdownloader.Async.SampleSaver;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Downloads the video or audio at extra "path" into the app folder with a visible progress, then
 * closes. With extra "repost" the saved file is reposted with the caption, with extra "share" it
 * is shared with it.
 */
public class DownloadProgress extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(bar);

        String url = getIntent().getStringExtra("path");
        // Example: a URL ending in clip.mp4 gives the app folder, then the timestamp name ending
        // _TILoader, then .mp4. Util.shareFile later picks the share type from that extension.
        final String path = Util.getAppDataPath() + Util.getFileName() + "." + MimeTypeMap.getFileExtensionFromUrl(url);

        new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(new File(path)) {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Max is set on every callback along with the progress, so the bar scales to the
                // total size reported for this download.
                bar.setMax((int) totalSize);
                bar.setProgress((int) bytesWritten);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Util.showToast(DownloadProgress.this, getString(R.string.error));
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Util.showToast(DownloadProgress.this, getString(R.string.media_saved) + " " + path);
                // Only the presence of the keys is checked. "repost" also makes shareFile aim the
                // intent at its fixed package, while "share" alone leaves the target open.
                if (getIntent().hasExtra("repost") || getIntent().hasExtra("share"))
                    Util.shareFile(DownloadProgress.this, path, SampleSaver.getCaption(DownloadProgress.this,
                            getIntent().getStringExtra("username"), getIntent().getStringExtra("caption")), getIntent().hasExtra("repost"));
                finish();
            }
        });
    }
}
