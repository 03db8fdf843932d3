/*
 * An in-app reader for the grandMA3 online help that only shows HTTPS pages on one host whose
 * paths match the manual's layout. onCreate builds a toolbar, then a WebView with an error overlay
 * stacked above it in a FrameLayout, and then restores the WebView history or opens the last saved
 * topic. The WebViewClient checks each navigation with isManualPage: manual pages load in place,
 * user-tapped web links open in an external browser, and everything else is blocked or replaced by
 * the overlay. failedUrl is non-null exactly while the overlay is shown and holds the address used
 * by Retry and the menu. leaving stops error display and topic saving once onDestroy starts.
 */
package com.welritia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ma3ManualActivity extends ThemedActivity {
    static final String ROUTE = "ma3-manual";
    static final String HOME = "https://help.malighting.com/grandMA3/2.5/HTML/help.html";

    private static final String HOST = "help.malighting.com";
    private static final String LAST_TOPIC = "last_topic";
    /**
     * Captures the dotted version only when a slash or the end follows it, e.g.
     * "/grandMA3/2.5/HTML/help.html" yields "2.5", while "/grandMA3/2.5x" yields nothing.
     */
    private static final Pattern VERSION = Pattern.compile("^/grandMA3/(\\d+(?:\\.\\d+)+)(?=/|$)");
    /**
     * Accepts exactly one HTML file directly inside a versioned HTML folder:
     * "/grandMA3/2.5/HTML/help.html" matches, "/grandMA3/2.5/HTML/a/b.html" does not.
     */
    private static final Pattern TOPIC = Pattern.compile(
            "^/grandMA3/\\d+(?:\\.\\d+)+/HTML/[^/]+\\.html$");

    private WebView web;
    private LinearLayout error;
    private SharedPreferences reading;
    /**
     * Null while a page shows normally; otherwise the manual address to retry, set by showError
     * and cleared by clearError.
     */
    private String failedUrl;
    /**
     * Set first in onDestroy so that late WebView callbacks neither show the overlay nor overwrite
     * the saved topic.
     */
    private boolean leaving;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // From API 33 the back gesture reaches back() through the dispatcher; older versions go
        // through onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        reading = getSharedPreferences("ma3_manual", MODE_PRIVATE);

        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        ConsoleLayout.bind(root, this);
        setContentView(root);

        LinearLayout bar = UiKit.row(this);
        root.addView(bar);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        UiKit.addAction(bar, back);
        back.setOnClickListener(view -> back());
        TextView title = UiKit.text(this, ModuleNames.title(this, ROUTE), 18, UiKit.TEXT);
        UiKit.toolbarTitle(title);
        LinearLayout.LayoutParams heading = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        heading.setMarginStart(UiKit.dp(this, 12));
        bar.addView(title, heading);
        ManualBookmarks bookmarks = new ManualBookmarks(this);
        Button saveBookmark = UiKit.icon(this, R.drawable.ic_bookmark, "Bookmarks");
        UiKit.addAction(bar, saveBookmark);
        // Passes null as the address while the error overlay is up, so a failed page is not
        // offered for saving; the loader given is load, which sends non-manual addresses to HOME.
        saveBookmark.setOnClickListener(view ->
                bookmarks.show(failedUrl == null ? web.getUrl() : null, web.getTitle(), this::load));
        Button options = UiKit.icon(this, R.drawable.ic_more, "Manual options");
        UiKit.addAction(bar, options);
        options.setOnClickListener(this::showOptions);

        FrameLayout content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        web = new WebView(this);
        web.setTag("ma3_manual_reader");
        content.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configureReader();

        error = UiKit.column(this);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(UiKit.BG);
        TextView message = UiKit.text(this, "Could not load the online manual.", 15, UiKit.TEXT);
        message.setGravity(Gravity.CENTER);
        error.addView(message);
        Button retry = UiKit.button(this, "Retry");
        error.addView(retry);
        retry.setOnClickListener(view -> load(failedUrl));
        error.setVisibility(View.GONE);
        content.addView(error, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Restored WebView history wins. If there is none, or restoring fails, the last saved
        // topic opens, and HOME opens when nothing has been saved yet.
        Bundle history = saved == null ? null : saved.getBundle("manual_history");
        if (history == null || web.restoreState(history) == null)
            load(reading.getString(LAST_TOPIC, HOME));
    }

    /**
     * Scripts and DOM storage are enabled; local file and content URLs, HTTP subresources on HTTPS
     * pages and third-party cookies are refused.
     */
    private void configureReader() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String next = request.getUrl().toString();
                // A subframe navigation is cancelled unless it stays on the official HTTPS host.
                if (!request.isForMainFrame())
                    return !officialHost(parse(next));
                if (isManualPage(next))
                    return false;
                // Every other main-frame target is cancelled. Only a user-tapped, non-redirect
                // http or https link with a host is handed to the browser, so scripted or
                // redirected navigations go nowhere.
                if (request.hasGesture() && !request.isRedirect() && isExternalWebLink(next))
                    openBrowser(next);
                return true;
            }

            // HTTPS requests to other hosts get an empty response.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                if ("https".equalsIgnoreCase(request.getUrl().getScheme())
                        && !officialHost(parse(request.getUrl().toString())))
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                // Returning null lets the WebView fetch official-host requests and non-HTTPS
                // requests itself.
                return null;
            }

            @Override public void onPageStarted(WebView view, String page, Bitmap icon) {
                // A page that starts outside the manual, e.g. after a server redirect, is stopped,
                // and the overlay offers HOME as the retry target.
                if (!isManualPage(page)) {
                    view.stopLoading();
                    showError(HOME);
                    return;
                }
                // A successful start hides any overlay left from an earlier failure.
                clearError();
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the overlay, so a missing image or script leaves
                // the page visible.
                if (request.isForMainFrame())
                    showError(request.getUrl().toString());
            }

            @Override public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame())
                    showError(request.getUrl().toString());
            }

            @Override public void onPageFinished(WebView view, String page) {
                // Saves only when no error is showing, the finished page is the WebView's current
                // URL and it is a topic page, so index or search pages never become the resume
                // point.
                if (!leaving && failedUrl == null && page.equals(view.getUrl())
                        && isTopic(page))
                    reading.edit().putString(LAST_TOPIC, page).apply();
            }
        });
    }

    private void load(String address) {
        clearError();
        // Any non-manual or unparsable address, including null, falls back to HOME.
        web.loadUrl(isManualPage(address) ? address : HOME);
    }

    private void clearError() {
        failedUrl = null;
        error.setVisibility(View.GONE);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    private void showError(String address) {
        if (leaving)
            return;
        failedUrl = isManualPage(address) ? address : HOME;
        // Hiding the WebView from accessibility keeps screen readers on the overlay's message and
        // Retry button.
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        error.setVisibility(View.VISIBLE);
    }

    private void showOptions(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // While an error shows, both items act on the failed address rather than on whatever the
        // WebView still holds.
        String current = failedUrl == null ? web.getUrl() : failedUrl;
        menu.getMenu().add("Manual home").setOnMenuItemClickListener(item -> {
            // Keeps the current page's version, e.g. any 2.5 page leads to the 2.5 help.html; an
            // unversioned or foreign address leads to HOME.
            load(manualHome(current));
            return true;
        });
        menu.getMenu().add("Open in browser").setOnMenuItemClickListener(item -> {
            openBrowser(isManualPage(current) ? current : HOME);
            return true;
        });
        menu.show();
    }

    private void openBrowser(String address) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "No browser available", Toast.LENGTH_SHORT).show();
        }
    }

    private void back() {
        if (web.canGoBack()) {
            // The overlay is cleared first so that an error from the failed page does not cover
            // the page being returned to.
            clearError();
            web.goBack();
        } else
            finish();
    }

    @Override public void onBackPressed() { back(); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // History is not saved while an error is showing, so a recreated activity reloads the last
        // saved topic instead of the failed page.
        if (failedUrl == null) {
            Bundle history = new Bundle();
            if (web.saveState(history) != null)
                out.putBundle("manual_history", history);
        }
    }

    @Override protected void onDestroy() {
        leaving = true;
        if (web != null) {
            web.stopLoading();
            // The WebView is detached from its container before destroy so it is no longer in the
            // view tree when released.
            if (web.getParent() instanceof FrameLayout)
                ((FrameLayout) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    static boolean isManualPage(String address) {
        URI url = parse(address);
        if (!officialHost(url))
            return false;
        String path = url.getPath();
        // Rejects backslashes and any path that normalization would change, e.g.
        // "/grandMA3/2.5/HTML/../x.html" normalizes to "/grandMA3/2.5/x.html" and fails.
        if (path == null || path.contains("\\") || !path.equals(url.normalize().getPath()))
            return false;
        // Catches "." or ".." segments that normalization keeps, such as a leading "/../".
        for (String part : path.split("/"))
            if ("..".equals(part) || ".".equals(part))
                return false;
        if (path.equals("/grandMA3") || path.equals("/grandMA3/"))
            return true;
        // Accepts a version root with or without a trailing slash, its index.html or search.html,
        // or a topic page: "/grandMA3/2.5/" matches, "/grandMA3/2.5/HTML/" does not.
        return path.matches("/grandMA3/\\d+(?:\\.\\d+)+(?:/?|/(?:index|search)\\.html)")
                || TOPIC.matcher(path).matches();
    }

    static boolean isTopic(String address) {
        return isManualPage(address) && TOPIC.matcher(parse(address).getPath()).matches();
    }

    static String manualHome(String address) {
        String version = manualVersion(address);
        // The version is empty for non-manual addresses and for the bare "/grandMA3" paths, which
        // carry none.
        if (version.isEmpty())
            return HOME;
        return "https://" + HOST + "/grandMA3/" + version + "/HTML/help.html";
    }

    static String manualVersion(String address) {
        if (!isManualPage(address))
            return "";
        Matcher version = VERSION.matcher(parse(address).getPath());
        return version.find() ? version.group(1) : "";
    }

    private static boolean isExternalWebLink(String address) {
        URI url = parse(address);
        // Addresses with user info are rejected even when the scheme and host look valid.
        return url != null && url.getHost() != null && url.getUserInfo() == null
                && ("https".equalsIgnoreCase(url.getScheme())
                || "http".equalsIgnoreCase(url.getScheme()));
    }

    private static boolean officialHost(URI url) {
        return url != null && "https".equalsIgnoreCase(url.getScheme())
                && HOST.equalsIgnoreCase(url.getHost()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    private static URI parse(String address) {
        try {
            // Null and malformed strings both become null, which officialHost and
            // isExternalWebLink treat as rejection.
            return address == null ? null : URI.create(address);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
