/*
 * Drives the manual reader activity through the shared ToolKit helpers. Each test opens it by its
 * tile key, simulates page loads in its web view, picks popup menu items and then checks the
 * preferences store. The tests show four things. The last topic read is kept across reopening. The
 * options menu can go to the home page or hand the current page to a browser. Bookmarks are stored
 * keyed by topic URL with the name as value. A new bookmark is refused once 256 are already
 * stored.
 */
package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ToolsManualTest {
    /**
     * A topic page other than HOME, so reopening can show whether the last page read was kept.
     */
    private static final String TOPIC = "https://help.malighting.com/grandMA3/2.4/HTML/patch_fixtures.html";

    @Test public void manualOpensReopensTheLastTopicGoesHomeAndOpensInTheBrowser() {
        Ma3ManualActivity manual = open("ma3-manual", Ma3ManualActivity.class);
        assertEquals(Ma3ManualActivity.HOME, url(manual));
        read(manual, TOPIC);
        // The second open of the same tile starts on the topic the first one finished, not on
        // HOME.
        manual = open("ma3-manual", Ma3ManualActivity.class);
        assertEquals(TOPIC, url(manual));

        tap(manual, "Manual options");
        menu("Manual home");
        assertEquals("https://help.malighting.com/grandMA3/2.4/HTML/help.html", url(manual));
        tap(manual, "Manual options");
        menu("Open in browser");
        // The browser hand-off is the activity's next started intent, and its data is the page
        // loaded by Manual home.
        Intent browser = shadowOf(manual).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.malighting.com/grandMA3/2.4/HTML/help.html", browser.getDataString());
    }

    @Test public void bookmarksAreAddedRenamedOpenedAndRemoved() {
        Ma3ManualActivity manual = open("ma3-manual", Ma3ManualActivity.class);
        read(manual, TOPIC);
        tap(manual, "Bookmarks");
        tap("Bookmark this chapter");
        type("Bookmark name", "Patch");
        press(AlertDialog.BUTTON_POSITIVE);
        tap("Options for Patch");
        menu("Rename");
        type("Bookmark name", "Patching");
        press(AlertDialog.BUTTON_POSITIVE);
        // Renaming keeps the URL key and replaces only the stored name.
        assertEquals("Patching", bookmarks().getString(TOPIC, ""));

        read(manual, Ma3ManualActivity.HOME);
        tap(manual, "Bookmarks");
        tap("Patching");
        assertEquals(TOPIC, url(manual));
        tap(manual, "Bookmarks");
        tap("Options for Patching");
        menu("Remove");
        // Removing the only bookmark leaves the bookmarks dialog showing its empty text.
        assertTrue(texts(dialog()).contains("No bookmarks yet."));
        assertFalse(bookmarks().contains(TOPIC));
    }

    @Test public void aFullBookmarkListTakesNoMore() {
        SharedPreferences.Editor full = bookmarks().edit();
        // Fills the store with 256 entries before the activity opens, so the add below would be
        // the 257th and is refused with a toast.
        for (int i = 0; i < 256; i++)
            full.putString("https://help.malighting.com/grandMA3/2.4/HTML/topic_" + i + ".html", "Topic " + i);
        full.commit();
        Ma3ManualActivity manual = open("ma3-manual", Ma3ManualActivity.class);
        read(manual, TOPIC);
        tap(manual, "Bookmarks");
        tap("Bookmark this chapter");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bookmark list is full.", toast());
        assertFalse(bookmarks().contains(TOPIC));
    }

    /** The host's web site: a link in the page takes the reader to this topic, which loads. */
    private static void read(Ma3ManualActivity manual, String topic) {
        // The reader is found by its view tag. Robolectric's web view records the URL but loads no
        // page, so onPageFinished is called by hand to give the activity's client its
        // finished-page callback, and idle lets posted work run.
        WebView web = (WebView) root(manual).findViewWithTag("ma3_manual_reader");
        web.loadUrl(topic);
        shadowOf(web).getWebViewClient().onPageFinished(web, topic);
        idle();
    }

    private static String url(Ma3ManualActivity manual) {
        // This is the last URL passed to the reader's loadUrl, whether by the activity or by read.
        return shadowOf((WebView) root(manual).findViewWithTag("ma3_manual_reader")).getLastLoadedUrl();
    }

    private static void menu(String title) {
        // Works on the most recent popup. Every item with the given title is invoked, and a title
        // that matches nothing invokes nothing.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) ((MenuItemImpl) item).invoke();
        }
        idle();
    }

    private static SharedPreferences bookmarks() {
        // Opens the preferences file named by ManualBookmarks.STORE, so the assertions see what
        // the activity committed there.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ManualBookmarks.STORE, Context.MODE_PRIVATE);
    }
}
