/*
 * Lays out the children of one ConsoleTree folder as a two-column grid of tiles inside the given
 * page. A click hands the node to open, and a long click opens ConsoleEditor.options on the same
 * tree, which runs changed after an edit. Each tile's tag comes from tag, and an empty folder
 * shows a hint instead.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class ConsoleGrid {
    static void fill(Context context, LinearLayout page, String folder, Consumer<ConsoleTree.Node> open, Runnable changed) {
        ConsoleTree tree = new ConsoleTree(context); List<ConsoleTree.Node> items = tree.children(folder, true);
        int depth = new WorkspacePreferences(context).depth();
        // Two items per row; an odd count fills the last cell with a blank View so the lone tile
        // keeps half the width, e.g. three items give rows [0, 1] and [2, blank].
        for (int i = 0; i < items.size(); i += 2) {
            // Only the first row is built without the row gap above it.
            LinearLayout row = UiKit.row(context); row.setGravity(Gravity.TOP); page.addView(row,new ConsoleLayout.TileRowParams(context,i==0));
            // Cells share the width by weight 1, with 14dp after the left cell; a colour of 0
            // leaves the icon untinted, and the long click always consumes the event but edits
            // only when the context is an Activity.
            for (int j=i;j<i+2;j++){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1f);if(j==i)p.rightMargin=UiKit.dp(context,14);if(j<items.size()){ConsoleTree.Node n=items.get(j);LinearLayout b=WorkspaceView.consoleTile(context,n.label,n.icon,depth);b.setTag(tag(n));b.setId(View.generateViewId());b.setContentDescription(n.label);if(n.color!=0)((ImageView)b.getChildAt(0)).setColorFilter(n.color);((WorkspaceView.ConsoleKey)b).folder(n.folder);row.addView(b,p);b.setOnClickListener(v->open.accept(n));b.setOnLongClickListener(v->{if(context instanceof Activity)ConsoleEditor.options((Activity)context,tree,n.id,changed);return true;});}else row.addView(new View(context),p);}}
        if(items.isEmpty()) page.addView(UiKit.text(context,"No shortcuts here. Add them in Settings → Organise → Folders & shortcuts.",14,UiKit.MUTED));
    }
    // The built-in "tools" and "laboratory" folders keep their plain workspace tag.
    static String tag(ConsoleTree.Node node){return node.folder?(node.id.equals("tools")||node.id.equals("laboratory")?"workspace_":"workspace_folder:")+node.id:node.route.equals("files")?"workspace_files":"workspace_"+ConsoleModules.get(node.route).label.toLowerCase(Locale.ROOT);}
}
