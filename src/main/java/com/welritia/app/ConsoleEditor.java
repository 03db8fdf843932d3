/*
 * Builds the dialogs that add, move, reorder, rename, re-icon, recolour, hide and remove the
 * folders and shortcuts of a ConsoleTree. Each completed action edits the tree through its own
 * methods and then runs the caller's Runnable so the caller can redraw. Tree errors in list
 * pickers are caught by safe and shown as a toast, while the text dialog from name shows them on
 * its input field. Folder targets come from folder, which lists Home plus every folder outside the
 * node being moved, labelled by its path.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class ConsoleEditor {
    /**
     * The Exception is swallowed after its message is shown in a long toast, so a failed edit
     * leaves the dialog flow without crashing and without running the redraw callback.
     */
    static void safe(Activity activity, Runnable action) {
        try { action.run(); } catch (Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Item 0 asks for a folder name; the other item lists every module in ConsoleModules.ALL by
     * title, and the picked index maps back to the same position in ALL to get the key.
     */
    static void add(Activity a, ConsoleTree t, String parent, Runnable r) {
        new ThemeAlertBuilder(a, R.style.LibraryDialogTheme).setTitle("Add to "+t.title(parent)).setItems(new String[]{"Add folder","Add shortcut"},(d,w)->{ if(w==0) name(a,"New folder","", n->{ t.addFolder(parent,n); r.run(); }); else { String[]k=new String[ConsoleModules.ALL.size()]; for(int i=0;i<k.length;i++)k[i]=ModuleNames.title(a,ConsoleModules.ALL.get(i).key); new ThemeAlertBuilder(a,R.style.LibraryDialogTheme).setTitle("Add shortcut").setItems(k,(d2,w2)->safe(a,()->{t.addShortcut(parent,ConsoleModules.ALL.get(w2).key);r.run(); })).show(); }
        }).show(); }
    static void options(Activity a, ConsoleTree t, String id, Runnable r) {
        // The order of this array fixes the index w dispatched below, so the labels and branches
        // must change together; an unknown id opens nothing.
        ConsoleTree.Node n=t.get(id); if(n==null)return; String[]k={"Move to…","Reorder…","Rename","Change icon",n.hidden?"Show":"Hide","Colour",n.folder?"Remove folder":"Remove shortcut"};
        // The target index is the end of the target's child list, minus one when staying in the
        // same parent because the node is already counted there; for example, three children
        // including the node give position 2, the last slot.
        new ThemeAlertBuilder(a,R.style.LibraryDialogTheme).setTitle(n.label).setItems(k,(d,w)->safe(a,()->{ if(w==0) folder(a,t,id,parent->{ t.move(id,parent,t.children(parent,false).size()-(parent.equals(n.parent)?1:0)); r.run(); });
            else if(w==1){List<MoveItemDialog.Item>i=new ArrayList<>();for(ConsoleTree.Node s:t.children(n.parent,false))i.add(new MoveItemDialog.Item(s.id,s.label)); MoveItemDialog.show(a,"Reorder",i,id,(m,p)->{ safe(a,()->{ t.move(m,n.parent,p); r.run(); }); return true; });}
            else if(w==2) name(a,"Rename",n.label,s->{ t.edit(id,s,n.icon,n.color,n.hidden); r.run(); });
            else if(w==3) IconPicker.show(a,n.icon,i->safe(a,()->{ t.edit(id,n.label,i,n.color,n.hidden); r.run(); }));
            else if(w==4){ t.edit(id,n.label,n.icon,n.color,!n.hidden); r.run(); }
            else if(w==5) new ThemeAlertBuilder(a,R.style.LibraryDialogTheme).setTitle("Colour").setItems(new String[]{"Theme colour","Choose colour…"},(cd,cw)->{ if(cw==0) safe(a,()->{ t.edit(id,n.label,n.icon,0,n.hidden); r.run(); }); else ColorValueDialog.show(a,"Tile colour",n.color==0?UiKit.ACCENT:n.color,c->{ t.edit(id,n.label,n.icon,c,n.hidden); r.run(); }); }).show();
            else new ThemeAlertBuilder(a,R.style.LibraryDialogTheme).setTitle(k[w]+"?").setMessage(n.folder?"Its contents move to the parent folder. Module data is kept.":"The module and its data remain available in Add shortcut.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(x,y)->safe(a,()->{ t.remove(id); r.run(); })).show();
        })).show(); }
    interface Text{void apply(String t);}
    /**
     * The dialog closes only when apply returns normally; if it throws, the dialog stays open and
     * the exception message is set as the field's error.
     */
    static void name(Activity a,String title,String old,Text t){ LinearLayout c=UiKit.column(a); EditText e=UiKit.input(a,title,old); c.addView(e); Button b=UiKit.button(a,"Save"); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=UiKit.dp(a,16); c.addView(b,p); Dialog d=UiKit.dialog(a,title,c); RenameInput.keyboard(d); RenameInput.select(e,false); b.setOnClickListener(v->{ try{t.apply(e.getText().toString());d.dismiss();}catch(Exception x){e.setError(x.getMessage());}}); }
    /**
     * Recursively walks parent links up to "home" and joins labels with " / ", so folder B inside
     * folder A gives "Home / A / B"; a missing node ends the chain at "Home".
     */
    static String path(ConsoleTree t,String id){ if(id.equals("home"))return"Home"; ConsoleTree.Node n=t.get(id); return n==null?"Home":path(t,n.parent)+" / "+n.label; }
    /**
     * Folders equal to or below the excluded node are left out, so a folder cannot be moved into
     * itself or its own subtree; a null excluded keeps every folder.
     */
    static void folder(Activity a,ConsoleTree t,String excluded,Text chosen){ List<String>ids=new ArrayList<>(), labels=new ArrayList<>(); ids.add("home"); labels.add("Home"); for(ConsoleTree.Node n:t.all()) if(n.folder&&!descendant(t,n.id,excluded)){ids.add(n.id);labels.add(path(t,n.id));} new ThemeAlertBuilder(a,R.style.LibraryDialogTheme).setTitle("Choose folder").setItems(labels.toArray(new String[0]),(d,w)->safe(a,()->chosen.apply(ids.get(w)))).show(); }
    /**
     * Walks up from id through parents and returns true on reaching ancestor, including when id is
     * the ancestor; reaching "home" or a missing node returns false.
     */
    private static boolean descendant(ConsoleTree t,String id,String ancestor){ if(ancestor==null)return false; while(!id.equals("home")){ if(id.equals(ancestor))return true; ConsoleTree.Node n=t.get(id); if(n==null)return false; id=n.parent;} return false; }
}
