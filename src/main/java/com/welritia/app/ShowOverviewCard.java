/*
 * Builds a card view for one show from its JSON object: a title, an optional period, venue,
 * address, manager and a summary line of fixture and document counts. The `record` flag switches
 * between a compact archive layout and a larger tile layout with a two-column From/Through period
 * row. Key child views get string tags so they can be found later. A coloured stripe is painted
 * over the children after they draw, and clicks trigger a haptic pulse.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShowOverviewCard extends LinearLayout {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    /**
     * Colour read from the show's "colour" field; a missing field gives 0, and 0 suppresses the
     * stripe in dispatchDraw.
     */
    private int marker;

    ShowOverviewCard(Context c, JSONObject show, boolean record) throws Exception {
        super(c); marker = show.optInt("colour"); setOrientation(VERTICAL); setPadding(dp(18), dp(18), dp(18), dp(18));
        setMinimumHeight(dp(record ? 88 : 100));
        // The tag prefix tells archive records from tiles, and the show id follows it.
        setBackground(UiKit.feedback(c, UiKit.PANEL)); setFocusable(true); setTag((record ? "show_archive:" : "show_tile:")+show.optString("id"));
        setContentDescription(show.optString("title")); TextView title = UiKit.text(c, show.optString("title"), record ? 18 : 21, UiKit.TEXT);
        title.setTag("show_cover_title"); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(dp(2), 1f); addView(title, new LayoutParams(-1,-2));
        // A null period leaves out the period block entirely; the venue and everything after it
        // still render.
        ShowCalendar.Period p = ShowCalendar.period(show);
        if (p != null) {
            // Record mode puts both endpoints on one accent line, each as an abbreviated English
            // date plus 24-hour time.
            if (record) addText(DATE.format(p.from)+" · "+TIME.format(p.from)+"  →  "+DATE.format(p.to)+" · "+TIME.format(p.to), 13, UiKit.ACCENT, 12);
            else {
                LinearLayout row = UiKit.row(c); row.setTag("show_cover_period"); row.setGravity(Gravity.TOP); row.setPadding(dp(12), dp(10), dp(12), dp(10)); row.setBackground(UiKit.surface(c, UiKit.PANEL2, UiKit.LINE, 10));
                // Both endpoint columns have weight 1, so they split the row width equally; only
                // the first gets a right margin to separate them.
                LayoutParams rowLp = new LayoutParams(-1,-2); rowLp.topMargin=dp(14); addView(row, rowLp); endpoint(row, "From", p.from, true); endpoint(row, "Through", p.to, false);
            }
        }
        String venue = show.optString("venue").trim(), address = show.optString("address").trim();
        // Without a venue, the address takes the venue's 14dp top gap; otherwise it sits 4dp below
        // the venue.
        if (!venue.isEmpty()) addText(venue, 16, UiKit.TEXT, 14); if (!address.isEmpty()) addText(address, 13, UiKit.MUTED, venue.isEmpty()?14:4);
        String manager = show.optString("manager").trim(); if (!manager.isEmpty()) addText("Manager: "+manager, 13, UiKit.MUTED, 12);
        // Sums the quantities across rig entries, so entries with quantities 3 and 1 give "4
        // fixtures".
        List<String> facts = new ArrayList<>(); long count = 0; JSONArray rig = show.optJSONArray("rig"); if (rig != null) for (int i=0;i<rig.length();i++) count += rig.optJSONObject(i).optInt("quantity");
        if (count > 0) facts.add(count+(count == 1 ? " fixture" : " fixtures"));
        JSONArray files = show.optJSONArray("files"); if (files != null && files.length() > 0) facts.add(files.length()+(files.length() == 1 ? " document" : " documents"));
        // The facts line appears only if at least one count is non-zero.
        if (!facts.isEmpty()) addText(String.join("   ·   ", facts), 12, UiKit.MUTED, 14).setTag("show_cover_contents");
    }

    /**
     * Adds a weighted column of label, date and time; the label is built into the child tags so
     * "From" and "Through" views stay distinct.
     */
    private void endpoint(LinearLayout host, String label, LocalDateTime value, boolean margin) {
        LinearLayout c = UiKit.column(getContext()); LayoutParams lp = new LayoutParams(0,-2,1f); if(margin)lp.rightMargin=dp(12); host.addView(c, lp);
        c.addView(UiKit.text(getContext(), label, 11, UiKit.MUTED));
        TextView d = UiKit.text(getContext(), DATE.format(value), 13, UiKit.TEXT); d.setTag("show_cover_date:"+label); LayoutParams dlp = new LayoutParams(-1,-2); dlp.topMargin=dp(5); c.addView(d, dlp);
        TextView t = UiKit.text(getContext(), TIME.format(value), 16, UiKit.ACCENT); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setTag("show_cover_time:"+label); LayoutParams tlp = new LayoutParams(-1,-2); tlp.topMargin=dp(2); c.addView(t, tlp);
    }
    /**
     * Returns the view so callers can tag it.
     */
    private TextView addText(String s, int sp, int color, int top){ TextView v=UiKit.text(getContext(), s, sp, color); v.setLineSpacing(dp(2),1f); LayoutParams lp=new LayoutParams(-1,-2); lp.topMargin=dp(top); addView(v, lp); return v; }
    // Colour stripe straddling the card's left edge when the show has a colour
    @Override protected void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); if (marker != 0) { Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(marker); paint.setAlpha(180); canvas.drawRoundRect(-dp(3), dp(18), dp(3), getHeight()-dp(18), dp(3), dp(3), paint); } }
    /**
     * The pulse fires only when a listener will handle the click, while super.performClick runs on
     * every call.
     */
    @Override public boolean performClick() { if (isEnabled() && hasOnClickListeners()) ActionHaptics.pulse(this, false); return super.performClick(); }
    private int dp(int v){ return UiKit.dp(getContext(), v); }
}
