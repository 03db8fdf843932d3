/*
 * Builds the app's dark views in code: density conversion, linear layouts, text, rounded
 * backgrounds with ripple feedback, text and icon buttons, mode chips, inputs and a scrolling
 * dialog card. Sizes are kept in dp and converted through dp at build time. The colour fields are
 * static and non-final, and each helper copies their current values into the drawables it creates.
 * As a result, a colour change affects only views built afterwards, or views restyled by tabState.
 * Buttons share the feedback background, wrapped in an InsetDrawable so the visible shape is
 * smaller than the 48dp touch area.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class UiKit {
    /**
     * All values are in dp. TOUCH is the minimum width and height given to buttons, icon buttons,
     * inputs and toolbar titles.
     */
    static final int PAGE=16,SECTION=12,GAP=8,TOUCH=48,ICON=20;

    static int BG=Color.rgb(4,6,9),PANEL=Color.rgb(17,22,29),PANEL2=Color.rgb(25,32,42),LINE=Color.rgb(30,37,47),TEXT=Color.rgb(237,242,248),MUTED=Color.rgb(152,164,181),ACCENT=Color.rgb(166,199,218),INACTIVE=Color.rgb(10,14,20),ICONS=Color.rgb(187,198,210),SHADOW=Color.BLACK;

    /**
     * Rounds to the nearest pixel. Example: at density 2.75, 16dp gives 44px.
     */
    static int dp(Context c,float v){return Math.round(v*c.getResources().getDisplayMetrics().density);}
    static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);return l;}
    static LinearLayout row(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    static TextView text(Context c,String v,int sp,int color){TextView t=new TextView(c);t.setText(v);t.setTextSize(sp);t.setTextColor(color);return t;}
    /**
     * Passing LINE as the stroke gives a zero-width border, so it means "no visible outline"; any
     * other colour draws a 1dp border. The radius is given in dp.
     */
    static GradientDrawable surface(Context c,int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(c,radius));d.setStroke(stroke==LINE?0:dp(c,1),stroke);return d;}

    /**
     * The ripple uses ACCENT passed through AppPalette.alpha with 24. The white shape is the
     * ripple mask, so the ripple stays inside the same 10dp rounded corners.
     */
    static Drawable feedback(Context c,int base){
        GradientDrawable surface=surface(c,base,LINE,10);
        return new RippleDrawable(ColorStateList.valueOf(AppPalette.alpha(ACCENT,24)),surface,surface(c,Color.WHITE,LINE,10));
    }

    /**
     * The 4dp top and bottom insets make the painted pill shorter than the 48dp minimum height.
     * Both the TextView minimums and the View minimums are set, because Android keeps them
     * separately.
     */
    static Button button(Context c,String v){Button b=new ActionHaptics.Button(c);b.setText(v);b.setTextSize(12);b.setAllCaps(false);b.setGravity(Gravity.CENTER);b.setTextColor(ACCENT);b.setBackground(new InsetDrawable(feedback(c,PANEL2),0,dp(c,4),0,dp(c,4)));b.setPadding(dp(c,12),dp(c,4),dp(c,12),dp(c,4));b.setMinHeight(dp(c,TOUCH));b.setMinimumHeight(dp(c,TOUCH));b.setMinWidth(dp(c,TOUCH));b.setMinimumWidth(dp(c,TOUCH));return b;}
    /**
     * Rebuilds the background on every call. Selected means PANEL2 with ACCENT text; unselected
     * means INACTIVE with MUTED text.
     */
    static void tabState(Button b,boolean selected){b.setSelected(selected);b.setTextColor(selected?ACCENT:MUTED);b.setBackground(new InsetDrawable(feedback(b.getContext(),selected?PANEL2:INACTIVE),0,dp(b.getContext(),4),0,dp(b.getContext(),4)));}
    /** Single-line pill button for a mode control; selected state picks the accent colours. */
    static Button modeChip(Context c,String v,boolean selected){Button b=button(c,v);b.setTextSize(12);b.setSingleLine(true);b.setHorizontallyScrolling(false);b.setEllipsize(null);b.setIncludeFontPadding(false);b.setPadding(dp(c,12),dp(c,4),dp(c,12),dp(c,4));b.setTextColor(selected?ACCENT:MUTED);b.setSelected(selected);b.setBackground(new InsetDrawable(feedback(c,selected?PANEL2:INACTIVE),0,dp(c,8),0,dp(c,8)));b.setPadding(dp(c,12),dp(c,4),dp(c,12),dp(c,4));return b;}
    /** Sizes one chip to its measured label width plus padding, never narrower than the touch target. */
    static LinearLayout.LayoutParams modeChipSize(Context c,Button b){int width=Math.max(dp(c,TOUCH),(int)Math.ceil(b.getPaint().measureText(b.getText().toString()))+b.getPaddingLeft()+b.getPaddingRight());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,dp(c,TOUCH));p.rightMargin=dp(c,GAP);return p;}
    /**
     * mutate keeps tinting of this icon from changing other drawables loaded from the same
     * resource. The icon is drawn at ICON dp inside a background inset 4dp on every side.
     */
    static Button icon(Context c,int iconRes,String description){Button b=new CenteredIconButton(c,c.getDrawable(iconRes).mutate(),dp(c,ICON));b.setMinHeight(dp(c,TOUCH));b.setMinimumHeight(dp(c,TOUCH));b.setMinWidth(dp(c,TOUCH));b.setMinimumWidth(dp(c,TOUCH));b.setPadding(0,0,0,0);b.setBackground(new InsetDrawable(feedback(c,PANEL2),dp(c,4)));b.setContentDescription(description);b.setTooltipText(description);return b;}
    /**
     * The title is kept to one ellipsized line, at least as tall as the action buttons beside it.
     */
    static void toolbarTitle(TextView t){t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);t.setMinHeight(dp(t.getContext(),TOUCH));}
    /**
     * Every action is 48dp square; each one after the first gets a GAP left margin, so spacing
     * appears only between buttons.
     */
    static void addAction(LinearLayout bar,Button b){Context c=bar.getContext();LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(c,TOUCH),dp(c,TOUCH));if(bar.getChildCount()>0)p.leftMargin=dp(c,GAP);bar.addView(b,p);}

    /**
     * The hint also serves as the content description, so the field keeps an accessible name after
     * text is entered.
     */
    static EditText input(Context c,String hint,String v){EditText e=new EditText(c);e.setSingleLine(true);e.setTextSize(15);e.setTextColor(TEXT);e.setHintTextColor(MUTED);e.setHint(hint);e.setContentDescription(hint);e.setText(v);e.setMinHeight(dp(c,TOUCH));e.setBackground(surface(c,BG,LINE,10));e.setPadding(dp(c,12),dp(c,8),dp(c,12),dp(c,8));return e;}
    /**
     * The card holds a bold heading, a 16dp spacer (a 1px-wide empty View) and the content at full
     * width, all inside a ScrollView so tall content scrolls. The window is sized after show:
     * min(screen width − 32dp, 520dp). Example: 1080px at density 2.625 gives min(996, 1365) =
     * 996px.
     */
    static Dialog dialog(Activity activity,String title,LinearLayout content){
        Dialog dialog=new Dialog(activity,R.style.LibraryDialogTheme);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card=column(activity);int padding=dp(activity,PAGE);card.setPadding(padding,padding,padding,padding);card.setBackground(surface(activity,PANEL,LINE,20));
        TextView heading=text(activity,title,20,TEXT);heading.setTypeface(null,Typeface.BOLD);card.addView(heading);card.addView(new View(activity),new LinearLayout.LayoutParams(1,dp(activity,PAGE)));card.addView(content,new LinearLayout.LayoutParams(-1,-2));
        ScrollView scroll=new ScrollView(activity);scroll.setVerticalScrollBarEnabled(false);scroll.addView(card);dialog.setContentView(scroll);dialog.show();AppPalette.tintControls(scroll);
        // A transparent window background lets the card's rounded corners show. ADJUST_RESIZE
        // shrinks the dialog when the keyboard opens.
        Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels-dp(activity,32),dp(activity,520)),WindowManager.LayoutParams.WRAP_CONTENT);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
        return dialog;
    }
    /**
     * The label is a separate text above the field, so the hint is cleared; the content
     * description set by input still holds the label. The caller reads values from the returned
     * EditText.
     */
    static EditText labeled(Context c,LinearLayout parent,String label,String value){parent.addView(text(c,label,12,MUTED));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(c,8);lp.bottomMargin=dp(c,SECTION);EditText e=input(c,label,value);e.setHint(null);parent.addView(e,lp);return e;}
}
