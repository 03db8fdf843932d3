/*
 * Keeps the console home screen as a tree of folder and shortcut tiles, stored as versioned JSON
 * in SharedPreferences. Every read goes through all(). It decodes and upgrades the stored layout,
 * or builds defaults from the legacy per-page tiles when nothing is stored, then applies per-route
 * names kept under "module_names". Each mutation takes a fresh copy from all(), changes it and
 * passes it to save(), which encodes, re-decodes to validate and commits synchronously. Export and
 * import bundle the layout with related appearance preferences.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConsoleTree {
    static final String ROOT = "home", KEY = "layout_v2";
    /**
     * Both limits are enforced by decode for stored and imported layouts alike; MAX_BYTES counts
     * UTF-8 bytes.
     */
    static final int MAX_NODES = 512, MAX_BYTES = 256 * 1024;
    /**
     * Sibling order is the order of nodes in the flat list, which children returns. A folder has
     * an empty route and a shortcut's route names a module. color 0 means no colour; any other
     * value must be fully opaque.
     */
    static final class Node { String id, parent, route, label; int icon; boolean folder, hidden; int color;
        Node(String i, String p, String r, String l, int c, boolean f) { id=i; parent=p; route=r; label=l; icon=c; folder=f; } }

    private final Context context; private final SharedPreferences prefs; private String cachedRaw; private List<Node> cached;
    ConsoleTree(Context c) { context=c; prefs=c.getSharedPreferences("console_v1",Context.MODE_PRIVATE); }
    /**
     * With nothing stored, the defaults are rebuilt on each call and reach storage only when a
     * mutation saves them.
     */
    List<Node> all() { String raw=prefs.getString(KEY,null); if(raw==null)return named(defaults(false));
        // The string is decoded only when it differs from the one last decoded, so upgrades made
        // by decode are recomputed on read and persisted only by the next save.
        try { if(!raw.equals(cachedRaw)) {cached=decode(raw);cachedRaw=raw;} List<Node> copy=new ArrayList<>();
            // Callers get new Node objects, so edits made before a rejected save never alter the
            // cache.
            for(Node node:cached){Node n=new Node(node.id,node.parent,node.route,node.label,node.icon,node.folder);n.hidden=node.hidden;n.color=node.color;copy.add(n);} return named(copy); }
        catch(Exception error){throw new IllegalStateException("Console layout could not be read. Restore the saved layout or reset it in Settings.",error);} }
    private List<Node> named(List<Node> nodes) { try { JSONObject names=new JSONObject(prefs.getString("module_names","{}")); boolean changed=false;
            // A shortcut with no stored name gets its route's current default. That label is
            // recorded only when it differs from the module's built-in label, so unchanged names
            // stay out of the map.
            for(Node node:nodes)if(!node.folder&&!names.has(node.route)){String migrated=ModuleNames.currentDefault(node.route,node.label);node.label=migrated;if(!node.label.equals(ConsoleModules.get(node.route).label)){names.put(node.route,node.label);changed=true;}}
            // Stored names pass through the current-default mapping and then label(), so a stored
            // name over 48 characters makes the read fail.
            for(Node node:nodes)if(!node.folder&&names.has(node.route))node.label=label(ModuleNames.currentDefault(node.route,names.getString(node.route)));
            if(changed)prefs.edit().putString("module_names",names.toString()).apply(); return nodes; } catch(JSONException e){throw new IllegalStateException("Invalid module names",e);} }
    Node get(String id){for(Node n:all()) if(n.id.equals(id)) return n; return null;}
    boolean folder(String id){if(ROOT.equals(id))return true;Node node=get(id);return node!=null&&node.folder;}
    String title(String id){if(ROOT.equals(id))return "Home";Node node=get(id);return node==null?"Home":node.label;}
    List<Node> children(String parent,boolean visibleOnly){List<Node>out=new ArrayList<>();for(Node n:all())if(n.parent.equals(parent)&&(!visibleOnly||!n.hidden))out.add(n);return out;}

    /**
     * Page 0 goes under the root, and pages 1 and 2 go under the tools and laboratory folders.
     * placeholders picks the built-in label and icon tables instead of the user's legacy tiles;
     * restore uses it.
     */
    private List<Node> defaults(boolean placeholders){List<Node>out=new ArrayList<>();ConsolePreferences legacy=new ConsolePreferences(context);
        for(int page=0;page<3;page++){List<ConsolePreferences.Tile>tiles=new ArrayList<>();if(placeholders)for(int i=0;i<ConsolePreferences.LABELS[page].length;i++)tiles.add(new ConsolePreferences.Tile(i,ConsolePreferences.LABELS[page][i],ConsolePreferences.ICONS[page][i]));else tiles=legacy.tiles(page,false);
            // A tile routed to tools or laboratory becomes that folder, with the route as its id
            // and an empty route. Any other tile becomes a shortcut: route "patch" gives id
            // "shortcut-patch".
            String parent=page==0?ROOT:page==1?"tools":"laboratory";for(ConsolePreferences.Tile tile:tiles){String route=ConsolePreferences.KEYS[page][tile.id],id=route.equals("tools")||route.equals("laboratory")?route:"shortcut-"+route;boolean folder=id.equals(route);Node node=new Node(id,parent,folder?"":route,tile.label,tile.icon,folder);node.hidden=tile.hidden;out.add(node);}}
        out.add(new Node("shortcut-foh","tools","foh","FOH Planner",R.drawable.ic_fixture,false));
        reorganize(out);addDefaultShortcut(out,"lighting-wiki","light-lab");addDefaultShortcut(out,"ma3-manual","tools");return out;}
    /**
     * Adds nothing at MAX_NODES, when a shortcut for the route already exists, or when the target
     * folder is absent. The label and icon come from the module definition.
     */
    private static void addDefaultShortcut(List<Node>out,String route,String folder){if(out.size()>=MAX_NODES)return;boolean exists=false,folderExists=false;for(Node n:out){if(!n.folder&&n.route.equals(route))exists=true;if(n.folder&&n.id.equals(folder))folderExists=true;}if(!exists&&folderExists){ConsoleModules.Module m=ConsoleModules.get(route);out.add(new Node(unusedId(out,"shortcut-"+route),folder,route,m.label,m.icon,false));}}
    // Upgrades older layouts: ensures the Library Works and Light Lab folders exist and moves shortcuts into them.
    private static List<Node>reorganize(List<Node>out){List<String>home=new ArrayList<>();for(Node n:out)if(n.parent.equals(ROOT))home.add(n.id);boolean originalHome=home.equals(Arrays.asList("shortcut-fixtures","tools","laboratory","shortcut-files","shortcut-shows"));
        Node lab=null,toolsFolder=null;for(Node n:out){if(n.id.equals("laboratory")&&n.folder)lab=n;if(n.id.equals("tools")&&n.folder)toolsFolder=n;}
        if(lab==null){lab=new Node(unusedId(out,"laboratory"),ROOT,"","Library Works",R.drawable.ic_libraries,true);out.add(lab);}else if(lab.label.equals("Laboratory"))lab.label="Library Works";
        // Light Lab is inserted directly after the lab folder in the list.
        Node light=null;for(Node n:out)if(n.id.equals("light-lab")&&n.folder)light=n;if(light==null){light=new Node(unusedId(out,"light-lab"),ROOT,"","Light Lab",R.drawable.ic_palette,true);out.add(out.indexOf(lab)+1,light);}
        // Only stage, palettes and recipes shortcuts that keep their default ids and sit directly
        // in tools move to Light Lab, so copies and relocated tiles stay put.
        boolean benchExists=false;for(Node n:out){if(!n.folder&&n.route.equals("dictionary"))continue;if(!n.folder&&Arrays.asList("stage","palettes","recipes").contains(n.route)&&n.id.equals("shortcut-"+n.route)&&n.parent.equals("tools"))n.parent=light.id;if(!n.folder&&n.route.equals("text-import")&&n.label.equals("DMX Text Import"))n.label="DMX Text Create";}
        // Dictionary shortcuts are dropped, a bench shortcut is added only if none exists, and a
        // USB transfer shortcut is added under lab.
        out.removeIf(n->!n.folder&&n.route.equals("dictionary"));for(Node n:out)if(!n.folder&&n.route.equals("bench"))benchExists=true;if(!benchExists)out.add(new Node(unusedId(out,"shortcut-bench"),lab.id,"bench","DMX Test Bench",R.drawable.ic_choice_fader,false));out.add(new Node(unusedId(out,"shortcut-library-transfer"),lab.id,"usb","USB transfer",R.drawable.ic_import,false));
        // When tools holds exactly the legacy six in legacy order, they are re-appended as foh,
        // beam, patch, value, dip, usb. Moving them to the list end is what reorders them as
        // siblings.
        if(toolsFolder!=null){List<Node>toolsChildren=new ArrayList<>();for(Node n:out)if(n.parent.equals(toolsFolder.id))toolsChildren.add(n);if(toolsChildren.size()==6&&toolsChildren.stream().map(n->n.route).collect(Collectors.toList()).equals(Arrays.asList("usb","patch","value","dip","beam","foh"))){out.removeAll(toolsChildren);for(String route:Arrays.asList("foh","beam","patch","value","dip","usb"))for(Node n:toolsChildren)if(n.route.equals(route))out.add(n);}}
        if(originalHome){List<Node>add=new ArrayList<>();for(String id:Arrays.asList("laboratory","shortcut-fixtures","light-lab","tools","shortcut-files","shortcut-shows"))for(Node n:out)if(n.id.equals(id))add.add(n);out.removeAll(add);out.addAll(0,add);}return out;}
    /**
     * Tries base, then base-2, base-3 and so on: with laboratory and laboratory-2 taken, it
     * returns laboratory-3.
     */
    private static String unusedId(List<Node>nodes,String base){Set<String>ids=new HashSet<>();for(Node n:nodes)ids.add(n.id);String id=base;for(int i=2;ids.contains(id);i++)id=base+"-"+i;return id;}
    private static Node required(List<Node> nodes,String id){for(Node node:nodes)if(node.id.equals(id))return node;throw new IllegalArgumentException("Item no longer exists");}
    private static void parent(List<Node> nodes,String parent){if(!ROOT.equals(parent)&&!required(nodes,parent).folder)throw new IllegalArgumentException("Choose a folder");}
    /**
     * The 1–48 limit applies to the trimmed text, counted in UTF-16 units, and the trimmed value
     * is what gets stored.
     */
    private static String label(String value){String clean=value.trim();if(clean.isEmpty()||clean.length()>48)throw new IllegalArgumentException("Use 1–48 characters");return clean;}
    String addFolder(String parent,String label){List<Node>nodes=all();parent(nodes,parent);Node folder=new Node("folder-"+UUID.randomUUID(),parent,"",label(label),R.drawable.ic_folder,true);nodes.add(folder);save(nodes);return folder.id;}
    String addShortcut(String parent,String route){if(route.equals("dictionary"))throw new IllegalArgumentException("Function dictionary is available in Builder");List<Node>nodes=all();parent(nodes,parent);ConsoleModules.Module module=ConsoleModules.get(route);Node node=new Node("shortcut-"+UUID.randomUUID(),parent,route,ModuleNames.title(context,route),module.icon,false);nodes.add(node);save(nodes);return node.id;}
    /**
     * Names are kept per route. Renaming a shortcut relabels every shortcut with the same route
     * and records the name, while a folder rename touches only that node.
     */
    void edit(String id,String label,int icon,int color,boolean hidden){List<Node>nodes=all();Node node=required(nodes,id);String finalLabel=label(label);if(!validIcon(icon))throw new IllegalArgumentException("Unknown icon");JSONObject names;try{names=new JSONObject(prefs.getString("module_names","{}"));if(!node.folder&&!finalLabel.equals(node.label)){names.put(node.route,finalLabel);for(Node other:nodes)if(!other.folder&&other.route.equals(node.route))other.label=finalLabel;}}catch(JSONException error){throw new IllegalArgumentException(error);}node.label=finalLabel;node.icon=icon;node.color=color;node.hidden=hidden;save(nodes,names);}
    /**
     * Walks up from the target parent to the root, and reaching the moved folder means it would
     * contain itself. The index counts new siblings after removal: with siblings [a, b], index 1
     * inserts just before b and index 2 appends at the list end.
     */
    void move(String id,String parent,int index){List<Node>nodes=all();Node node=required(nodes,id);parent(nodes,parent);if(node.folder)for(String p=parent;!ROOT.equals(p);p=required(nodes,p).parent)if(p.equals(id))throw new IllegalArgumentException("A folder cannot contain itself");nodes.remove(node);List<Node>siblings=new ArrayList<>();for(Node n:nodes)if(n.parent.equals(parent))siblings.add(n);if(index<0||index>siblings.size())throw new IllegalArgumentException("Invalid position");node.parent=parent;int insert=index==siblings.size()?nodes.size():nodes.indexOf(siblings.get(index));nodes.add(insert,node);save(nodes);}
    /**
     * Only the node is deleted. Its direct children move to its parent and are spliced in at its
     * old list position, while deeper descendants stay under those children.
     */
    void remove(String id){List<Node>nodes=all();Node node=required(nodes,id);List<Node>children=new ArrayList<>();for(Node n:nodes)if(n.parent.equals(id)){n.parent=node.parent;children.add(n);}nodes.removeAll(children);int index=nodes.indexOf(node);nodes.remove(node);nodes.addAll(Math.min(index,nodes.size()),children);save(nodes);}
    void restore(){save(defaults(true),new JSONObject());}
    private void save(List<Node>nodes){try{save(nodes,new JSONObject(prefs.getString("module_names","{}")));}catch(JSONException error){throw new IllegalArgumentException(error);}}
    /**
     * Re-decoding the encoded text applies the same checks as a load, so a layout that could not
     * be read back throws instead of being stored. A failed commit is reported.
     */
    private void save(List<Node>nodes,JSONObject names){try{String raw=encode(nodes);decode(raw);ModuleNames.validate(names);if(!prefs.edit().putString(KEY,raw).putString("module_names",names.toString()).commit())throw new IllegalStateException("Could not save console layout");}catch(JSONException e){throw new IllegalArgumentException(e.getMessage(),e);}}

    static boolean validIcon(int icon){for(int known:ConsolePreferences.ICON_CHOICES)if(known==icon)return true;return icon==R.drawable.ic_fixture;}
    /**
     * Always written as version 4, with icons stored as ICON_CHOICES indexes instead of resource
     * ids.
     */
    private static String encode(List<Node>nodes)throws JSONException{JSONArray array=new JSONArray();for(Node n:nodes)array.put(new JSONObject().put("id",n.id).put("parent",n.parent).put("route",n.route).put("label",n.label).put("icon",iconKey(n.icon)).put("folder",n.folder).put("hidden",n.hidden).put("color",n.color));return new JSONObject().put("version",4).put("nodes",array).toString();}
    /**
     * A drawable missing from ICON_CHOICES is stored as index 0 and reads back as the first
     * choice.
     */
    private static int iconKey(int drawable){for(int i=0;i<ConsolePreferences.ICON_CHOICES.length;i++)if(drawable==ConsolePreferences.ICON_CHOICES[i])return i;return 0;}
    /**
     * Each node is checked first. Ids must match the pattern, be unique and not be the root;
     * folders need an empty route and shortcuts a known one; the icon index must be in range; the
     * colour must be 0 or have alpha 255. Every parent chain is then walked to the root, rejecting
     * cycles, missing or non-folder parents and more than 12 levels. Version 1 gets reorganize,
     * later versions only lose dictionary shortcuts, and versions below 3 and 4 gain the wiki and
     * manual shortcuts.
     */
    static List<Node> decode(String raw)throws JSONException{if(raw.getBytes(StandardCharsets.UTF_8).length>MAX_BYTES)throw new IllegalArgumentException("Layout exceeds 256 KB");JSONObject root=new JSONObject(raw);int version=root.getInt("version");if(version<1||version>4)throw new IllegalArgumentException("Unsupported layout version");JSONArray array=root.getJSONArray("nodes");if(array.length()>MAX_NODES)throw new IllegalArgumentException("Too many tiles");List<Node>out=new ArrayList<>();Map<String,Node>byId=new HashMap<>();for(int i=0;i<array.length();i++){JSONObject o=array.getJSONObject(i);String id=o.getString("id");if(id.equals(ROOT)||!id.matches("[A-Za-z0-9_-]{1,100}")||byId.containsKey(id))throw new IllegalArgumentException("Invalid tile identity");boolean folder=o.getBoolean("folder");String route=o.getString("route");if(folder?!route.isEmpty():!ConsoleModules.known(route))throw new IllegalArgumentException("Unknown destination");int icon=o.getInt("icon");if(icon<0||icon>=ConsolePreferences.ICON_CHOICES.length)throw new IllegalArgumentException("Invalid icon");Node node=new Node(id,o.getString("parent"),route,label(o.getString("label")),ConsolePreferences.ICON_CHOICES[icon],folder);node.hidden=o.getBoolean("hidden");node.color=o.optInt("color");if(node.color!=0&&(node.color>>>24)!=255)throw new IllegalArgumentException("Use an opaque colour");byId.put(id,node);out.add(node);}for(Node node:out){Set<String>seen=new HashSet<>();String parent=node.parent;while(!ROOT.equals(parent)){if(!seen.add(parent)||parent.equals(node.id))throw new IllegalArgumentException("Folder cycle");Node p=byId.get(parent);if(p==null||!p.folder)throw new IllegalArgumentException("Missing parent folder");parent=p.parent;if(seen.size()>12)throw new IllegalArgumentException("Use up to 12 folder levels");}}if(version==1){reorganize(out);if(out.size()>MAX_NODES)throw new IllegalArgumentException("Too many tiles after upgrading layout");}else out.removeIf(n->!n.folder&&n.route.equals("dictionary"));if(version<3)addDefaultShortcut(out,"lighting-wiki","light-lab");if(version<4)addDefaultShortcut(out,"ma3-manual","tools");return out;}

    String exportLayout()throws JSONException{return new JSONObject().put("format","lighting-assistant-console").put("version",1).put("layout",new JSONObject(encode(all()))).put("module_names",new JSONObject(prefs.getString("module_names","{}"))).put("surface",new ConsolePreferences(context).surface()).put("engraving",new ConsolePreferences(context).engraving()).put("selected_glow",ActiveGlow.level(context)).put("hazer_visible",context.getSharedPreferences("console_v1",Context.MODE_PRIVATE).getBoolean("hazer_visible",true)).put("hazer_density",context.getSharedPreferences("console_v1",Context.MODE_PRIVATE).getInt("hazer_density",1)).put("hazer_effect",HazerPreferences.read(context).json()).put("decorations",DecorPreferences.read(context).json()).toString(2);}
    /**
     * Checks everything importLayout writes without writing anything: glow 0–3, hazer density 0–2,
     * engraving up to 40 characters and a known surface.
     */
    static JSONObject validateImport(String raw)throws JSONException{if(raw.getBytes(StandardCharsets.UTF_8).length>MAX_BYTES)throw new IllegalArgumentException("Layout exceeds 256 KB");JSONObject root=new JSONObject(raw);if(!"lighting-assistant-console".equals(root.getString("format"))||root.getInt("version")!=1)throw new IllegalArgumentException("Not a console layout");decode(root.getJSONObject("layout").toString());JSONObject names=root.optJSONObject("module_names");ModuleNames.validate(names==null?new JSONObject():names);String surface=root.getString("surface"),engraving=root.getString("engraving");int glow=root.optInt("selected_glow",0);if(glow<0||glow>3)throw new IllegalArgumentException("Invalid glow level");if(root.has("hazer_visible")&&!(root.get("hazer_visible") instanceof Boolean))throw new IllegalArgumentException("Invalid hazer preference");HazerPreferences.parse(root.has("hazer_effect")?root.getJSONObject("hazer_effect"):new JSONObject());DecorPreferences decorations=root.has("decorations")?DecorPreferences.parse(root.getJSONObject("decorations")):new DecorPreferences();if(!root.has("decorations"))decorations.hazer=root.optBoolean("hazer_visible",true);int density=root.optInt("hazer_density",1);if(density<0||density>2)throw new IllegalArgumentException("Invalid hazer output");if(!ConsoleSurfaces.known(surface)||engraving.length()>40)throw new IllegalArgumentException("Invalid console settings");return root;}
    /**
     * The layout is stored as imported and upgraded on the next read. Without decorations,
     * hazer_visible sets the hazer flag, and every value is written in one commit.
     */
    void importLayout(String raw)throws JSONException{JSONObject root=validateImport(raw);String layout=root.getJSONObject("layout").toString();JSONObject names=root.optJSONObject("module_names");if(names==null)names=new JSONObject();String surface=root.getString("surface"),engraving=root.getString("engraving");int glow=root.optInt("selected_glow",0),density=root.optInt("hazer_density",1);HazerPreferences hazerEffect=HazerPreferences.parse(root.has("hazer_effect")?root.getJSONObject("hazer_effect"):new JSONObject());DecorPreferences decorations=root.has("decorations")?DecorPreferences.parse(root.getJSONObject("decorations")):new DecorPreferences();if(!root.has("decorations"))decorations.hazer=root.optBoolean("hazer_visible",true);if(!prefs.edit().putString(KEY,layout).putString("module_names",names.toString()).putString("surface",surface).putString("engraving",engraving).putInt("selected_glow",glow).putBoolean("hazer_visible",decorations.hazer).putString("home_decor_v1",decorations.json().toString()).putInt("hazer_density",density).putString("hazer_effect_v2",hazerEffect.json().toString()).commit())throw new IllegalStateException("Could not save layout");}}
