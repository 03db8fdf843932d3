/*
 * Shows a fixture's description as a read-only panel with share and edit icon buttons, and edits
 * it in a dialog whose text is autosaved as a draft. render loads a snapshot from the store, adds
 * the styled description (or an empty-state panel) to the caller's parent and returns the tool row
 * for the caller to place. edit seeds its field from a pending draft under "description:"+key,
 * writes each change back through DescriptionDraftBinding, and on save stores the trimmed text,
 * clears the draft, dismisses and passes the key to the changed callback.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class FixtureDescription {
    private final Activity activity;
    private final FixtureDetailsStore store;
    private final EditorDraftStore drafts;
    private final Consumer<String> changed;
    FixtureDescription(Activity activity, FixtureDetailsStore store, EditorDraftStore drafts, Consumer<String> changed) { this.activity=activity; this.store=store; this.drafts=drafts; this.changed=changed; }
    /**
     * Returns only the share/edit tool row; the description box itself goes into parent as a side
     * effect.
     */
    View render(String key, LinearLayout parent) {
        FixtureDetailsStore.Snapshot s=store.load(key); LinearLayout tools=row();
        Button share=shareIcon(L10n.text(R.string.ui_share_description_87ae8)); LinearLayout.LayoutParams shareParams=lp(48,48); shareParams.rightMargin=dp(8); tools.addView(share, shareParams);
        String raw=s.description;
        // A whitespace-only description counts as empty, so sharing is disabled and the button is
        // dimmed to 45% opacity.
        share.setEnabled(!raw.trim().isEmpty()); share.setAlpha(raw.trim().isEmpty() ? .45f : 1f);
        // The text is reloaded at click time so edits saved after rendering are shared, while the
        // name comes from the snapshot taken at render; any failure, such as the fixture being
        // deleted meanwhile, becomes a toast.
        share.setOnClickListener(v -> { try { String name=(s.fixture.maker+" "+s.fixture.name).trim(); TextSharePreview.show(activity, name, name + "\n\n" + DescriptionText.share(store.load(key).description), L10n.text(R.string.ui_share_description_87ae8)); } catch(Exception e){toast(e.getMessage());} });
        Button edit=editIcon(L10n.text(R.string.ui_edit_description_32ef6)); tools.addView(edit, lp(48,48)); edit.setOnClickListener(v -> edit(key));
        TextView box=raw.trim().isEmpty()? empty(L10n.text(R.string.ui_no_description_yet_94c4a)) : text("",14,UiKit.TEXT);
        // Only setText depends on the condition; the typeface and the styling below apply to the
        // empty panel and to the description alike.
        if(!raw.trim().isEmpty()) box.setText(DescriptionText.render(raw)); box.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
        box.setTextColor(AppPalette.mix(UiKit.TEXT,UiKit.MUTED,.65f)); box.setTextIsSelectable(true); box.setMovementMethod(LinkMovementMethod.getInstance()); box.setLinkTextColor(UiKit.ACCENT); box.setLineSpacing(dp(4),1f); box.setBackground(round(UiKit.PANEL,UiKit.LINE,12)); pad(box,16,20); parent.addView(box, lp(-1,-2)); return tools;
    }

    void edit(String key) {
        // A draft's "text" wins over the stored description, so an unfinished edit survives
        // closing the dialog; without one the stored text is used.
        try { FixtureDetailsStore.Snapshot s=store.load(key); String id="description:"+key; JSONObject d=drafts.read(id); LinearLayout root=column(); pad(root,16,16); root.setBackground(round(UiKit.PANEL,UiKit.LINE,20));
            TextView t=text(L10n.text(R.string.ui_fixture_description_70d64),20,UiKit.TEXT); t.setTypeface(null,Typeface.BOLD); root.addView(t); space(root,16);
            EditText body=new EditText(activity); body.setText(d.optString("text", s.description)); body.setTextSize(15); body.setTextColor(UiKit.TEXT); body.setHintTextColor(UiKit.MUTED); body.setHint(L10n.text(R.string.ui_brief_fixture_description_643f8)); body.setGravity(Gravity.TOP); body.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE|android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); body.setBackground(round(UiKit.BG,UiKit.LINE,10)); pad(body,12,10); body.setVerticalScrollBarEnabled(true); body.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            // Zero height with weight 1 lets the field take all height left after the title and
            // buttons; every change rewrites the draft with row id -1.
            root.addView(body, new LinearLayout.LayoutParams(-1,0,1f)); DescriptionDraftBinding.bind(body, text -> { JSONObject draft=json(); put(draft, "text", text); writeDraft(id, "description", key, -1L, draft); });
            // onTextContextMenuItem returns false when the paste did nothing, which is reported as
            // an empty clipboard.
            space(root,12); Button paste=smallButton("Paste"); paste.setContentDescription("Paste description"); paste.setOnClickListener(v -> { body.requestFocus(); if(!body.onTextContextMenuItem(android.R.id.paste)) toast("Clipboard has no text"); }); LinearLayout actions=row(); root.addView(actions,lp(-1,-2)); Button clear=smallButton("Clear"), cancel=smallButton(L10n.text(R.string.ui_cancel_0ec75)), save=smallButton(L10n.text(R.string.ui_save_59312));
            // The four buttons share the row equally, with an 8dp gap before each one but the
            // first.
            for(Button b:new Button[]{paste,clear,cancel,save}) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); if(actions.getChildCount()>0)p.leftMargin=dp(8); actions.addView(b,p); }
            Dialog dialog=new Dialog(activity,R.style.LibraryDialogTheme); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(root); dialog.show(); Window w=dialog.getWindow();
            // Width is min(screen width - 32dp, 520dp) and height min(70% of screen height,
            // 600dp); on a 2000px-tall screen at density 2, 70% is 1400px and 600dp is 1200px, so
            // the dialog is 1200px tall.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-dp(32),dp(520)), Math.min((int)(getResources().getDisplayMetrics().heightPixels*.7f),dp(600)));
            // On API 30 and later the height is recomputed whenever insets change, taking the
            // larger of the keyboard and the bottom system bar as the space lost below.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); if(Build.VERSION.SDK_INT>=30)root.setOnApplyWindowInsetsListener((v,insets)->{int keyboard=Math.max(insets.getInsets(WindowInsets.Type.ime()).bottom,insets.getInsets(WindowInsets.Type.systemBars()).bottom);
                // Height is clamped to at least 180dp; with 2000px screen, density 2, 50px top bar
                // and 700px keyboard, 2000-50-700-64=1186, below 1200 and 1400, so h=1186;
                // setLayout runs only when it differs.
                int top=insets.getInsets(WindowInsets.Type.systemBars()).top,h=Math.max(dp(180),Math.min(dp(600),Math.min((int)(getResources().getDisplayMetrics().heightPixels*.7f),getResources().getDisplayMetrics().heightPixels-top-keyboard-dp(32))));if(w.getAttributes().height!=h)w.setLayout(w.getAttributes().width,h);return insets;});
            // Clear only empties the field; cancel hands the dialog and draft id to
            // EditorDraftDialogs to decide how to close.
            EditorDraftDialogs.protect(activity,dialog,drafts,id); clear.setOnClickListener(v -> { body.setText(""); body.requestFocus(); }); cancel.setOnClickListener(v -> EditorDraftDialogs.close(activity,dialog,drafts,id));
            // The draft is cleared only after the store write succeeds; on failure the dialog
            // stays open with its draft and a toast shows the error.
            save.setOnClickListener(v -> { try { store.description(key, DescriptionText.store(body.getText()).trim()); drafts.clear(id); dialog.dismiss(); changed.accept(key); } catch(Exception e){toast(L10n.text(R.string.ui_could_not_save_03d1e)+e.getMessage());} });
        } catch(Exception e){toast(e.getMessage());}
    }

    private LinearLayout column(){return UiKit.column(activity);} private LinearLayout row(){return UiKit.row(activity);} private int dp(float v){return UiKit.dp(activity,v);} private TextView text(String s,int sp,int c){return UiKit.text(activity,s,sp,c);}
    /**
     * Heights 44–52dp become WRAP_CONTENT when font scale exceeds 1.3 and width is not 1 (the
     * spacer width), so enlarged text isn't clipped; lp(48,48) at scale 1.5 gives 48dp wide,
     * wrapped height. Negative values pass through as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private LinearLayout.LayoutParams lp(int w,int h){if(w!=1&&h>=44&&h<=52&&activity.getResources().getConfiguration().fontScale>1.3f)h=LinearLayout.LayoutParams.WRAP_CONTENT;return new LinearLayout.LayoutParams(w>=0?dp(w):w,h>=0?dp(h):h);}
    private void pad(View v,int x,int y){v.setPadding(dp(x),dp(y),dp(x),dp(y));} private void space(LinearLayout p,int h){p.addView(new View(activity), lp(1,h));} private Button editIcon(String s){return iconButton(R.drawable.ic_edit,s);} private Button iconButton(int graphic,String desc){return UiKit.icon(activity,graphic,desc);} private Button shareIcon(String s){return iconButton(R.drawable.ic_share,s);} private Button smallButton(String s){return UiKit.button(activity,s);} private GradientDrawable round(int f,int s,int r){return UiKit.surface(activity,f,s,r);}
    private TextView empty(String s){TextView t=text(s,13,UiKit.MUTED); t.setGravity(Gravity.CENTER); t.setLineSpacing(dp(4),1f); t.setBackground(round(UiKit.PANEL,UiKit.LINE,12)); pad(t,18,24); return t;}
    private Resources getResources(){return activity.getResources();} private void toast(String s){Toast.makeText(activity,s,Toast.LENGTH_SHORT).show();}
    private static JSONObject json(){return new JSONObject();}
    /**
     * JSONException is rethrown unchecked so put can be called from the draft lambda.
     */
    private static void put(JSONObject json,String key,Object value){try{json.put(key,value);} catch(JSONException e){throw new IllegalArgumentException(e);}}
    /**
     * A failed draft write only shows a toast; editing continues.
     */
    private void writeDraft(String id,String kind,String key,long rowId,JSONObject payload){try{drafts.write(id,kind,key,rowId,payload);}catch(Exception e){toast(L10n.text(R.string.ui_could_not_save_draft_08b35)+e.getMessage());}}
}
