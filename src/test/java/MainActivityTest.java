/*
 * Robolectric tests of MainActivity's post list and drawer. They check that typing a post link
 * adds a card at the top and stores the story list, that a bad link gives a toast and no card,
 * that the stored list reappears in a new activity, and that deleting a card after confirming
 * removes that card's story. They also check that the drawer's "More apps" dialog opens an
 * installed app or its market page. The helpers `load`, `type`, `waitFor`, `list` and `card` come
 * from AppTest, and stored state is read back through `Util.getStories()`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void typedLinkLoadsCardOnTopAndStoresList() throws Exception {
        // Post 1 is already on the list here, so the typed post 2 has to land above it.
        MainActivity act = load("1");
        type(act, "2");
        // The load button is checked right after typing, while the fetch is still running, and
        // again once the second card has arrived.
        assertFalse(act.findViewById(R.id.load).isEnabled());
        waitFor(() -> list(act).getAdapter().getItemCount() == 2);
        assertTrue(act.findViewById(R.id.load).isEnabled());
        // Index 0 is the newest story: post 2, a video, sits above post 1.
        assertEquals("bob", Util.getStories().get(0).username);
        assertTrue(Util.getStories().get(0).isVideo);
        // The post page writes `&` as `&amp;` in its meta tags, so this also checks that the
        // caption comes back unescaped.
        assertEquals("Sunset over the bay & the hills", Util.getStories().get(1).caption);
    }

    /**
     * Uses a fresh activity with an empty list and waits until the latest toast equals the
     * expected message. While there is no toast, `equals(null)` is false, so the wait keeps going.
     */
    static void assertToastAndNoCard(String id, int message) throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(act, id);
        // The toast text is compared with the resolved string, not the resource id.
        waitFor(() -> act.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        // No card may be added when a link fails.
        assertEquals(0, list(act).getAdapter().getItemCount());
    }

    @Test
    public void unreadableLinkShowsError() throws Exception {
        // Post 404 has no page to read, so the generic error toast is expected.
        assertToastAndNoCard("404", R.string.error);
    }

    @Test
    public void pageWithoutMediaShowsPrivateContent() throws Exception {
        // Post 5 gives a page the app can read but with nothing to download, and the app reports
        // that as private content.
        assertToastAndNoCard("5", R.string.unavailable_private_content);
    }

    @Test
    public void storedListComesBackInNewMainActivity() throws Exception {
        load("1", "3");
        // A second activity that was never given any link must still show both stored cards, so
        // the list outlives the activity that loaded it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, list(again).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void deleteAfterOkRemovesThatCard() throws Exception {
        // Posts load newest on top, so the order is 3, 2, 1 from index 0.
        MainActivity act = load("1", "2", "3");
        // Delete opens a confirmation dialog, and the story is removed only when its positive
        // button is clicked.
        card(act, 0, R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, list(act).getAdapter().getItemCount());
        // Post 3 is gone, so post 2's story moved up to index 0.
        assertEquals("bob", Util.getStories().get(0).username);
        // the cards are bound again: the one now on top deletes bob, not the post below
        card(act, 0, R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Post 2 is gone as well, leaving only post 1.
        assertEquals("alice", Util.getStories().get(0).username);
        assertEquals(1, Util.getStories().size());
    }

    @Test
    public void drawerListsPostsAndMoreApps() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = act.findViewById(R.id.drawer_list);
        // Row 0 of the drawer adapter is "Posts" and row 1 is "More apps". Each row is built
        // through `getView` with no recycled view.
        assertEquals("Posts", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.rowText)).getText());
        assertEquals("More apps", ((TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.rowText)).getText());
    }

    @Test
    public void moreAppsOpensInstalledAppOrItsStorePage() throws Exception {
        // Registers `com.tumblr` as installed in Robolectric's package manager, while
        // `com.instagram.android` is left uninstalled. This gives one row of each kind.
        PackageInfo tumblr = new PackageInfo();
        tumblr.packageName = "com.tumblr";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tumblr);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = act.findViewById(R.id.drawer_list);
        // Clicks drawer position 1, "More apps", which shows the apps list in an AlertDialog.
        drawer.performItemClick(null, 1, 1);
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        Button instagram = apps.getAdapter().getView(0, null, apps).findViewById(R.id.bt_app_install);
        // An app that is not installed shows "Free", and its button starts a market details link
        // for that package.
        assertEquals("Free", instagram.getText());
        instagram.performClick();
        assertEquals("market://details?id=com.instagram.android", waitForStartedActivity().getDataString());

        Button open = apps.getAdapter().getView(1, null, apps).findViewById(R.id.bt_app_install);
        // An installed app shows "Open", and its button starts that package's launcher activity by
        // explicit component.
        assertEquals("Open", open.getText());
        open.performClick();
        Intent started = waitForStartedActivity();
        assertEquals("com.tumblr", started.getComponent().getPackageName());
        assertEquals("com.tumblr.ui.activity.JumpoffActivity", started.getComponent().getClassName());
    }
}
