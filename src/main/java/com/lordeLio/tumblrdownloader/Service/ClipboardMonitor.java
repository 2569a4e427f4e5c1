/*
 * A started service that watches the system clipboard and opens ServiceCatchActivity in a new task
 * when the copied text looks like a supported post link. onCreate registers a listener and
 * onDestroy removes it, so the listener lives only as long as the service. On each clipboard
 * change, the listener reads the first item as text, or as a URI when there is no text. It then
 * checks a "ServiceActive" flag in private preferences before matching link prefixes.
 */
package com.lordeLio.tumblrdownloader.Service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import com.lordeLio.tumblrdownloader.Activity.ServiceCatchActivity;
import com.lordeLio.tumblrdownloader.Util.Debug;

public class ClipboardMonitor extends Service {

    /**
     * Kept so that onDestroy unregisters the same listener instance that onCreate registered.
     */
    private ClipboardManager mCM;
    private ClipboardListener mClipListener;

    final String TAG = "ClipboardMonitor";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        mCM = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mClipListener = new ClipboardListener();
        mCM.addPrimaryClipChangedListener(mClipListener);
    }

    @Override
    public void onDestroy() {
        mCM.removePrimaryClipChangedListener(mClipListener);
    }

    /**
     * The body is empty because all of the work happens in the clipboard listener.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {
            // get the ClipboardManager
            ClipboardManager mClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // get the data from the ClipboardManager
            ClipData clpData = mClipMan.getPrimaryClip();
            // Only the first item of the clip is used; any other items are ignored.
            if (clpData != null) {
                // get the first item in the ClipData
                ClipData.Item item = clpData.getItemAt(0);
                // get the text from the item
                CharSequence pasteData = item.getText();
                // Logs the text "null" when the item carries no text.
                Debug.e(TAG, "" + pasteData);
                String txt = null;
                if (pasteData != null) {
                    txt = pasteData.toString();
                } else {
                    // if the value is null then assume that we have a
                    // URL
                    Uri pasteUri = item.getUri();
                    if (pasteUri == null) {
                        // if our URI is also null, the
                        // clipboard object must full of nothing,
                        // so just return
                        Debug.e("ClipboardManager", "Clipboard contains an invalid data type");
                        return;
                    } else {
                        // if we have a URI, use URI.toString()
                        txt = pasteUri.toString();
                    }
                }

                    // When the stored flag is exactly "false", this clipboard change only sets it
                    // to "true" and opens nothing. A missing flag, or any other value, goes on to
                    // the link check, so only the one change right after the flag is set to
                    // "false" is consumed.
                    String restoredText = getSharedPreferences("com.lordeLio.TiLoader", MODE_PRIVATE).getString("ServiceActive", null);
                    if (restoredText != null && restoredText.equals("false")) {
                        SharedPreferences.Editor editor = getSharedPreferences("com.lordeLio.TiLoader", MODE_PRIVATE).edit();
                        editor.putString("ServiceActive", "true");
                        editor.commit();
                    } else if (txt.startsWith("https://vine.co/v/") ||
                            txt.startsWith("http://vine.co/v/") ||
                            txt.startsWith("https://www.vine.co/v/") ||
                            txt.startsWith("http://www.vine.co/v/") ||
                            txt.contains("tumblr.com/post/") ||
                            txt.startsWith("https://instagram.com/p/") ||
                            txt.startsWith("http://instagram.com/p/") ||
                            txt.startsWith("https://www.instagram.com/p/") ||
                            txt.startsWith("http://www.instagram.com/p/")) {

                        Intent intent = new Intent(getApplicationContext(), ServiceCatchActivity.class);
                        // NEW_TASK is required when an activity is started from a service context
                        // rather than from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The whole copied text, not just the matched part, is passed on as the
                        // "url" extra.
                        intent.putExtra("url", txt);
                        getApplicationContext().startActivity(intent);

                    }

            }
        }

    }
}
