/*
 * Builds a full-screen search page with a top bar (back, query field with an overlaid clear
 * button, a trailing tool button), a filters column, and a results list under a bottom fade. Each
 * text edit updates the clear button and is passed to changed. close and tool run on their
 * buttons. Padding follows the system bars and the keyboard.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class SearchSurface extends LinearLayout {
    final EditText input;
    final Button trailing;
    final FrameLayout viewport;
    final SearchResultsList results;
    final LinearLayout filters;

    SearchSurface(Activity activity, String placeholder, String query, String tag,
            int icon, String action, Runnable close, Runnable tool, Consumer<String> changed) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.BG);
        setPadding(dp(16), dp(8), dp(16), dp(12));
        setFocusableInTouchMode(true);
        setOnApplyWindowInsetsListener((view, incoming) -> {
            int top = incoming.getSystemWindowInsetTop();
            int bottom = incoming.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = incoming.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keys = incoming.getInsets(WindowInsets.Type.ime());
                top = bars.top;
                // On Android R and later the bottom padding takes the larger of the bar and
                // keyboard insets, and the top includes any cutout; the insets are returned
                // unconsumed.
                bottom = Math.max(bars.bottom, keys.bottom);
            }
            setPadding(dp(16), top + dp(8), dp(16), bottom + dp(8));
            return incoming;
        });

        LinearLayout bar = UiKit.row(activity);
        Button back = UiKit.icon(activity, R.drawable.ic_back, "Back");
        bar.addView(back, new LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(view -> close.run());

        FrameLayout wrap = new FrameLayout(activity);
        LayoutParams wrapParams = new LayoutParams(0, dp(52), 1);
        wrapParams.leftMargin = dp(10);
        wrapParams.rightMargin = dp(4);
        bar.addView(wrap, wrapParams);

        input = UiKit.input(activity, placeholder, query);
        input.setTag(tag);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setTextSize(14);
        // The 50 dp right padding keeps text clear of the 48 dp clear button laid over the field's
        // end.
        input.setPadding(dp(4), dp(4), dp(50), dp(4));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        wrap.addView(input, new FrameLayout.LayoutParams(-1, -1));

        Button clear = UiKit.icon(activity, R.drawable.ic_close, "Clear search");
        clear.setBackgroundColor(Color.TRANSPARENT);
        wrap.addView(clear, new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.END | Gravity.CENTER_VERTICAL));
        // INVISIBLE rather than GONE, so the button keeps its space and the field never changes
        // width.
        clear.setVisibility(query.isEmpty() ? INVISIBLE : VISIBLE);
        clear.setOnClickListener(view -> input.setText(""));
        // Added after the field is built, so only later edits, including the clear button's reset
        // to empty, reach changed.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                clear.setVisibility(s.length() == 0 ? INVISIBLE : VISIBLE);
                changed.accept(s.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Every editor action, not only search, hides the keyboard and is consumed.
        input.setOnEditorActionListener((field, key, event) -> {
            InputMethodManager methods = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            methods.hideSoftInputFromWindow(input.getWindowToken(), 0);
            return true;
        });

        trailing = UiKit.icon(activity, icon, action);
        bar.addView(trailing, new LayoutParams(dp(48), dp(48)));
        trailing.setOnClickListener(view -> tool.run());
        addView(bar, new LayoutParams(-1, -2));

        filters = UiKit.column(activity);
        filters.setPadding(0, dp(14), 0, 0);
        addView(filters);

        viewport = new FrameLayout(activity);
        // A zero height with weight 1 lets the results area take whatever height the bar and
        // filters leave.
        LayoutParams panelParams = new LayoutParams(-1, 0, 1);
        panelParams.topMargin = dp(20);
        addView(viewport, panelParams);
        results = new SearchResultsList(activity);
        viewport.addView(results, new FrameLayout.LayoutParams(-1, -1));
        View fade = new View(activity);
        fade.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A 32 dp gradient from transparent to the background, laid over the list's bottom and
        // hidden from accessibility.
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, UiKit.BG}));
        viewport.addView(fade, new FrameLayout.LayoutParams(-1, dp(32), Gravity.BOTTOM));
    }

    void keyboard() {
        input.requestFocus();
        // The show request runs 120 ms after focus and only if the field is still attached, so a
        // page closed in that time asks for nothing.
        input.postDelayed(() -> {
            if (input.isAttachedToWindow()) {
                InputMethodManager methods = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                methods.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 120);
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }
}
