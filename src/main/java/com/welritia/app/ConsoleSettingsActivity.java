/*
 * Screen for editing the console's folder tree: it lists the children of the current folder, lets
 * rows be opened, edited or dragged to reorder them, and offers engraving, layout export and
 * import, and two kinds of reset. Every change rebuilds the whole view through render(), which
 * reads the current folder id and ConsoleTree afresh. The folder id survives recreation through
 * the saved instance state and can come from an intent extra at launch. Export and import use
 * system document pickers, and their results come back through onActivityResult.
 */
package com.welritia.app;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public final class ConsoleSettingsActivity extends ThemedActivity {
    /**
     * EXPORT and IMPORT are the request codes that onActivityResult uses to tell the two document
     * picks apart; folder holds the id of the tree node being shown.
     */
    private static final int EXPORT=81,IMPORT=82; private ConsoleTree tree; private ConsolePreferences store; private String folder="home";
    /**
     * The folder is taken from the saved state first, then the "folder" extra, then "home". On API
     * 33 and later, the system back gesture is sent to onBackPressed, so both back paths climb the
     * tree the same way.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(false);tree=new ConsoleTree(this);store=new ConsolePreferences(this);folder=state!=null?state.getString("folder","home"):getIntent().getStringExtra("folder")!=null?getIntent().getStringExtra("folder"):"home";if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::onBackPressed);render();}
    @Override protected void onSaveInstanceState(Bundle s){s.putString("folder",folder);super.onSaveInstanceState(s);}
    /**
     * Outside "home", back climbs to the parent node, or to "home" if the node is gone; if the
     * tree lookup throws, the screen closes.
     */
    @Override public void onBackPressed(){if(folder.equals("home"))finish();else try{ConsoleTree.Node n=tree.get(folder);folder=n!=null?n.parent:"home";render();}catch(Exception e){finish();}}
    /**
     * render() throws away the old view hierarchy and builds a new one with setContentView, so
     * listeners from earlier renders are never reused.
     */
    private int dp(int v){return UiKit.dp(this,v);} private void render(){LinearLayout root=UiKit.column(this);root.setBackgroundColor(UiKit.BG);ConsoleLayout.bind(root,this);setContentView(root);LinearLayout h=UiKit.row(this);root.addView(h);Button back=UiKit.icon(this,R.drawable.ic_back,"Back");UiKit.addAction(h,back);back.setOnClickListener(v->onBackPressed());TextView title=UiKit.text(this,"Console",20,UiKit.TEXT);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(12);h.addView(title,lp);Button options=UiKit.icon(this,R.drawable.ic_more,"Console options");UiKit.addAction(h,options);options.setOnClickListener(v->menu());
        // If the title lookup fails, the selector still shows, labelled "Layout unavailable".
        // Choosing a folder or adding an item re-renders on completion.
        LinearLayout path=UiKit.row(this);path.setPadding(0,dp(16),0,dp(16));root.addView(path);String label="Layout unavailable";try{label=tree.title(folder);}catch(Exception ignored){}Button selector=UiKit.button(this,label+" ▾");selector.setContentDescription("Choose console folder");path.addView(selector,new LinearLayout.LayoutParams(0,dp(48),1));selector.setOnClickListener(v->ConsoleEditor.safe(this,()->ConsoleEditor.folder(this,tree,null,id->{folder=id;render();}))); Button add=UiKit.icon(this,R.drawable.ic_plus,"Add folder or shortcut");LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(dp(48),dp(48));alp.leftMargin=dp(12);path.addView(add,alp);add.setOnClickListener(v->ConsoleEditor.safe(this,()->ConsoleEditor.add(this,tree,folder,this::render)));
        // If the current id is no longer a folder, the screen falls back to "home" and returns
        // straight after the nested render, so this stale pass stops. Each render makes a new
        // token, and a drag listener accepts only drags whose local state carries the same token,
        // so drags from an earlier render or another source are refused. While dragging, a pointer
        // within 48dp of the visible top or bottom scrolls 24dp that way; y is the pointer's
        // position relative to the visible scroll area. A drop moves the dragged id to the target
        // row's index in this folder. Any failure replaces the rows with the exception's message.
        ScrollView scroll=new ScrollView(this);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout list=UiKit.column(this);scroll.addView(list);try{if(!tree.folder(folder)){folder="home";render();return;}TextView crumb=UiKit.text(this,ConsoleEditor.path(tree,folder),12,UiKit.MUTED);crumb.setPadding(0,0,0,dp(12));list.addView(crumb);List<ConsoleTree.Node>nodes=tree.children(folder,false);Object token=new Object();for(int i=0;i<nodes.size();i++){ConsoleTree.Node n=nodes.get(i);LinearLayout row=UiKit.row(this);row.setTag("console_node:"+n.id);row.setPadding(dp(12),dp(8),0,dp(8));row.setBackground(UiKit.feedback(this,ChannelTable.rowColor(i)));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,-2);sp.bottomMargin=dp(8);list.addView(row,sp);ImageView icon=new ImageView(this);icon.setImageResource(n.icon);icon.setColorFilter(n.color==0?UiKit.ACCENT:n.color);row.addView(icon,new LinearLayout.LayoutParams(dp(24),dp(24)));LinearLayout text=UiKit.column(this);text.setPadding(dp(14),0,dp(8),0);text.addView(UiKit.text(this,n.label,16,UiKit.TEXT));text.addView(UiKit.text(this,(n.folder?"Folder":ModuleNames.title(this,n.route))+(n.hidden?" · hidden":""),12,UiKit.MUTED));row.addView(text,new LinearLayout.LayoutParams(0,-2,1));Button move=UiKit.icon(this,R.drawable.ic_reorder,"Move "+n.label);UiKit.addAction(row,move);move.setOnClickListener(v->ConsoleEditor.options(this,tree,n.id,this::render));move.setOnLongClickListener(v->v.startDragAndDrop(ClipData.newPlainText("Console tile",n.id),new View.DragShadowBuilder(row),new Object[]{token,n.id},0));row.setOnClickListener(v->{if(n.folder){folder=n.id;render();}else ConsoleEditor.options(this,tree,n.id,this::render);});row.setOnLongClickListener(v->{ConsoleEditor.options(this,tree,n.id,this::render);return true;});final int target=i;row.setOnDragListener((v,e)->{Object s=e.getLocalState();if(!(s instanceof Object[])||((Object[])s)[0]!=token)return false;if(e.getAction()==DragEvent.ACTION_DRAG_ENTERED)v.setAlpha(.6f);if(e.getAction()==DragEvent.ACTION_DRAG_EXITED||e.getAction()==DragEvent.ACTION_DRAG_ENDED)v.setAlpha(1f);if(e.getAction()==DragEvent.ACTION_DRAG_LOCATION){float y=row.getTop()+e.getY()-scroll.getScrollY();if(y<dp(48))scroll.smoothScrollBy(0,-dp(24));else if(y>scroll.getHeight()-dp(48))scroll.smoothScrollBy(0,dp(24));}if(e.getAction()==DragEvent.ACTION_DROP){v.setAlpha(1f);ConsoleEditor.safe(this,()->{tree.move((String)((Object[])s)[1],folder,target);render();});}return true;});}if(nodes.isEmpty())list.addView(UiKit.text(this,"Add a folder or a module shortcut with +.",14,UiKit.MUTED));}catch(Exception e){list.addView(UiKit.text(this,e.getMessage(),14,UiKit.MUTED));}}
    /**
     * The option index picks the action: 0 engraving, 1 export, 2 import, and 3 or 4 a
     * confirmation. After confirming, 3 rebuilds the tree through tree.restore() and 4 clears the
     * preferences through store.reset(); both return to "home".
     */
    private void menu(){new ThemeAlertBuilder(this,R.style.LibraryDialogTheme).setItems(new String[]{"Engraving","Export layout","Import layout","Restore default layout","Reset console"},(d,i)->ConsoleEditor.safe(this,()->{if(i==0)ConsoleEditor.name(this,"Console engraving",store.engraving(),value->{store.engraving(value);render();});else if(i==1)startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"console-layout.json"),EXPORT);else if(i==2)startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),IMPORT);else new ThemeAlertBuilder(this,R.style.LibraryDialogTheme).setTitle(i==3?"Restore default layout?":"Reset console?").setMessage(i==3?"Replace folders and shortcuts. Module data and surfaces are kept.":"Restore layout, labels, icons, surface and engraving. Module data is kept.").setNegativeButton("Cancel",null).setPositiveButton("Restore",(d2,j)->ConsoleEditor.safe(this,()->{if(i==3)tree.restore();else store.reset();folder="home";render();})).show();})).show();}
    /**
     * Results that are not OK or lack a URI are ignored. Export opens the destination in "wt"
     * mode, so an existing file is truncated before writing. Import reads at most
     * ConsoleTree.MAX_BYTES and decodes the "layout" object before asking, so a malformed file
     * fails before the confirmation appears; the tree is replaced only after confirming. Failures
     * are rethrown as IllegalArgumentException with the original message.
     */
    @Override protected void onActivityResult(int c,int r,Intent d){super.onActivityResult(c,r,d);if(r!=RESULT_OK||d==null||d.getData()==null)return;ConsoleEditor.safe(this,()->{try{if(c==EXPORT){try(OutputStream output=getContentResolver().openOutputStream(d.getData(),"wt")){if(output==null)throw new IOException("Destination unavailable");output.write(tree.exportLayout().getBytes(StandardCharsets.UTF_8));}Toast.makeText(this,"Layout saved",Toast.LENGTH_SHORT).show();}else if(c==IMPORT){String json;try(InputStream input=getContentResolver().openInputStream(d.getData())){json=BoundedJson.read(input,ConsoleTree.MAX_BYTES);}ConsoleTree.decode(new org.json.JSONObject(json).getJSONObject("layout").toString());new ThemeAlertBuilder(this,R.style.LibraryDialogTheme).setTitle("Replace console layout?").setMessage("Current folders and shortcuts will be replaced. Module data is kept.").setNegativeButton("Cancel",null).setPositiveButton("Import",(di,w)->ConsoleEditor.safe(this,()->{try{tree.importLayout(json);folder="home";render();}catch(Exception e1){throw new IllegalArgumentException(e1.getMessage());}})).show();}}catch(Exception e){throw new IllegalArgumentException(e.getMessage());}});}
}
