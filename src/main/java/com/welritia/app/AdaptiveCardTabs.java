/*
 * Lays out a horizontal tab strip in one of two modes: the buttons share the available width
 * evenly, or, when the labels don't fit or the font scale is large, they keep their natural widths
 * and the strip scrolls. onMeasure picks the mode on every pass and sets the availableWidth and
 * scrollable fields that the inner row's own onMeasure reads right afterwards. Row and button
 * layout params are rewritten only when they differ. On the first layout in scrolling mode the
 * strip scrolls to the selected tab once.
 */
package com.welritia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class AdaptiveCardTabs extends HorizontalScrollView{
    private final String[]labels; private final Button[]buttons; private final LinearLayout row;
    private int selectedIndex,availableWidth; private boolean scrollable,aligned;
    /**
     * Each button reports its raw value to choose; the highlight is set only here, and no method
     * in this class changes it after a click.
     */
    AdaptiveCardTabs(Context context,String[]values,String selected,Consumer<String>choose){
        super(context); labels=values.clone(); setHorizontalScrollBarEnabled(false); setFillViewport(true);
        // In fit mode the row is measured at exactly the scroll view's width so that the weighted
        // buttons can share it; in scrolling mode the incoming spec passes through unchanged.
        row=new LinearLayout(context){ @Override protected void onMeasure(int width,int height){
            super.onMeasure(scrollable?width:MeasureSpec.makeMeasureSpec(availableWidth,MeasureSpec.EXACTLY),height);
        }};
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); addView(row);
        buttons=new Button[values.length];
        for(int i=0;i<values.length;i++){
            // If selected matches no value, selectedIndex stays 0 and no button is highlighted; if
            // several values match, the last one sets the index.
            String value=values[i]; if(value.equals(selected))selectedIndex=i;
            Button button=UiKit.button(context,UiId.label(value)); button.setTextColor(value.equals(selected)?UiKit.ACCENT:UiKit.MUTED);
            button.setSelected(value.equals(selected));
            button.setBackground(UiKit.feedback(context,value.equals(selected)?UiKit.PANEL2:UiKit.INACTIVE));
            button.setPadding(UiKit.dp(context,6),UiKit.dp(context,4),UiKit.dp(context,6),UiKit.dp(context,4));
            button.setOnClickListener(view->choose.accept(value)); buttons[i]=button; row.addView(button);
        }
    }
    boolean isScrollableTabs(){return scrollable;}
    @Override protected void onMeasure(int width,int height){
        int size=MeasureSpec.getSize(width); availableWidth=size; float measured=UiKit.dp(getContext(),72);
        // measured is the widest per-tab estimate: half the label's text width plus 16 dp, and
        // never less than 72 dp. For example, a 200 px label at density 2 gives 100+32=132 px, so
        // four tabs need 528 px and a 500 px strip switches to scrolling.
        for(int i=0;i<buttons.length;i++)measured=Math.max(measured,buttons[i].getPaint().measureText(buttons[i].getText().toString())/2+UiKit.dp(getContext(),16));
        scrollable=getResources().getConfiguration().fontScale>1.3f||size<labels.length*measured;
        ViewGroup.LayoutParams rowParams=row.getLayoutParams(); int rowWidth=scrollable?LayoutParams.WRAP_CONTENT:size;
        // Params are replaced only when they change, because setLayoutParams requests another
        // layout pass.
        if(rowParams.width!=rowWidth||rowParams.height!=LayoutParams.WRAP_CONTENT){rowParams.width=rowWidth;rowParams.height=LayoutParams.WRAP_CONTENT;row.setLayoutParams(rowParams);}
        for(int i=0;i<buttons.length;i++){
            // In scrolling mode the minimum is the larger of 72 dp times the font scale (clamped
            // to at least 1) and the full text width plus 16 dp; fit mode uses a flat 48 dp.
            int minimum=scrollable?Math.max(Math.round(UiKit.dp(getContext(),72)*Math.max(1f,getResources().getConfiguration().fontScale)),
                (int)Math.ceil(buttons[i].getPaint().measureText(buttons[i].getText().toString()))+UiKit.dp(getContext(),16)):UiKit.dp(getContext(),48);
            if(buttons[i].getMinWidth()!=minimum)buttons[i].setMinWidth(minimum);
            if(buttons[i].getMinimumWidth()!=minimum)buttons[i].setMinimumWidth(minimum);
            if(buttons[i].getMaxLines()!=(scrollable?1:2))buttons[i].setMaxLines(scrollable?1:2);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)buttons[i].getLayoutParams();
            // Width 0 with weight 1 splits the row evenly in fit mode; every button except the
            // last gets a 4 dp right gap.
            int targetWidth=scrollable?LayoutParams.WRAP_CONTENT:0, targetMargin=i<buttons.length-1?UiKit.dp(getContext(),4):0;
            float targetWeight=scrollable?0f:1f;
            if(params.width!=targetWidth||params.height!=LayoutParams.WRAP_CONTENT||params.weight!=targetWeight||params.rightMargin!=targetMargin){
                params=new LinearLayout.LayoutParams(targetWidth,LayoutParams.WRAP_CONTENT,targetWeight);params.rightMargin=targetMargin;buttons[i].setLayoutParams(params);
            }
        }
        super.onMeasure(width,height);
    }
    @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){
        super.onLayout(changed,left,top,right,bottom);
        // aligned is never reset, so later layouts or a later switch of mode do not scroll back to
        // the selection.
        if(scrollable&&!aligned){scrollTo(buttons[selectedIndex].getLeft(),0);aligned=true;}
    }
}
