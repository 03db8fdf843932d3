/*
 * Robolectric tests for the lighting wiki screen. open() loads the article list from the app and
 * starts the activity with the intent the "lighting-wiki" console module builds, so each test
 * compares the screen against the same data. shows() checks whether an article's row is on screen
 * by its "wiki_article:" view tag. The tests filter by topic, search by title, open an article and
 * one of its source links, and check the message shown when no app can handle a link.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightingWikiActivityTest {
    /**
     * Set by open(), so every test must call open() before reading it.
     */
    private List<LightingWiki.Article> articles;

    private Activity open() throws Exception {
        articles = LightingWiki.read(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(LightingWikiActivity.class,
                ConsoleModules.get("lighting-wiki").intent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private static View root(Activity screen) { return screen.getWindow().getDecorView(); }

    /**
     * Rows are tagged "wiki_article:" plus the article id; findViewWithTag returns null when no
     * such row is in the view tree.
     */
    private static boolean shows(Activity screen, LightingWiki.Article article) {
        return root(screen).findViewWithTag("wiki_article:" + article.id) != null;
    }

    @Test public void topicShowsOnlyItsArticles() throws Exception {
        Activity screen = open();
        // The last article's topic is known to have at least one article, so the filter cannot
        // come out empty.
        LightingWiki.Topic topic = articles.get(articles.size() - 1).topic;
        Views.find(screen, topic.label).performClick();
        // Topics are compared by identity, so a row must be shown exactly when its article has
        // that same Topic object.
        for (LightingWiki.Article article : articles) assertEquals(article.topic == topic, shows(screen, article));
    }

    @Test public void searchNarrowsTheList() throws Exception {
        Activity screen = open();
        LightingWiki.Article wanted = articles.get(articles.size() - 1);
        ((EditText) Views.find(screen, "Поиск")).setText(wanted.title.toUpperCase());
        assertTrue(shows(screen, wanted));
        // Article.matches is used as the expected filter, so every row must agree with it, both
        // shown and hidden.
        for (LightingWiki.Article article : articles) assertEquals(article.matches(wanted.title), shows(screen, article));
        ((EditText) Views.find(screen, "Поиск")).setText("zzzz-нет-такого");
        assertTrue(Views.texts(root(screen)).contains("Ничего не найдено"));
    }

    @Test public void articleShowsItsSourcesAndOpensOne() throws Exception {
        Activity screen = open();
        LightingWiki.Article article = articles.get(0);
        // Tapping a row opens the article in place of the list, so the row itself is no longer
        // found afterwards.
        root(screen).findViewWithTag("wiki_article:" + article.id).performClick();
        String texts = Views.texts(root(screen));
        assertTrue(texts.contains(article.check));
        assertFalse(shows(screen, article));
        LightingWiki.Source source = article.sources.get(0);
        Views.find(screen, source.label + " ↗").performClick();
        // Robolectric records the started intent without launching anything, so its action and
        // data can be read here.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(source.url, view.getDataString());
        // Back returns from the article to the list, where the row is found again.
        screen.onBackPressed();
        assertTrue(shows(screen, article));
    }

    @Test public void aLinkNoAppCanOpenGivesAMessage() throws Exception {
        Activity screen = open();
        LightingWiki.Article article = articles.get(0);
        root(screen).findViewWithTag("wiki_article:" + article.id).performClick();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which drives the screen's error path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Views.find(screen, article.sources.get(0).label + " ↗").performClick();
        // Runs pending main-thread work before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Нет приложения, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast());
    }
}
