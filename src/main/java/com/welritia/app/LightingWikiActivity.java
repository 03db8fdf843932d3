/*
 * One activity switches between the article list and a single article by rebuilding its whole
 * content view through frame() each time. The field selected decides which screen back() returns
 * to and what onSaveInstanceState records. The saved query, topic, scroll offsets and article id
 * are read back in onCreate, which then opens the matching screen. Back presses reach back()
 * through the dispatcher callback on API 33 and later, and through onBackPressed on older builds.
 */
package com.welritia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The bundled lighting wiki: articles filtered by topic and search on the list, and one article with
 * its sources on the detail. A null selected means the list is showing.
 */
public final class LightingWikiActivity extends ThemedActivity {
    /**
     * Loaded once in onCreate. It stays null if the read fails, and then no list is ever built.
     */
    private List<LightingWiki.Article> articles;
    private LightingWiki.Article selected;
    /** Null shows every topic. */
    private LightingWiki.Topic topic;
    private String query = "";
    /**
     * The list's scroll position is kept while an article is open and restored by showList. It is
     * reset to 0 when the topic changes.
     */
    private int listOffset;
    /**
     * scrollBody replaces this field each time it runs, so getScrollY always reads the screen that
     * is showing.
     */
    private ScrollView scroll;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 30 and later, content is drawn behind the system bars.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        // On failure only the toolbar and a message are shown. selected stays null, so back closes
        // the activity, and scroll stays null, so no offsets are saved.
        try { articles = LightingWiki.read(this); }
        catch (Exception error) {
            LinearLayout root = frame();
            root.addView(UiKit.text(this, "Не удалось открыть справочник", 14, UiKit.MUTED));
            return;
        }
        if (state != null) {
            query = state.getString("query", "");
            String saved = state.getString("topic");
            // The topic is matched by enum name. An unknown or absent name leaves topic null,
            // which means every topic.
            for (LightingWiki.Topic value : LightingWiki.Topic.values()) if (value.name().equals(saved)) topic = value;
            // getInt returns 0 when the key is absent.
            listOffset = state.getInt("list_offset");
            String id = state.getString("article");
            // If no article has the saved id, selected stays null and the list is shown.
            for (LightingWiki.Article article : articles) if (article.id.equals(id)) selected = article;
        }
        // state.getInt is reached only when selected is non-null, and that needs a restored state,
        // so state cannot be null here.
        if (selected == null) showList(); else showArticle(selected, state.getInt("detail_offset"));
    }

    /**
     * Each call discards the previous views and sets a new root. The root is focusable in touch
     * mode so that it can hold focus in place of the search field.
     */
    private LinearLayout frame() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        root.setFocusableInTouchMode(true);
        ConsoleLayout.bind(root, this);
        setContentView(root);
        LinearLayout top = UiKit.row(this);
        root.addView(top);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Назад");
        UiKit.addAction(top, back);
        back.setOnClickListener(v -> back());
        TextView title = UiKit.text(this, ModuleNames.title(this, "lighting-wiki"), 18, UiKit.TEXT);
        UiKit.toolbarTitle(title);
        // Zero width with weight 1 gives the title the rest of the toolbar after the back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.setMarginStart(dp(12));
        top.addView(title, titleParams);
        return root;
    }

    private LinearLayout scrollBody(LinearLayout root) {
        scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(8), 0, dp(8));
        // Zero height with weight 1 lets the scroll area take the space below the toolbar and any
        // fixed rows.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = UiKit.column(this);
        scroll.addView(body);
        return body;
    }

    private void showList() {
        selected = null;
        LinearLayout root = frame();
        EditText search = UiKit.input(this, "Поиск по справочнику", query);
        add(root, search, 8);
        HorizontalScrollView topicScroll = new HorizontalScrollView(this);
        topicScroll.setHorizontalScrollBarEnabled(false);
        add(root, topicScroll, 4);
        LinearLayout topics = UiKit.row(this);
        topicScroll.addView(topics);
        addTopic(topics, null, "Все");
        for (LightingWiki.Topic value : LightingWiki.Topic.values()) addTopic(topics, value, value.label);
        LinearLayout body = scrollBody(root);
        updateList(body);
        // The listener is added after the field already holds the restored query, so filling it in
        // does not trigger a refilter. Each later edit refilters and jumps back to the top.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString();
                updateList(body);
                scroll.scrollTo(0, 0);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Keeps the search field from taking focus, and the keyboard from opening, on every build.
        root.requestFocus();
        ScrollView listScroll = scroll;
        // Posting the scroll waits until the new views are laid out, because before layout there
        // is no content height and scrollTo would stay at 0.
        listScroll.post(() -> listScroll.scrollTo(0, listOffset));
    }

    /**
     * A null value is the "Все" chip, and chips are matched to topic by identity. Clicking another
     * chip rebuilds the list screen, which keeps the query but starts from the top.
     */
    private void addTopic(LinearLayout topics, LightingWiki.Topic value, String label) {
        Button chip = UiKit.modeChip(this, label, topic == value);
        topics.addView(chip, UiKit.modeChipSize(this, chip));
        chip.setOnClickListener(v -> {
            if (topic == value) return;
            topic = value;
            listOffset = 0;
            showList();
        });
    }

    private void updateList(LinearLayout body) {
        body.removeAllViews();
        List<LightingWiki.Article> shown = new ArrayList<>();
        for (LightingWiki.Article article : articles)
            if ((topic == null || article.topic == topic) && article.matches(query)) shown.add(article);
        for (LightingWiki.Article article : shown) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.feedback(this, UiKit.PANEL));
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            card.setTag("wiki_article:" + article.id);
            card.addView(UiKit.text(this, article.topic.label, 12, UiKit.ACCENT));
            add(card, UiKit.text(this, article.title, 17, UiKit.TEXT), 2);
            add(card, UiKit.text(this, article.summary, 13, UiKit.MUTED), 4);
            // The first card gets no top margin, and each later card gets 8 dp.
            add(body, card, body.getChildCount() == 0 ? 0 : 8);
            card.setOnClickListener(v -> open(article));
        }
        if (shown.isEmpty()) body.addView(UiKit.text(this, "Ничего не найдено", 14, UiKit.MUTED));
    }

    private void open(LightingWiki.Article article) {
        // The offset is saved before showArticle replaces scroll with the article's view.
        listOffset = scroll.getScrollY();
        View focused = getCurrentFocus();
        if (focused != null)
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        showArticle(article, 0);
    }

    /**
     * open passes an offset of 0, and onCreate passes the saved detail_offset.
     */
    private void showArticle(LightingWiki.Article article, int offset) {
        selected = article;
        LinearLayout body = scrollBody(frame());
        add(body, UiKit.text(this, article.topic.label, 13, UiKit.ACCENT), 4);
        TextView title = UiKit.text(this, article.title, 24, UiKit.TEXT);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        add(body, title, 4);
        TextView summary = UiKit.text(this, article.summary, 15, UiKit.TEXT);
        summary.setLineSpacing(dp(3), 1);
        add(body, summary, 12);
        for (String paragraph : article.paragraphs) {
            TextView text = UiKit.text(this, paragraph, 14, UiKit.MUTED);
            text.setLineSpacing(dp(3), 1);
            add(body, text, 10);
        }
        heading(body, "Что проверить");
        TextView check = UiKit.text(this, article.check, 14, UiKit.MUTED);
        check.setLineSpacing(dp(3), 1);
        add(body, check, 4);
        heading(body, "Источники");
        for (LightingWiki.Source source : article.sources) {
            Button link = UiKit.button(this, source.label + " ↗");
            // Screen readers hear the URL as well as the label.
            link.setContentDescription(source.label + ", " + source.url);
            add(body, link, 4);
            link.setOnClickListener(v -> openSource(source));
        }
        ScrollView detailScroll = scroll;
        detailScroll.post(() -> detailScroll.scrollTo(0, offset));
    }

    private void openSource(LightingWiki.Source source) {
        // When no app can handle the link, a short toast is shown and the activity is not closed.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source.url))); }
        catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Нет приложения, чтобы открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    private void heading(LinearLayout body, String text) {
        TextView label = UiKit.text(this, text, 16, UiKit.TEXT);
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        add(body, label, 18);
    }

    private void add(LinearLayout parent, View view, int top) {
        // Full width and wrapped height, with the top margin given in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    private int dp(int value) { return UiKit.dp(this, value); }

    /** From an article, back returns to the list; from the list (or a failed read) it closes. */
    private void back() { if (selected == null) finish(); else showList(); }

    @Override public void onBackPressed() { back(); }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("query", query);
        if (topic != null) state.putString("topic", topic.name());
        if (scroll != null) {
            // While the list is showing, its live position is saved. While an article is showing,
            // the saved list position is kept and the article's own position goes into
            // detail_offset.
            state.putInt("list_offset", selected == null ? scroll.getScrollY() : listOffset);
            if (selected != null) {
                state.putString("article", selected.id);
                state.putInt("detail_offset", scroll.getScrollY());
            }
        }
    }
}
