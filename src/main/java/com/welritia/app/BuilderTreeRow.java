/*
 * Builds one row of a collapsible tree from a JSON node: a branch toggle or a small dot, a
 * type-and-path line, the label, a channel summary, and add and actions buttons. The row card is
 * indented by the node's depth, and onDraw paints guide lines into that left margin from the
 * node's "lines" and "last" flags. Clicks only run the toggle, select and add callbacks the caller
 * passes in.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class BuilderTreeRow extends FrameLayout {
    /**
     * Depth is clamped to 7, so deeper nodes indent and draw like depth 7: depth 10 gets a left
     * margin of dp(8+7*16) = dp(120).
     */
    private final JSONObject node; private final int depth; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setWillNotDraw(false) is needed because a FrameLayout skips onDraw otherwise, and no guide
     * lines would appear; fixture uses the unclamped depth.
     */
    BuilderTreeRow(Context c,JSONObject n,Runnable toggle,Runnable select,Runnable add) throws Exception{super(c); node=n; depth=Math.min(n.getInt("depth"),7); setWillNotDraw(false); boolean fixture=n.getInt("depth")==0,expandable=n.getInt("children")>0;
        LinearLayout row=UiKit.row(c); row.setPadding(dp(4),dp(12),dp(8),dp(12)); row.setMinimumHeight(dp(72)); row.setBackground(UiKit.feedback(c,fixture?UiKit.PANEL2:UiKit.PANEL));
        // For depth 1 the margin is 24dp and for depth 2 it is 40dp; onDraw's elbow ends dp(4)
        // short of this margin, just before the card.
        LayoutParams p=new LayoutParams(-1,-2); p.leftMargin=depth==0?0:dp(8+depth*16); p.topMargin=dp(fixture?0:4); p.bottomMargin=dp(4); addView(row,p);
        if(expandable){Button t=UiKit.icon(c,n.optBoolean("collapsed")?R.drawable.ic_branch_right:R.drawable.ic_branch_down,c.getString(n.optBoolean("collapsed")?R.string.builder_expand:R.string.builder_collapse)); row.addView(t,new LinearLayout.LayoutParams(dp(48),dp(48))); t.setContentDescription(t.getContentDescription()+" "+n.getString("path")); t.setOnClickListener(v->toggle.run());}
        else {View dot=new View(c);dot.setBackground(UiKit.surface(c,UiKit.MUTED,UiKit.LINE,3));LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(dp(4),dp(4));dp.leftMargin=dp(20);dp.rightMargin=dp(24);row.addView(dot,dp);}
        LinearLayout text=UiKit.column(c); row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        // Picks the caption type: depth 0 shows the fixture string, any node with selection_path
        // shows "Subfixture", Beam and Geometry map to string resources, and other types show
        // their raw name.
        String type=fixture?c.getString(R.string.builder_fixture):n.has("selection_path")?"Subfixture":n.getString("type").equals("Beam")?c.getString(R.string.builder_pixel):n.getString("type").equals("Geometry")?c.getString(R.string.builder_module):n.getString("type");
        text.addView(UiKit.text(c,type+"  "+n.getString("path"),12,UiKit.ACCENT));TextView name=UiKit.text(c,n.getString("label"),15,UiKit.TEXT);name.setTypeface(null,Typeface.NORMAL);name.setPadding(0,dp(4),0,dp(4));text.addView(name);
        // With physical 3, virtual 2 and 4 children the caption is "3 DMX · 2 virtual · 4 owners".
        int physical=n.getInt("physical"),vc=n.getInt("virtual");String cap=physical+" DMX"+(vc>0?" · "+vc+" virtual":"");
        if(n.getInt("children")>0)cap+=" · "+n.getInt("children")+" owners";
        // A count of 0 replaces the caption: a "group" intent shows "Group", a childless node with
        // a non-empty parent shows "To fill", and anything else keeps the summary.
        if(n.getInt("count")==0)cap=n.optString("intent").equals("group")?"Group":(n.getInt("children")==0&&!n.getString("parent").isEmpty()?"To fill":cap);
        text.addView(UiKit.text(c,cap,12,UiKit.MUTED));text.setOnClickListener(v->select.run());row.setOnClickListener(v->select.run());row.setContentDescription(type+" "+n.getString("path")+", "+n.getString("label"));
        // Nodes carrying selection_path get no add button.
        Button plus=UiKit.icon(c,R.drawable.ic_plus,c.getString(R.string.owner_add)); UiKit.addAction(row,plus); plus.setOnClickListener(v->add.run()); if(n.has("selection_path"))plus.setVisibility(GONE);
        // The actions button runs the same select callback as tapping the row.
        Button more=UiKit.icon(c,R.drawable.ic_more,c.getString(R.string.builder_node_actions)); UiKit.addAction(row,more); more.setOnClickListener(v->select.run()); }
    private int dp(int v){return UiKit.dp(getContext(),v);}
    // Draws the tree guide lines of open ancestors and the elbow leading to this node.
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(depth==0)return;paint.setColor(Color.argb(95,125,151,172));paint.setStrokeWidth(dp(1));paint.setStrokeCap(Paint.Cap.ROUND);float center=getHeight()/2f;JSONArray lines=node.optJSONArray("lines");for(int i=1;i<depth;i++)if(lines!=null&&lines.optBoolean(i)){float x=dp(8+(i-1)*16);canvas.drawLine(x,0,x,getHeight(),paint);}float x=dp(8+(depth-1)*16);canvas.drawLine(x,0,x,node.optBoolean("last")?center:getHeight(),paint);canvas.drawLine(x,center,dp(8+depth*16)-dp(4),center,paint);}
}
