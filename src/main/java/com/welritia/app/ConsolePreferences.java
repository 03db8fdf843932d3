/*
 * Keeps the console's per-group tile order, custom labels, icon choices and hidden flags in a
 * shared-preferences file, along with a free-text engraving and a chosen surface name. Static
 * tables give each group its module keys and the default label and icon for each key. tiles()
 * merges a group's stored JSON with those defaults, save() writes a tile list back as JSON, and
 * move() reads the full list, reorders it and saves it again. Only reset() clears every stored
 * value at once.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConsolePreferences {
    static final String[] GROUPS = {"Home", "Tools", "Laboratory"};
    /**
     * Each row holds one group's module keys, indexed like GROUPS; a tile's id is its index in its
     * row, and the stored layout refers to tiles by these key strings. KEYS must be declared
     * before LABELS and ICONS because static fields are initialised in textual order.
     */
    static final String[][] KEYS = {{"fixtures","tools","laboratory","files","shows"},{"usb","patch","value","dip","beam","stage","palettes","recipes"},{"builder","text-import","dictionary"}};
    /**
     * Built once from KEYS; the group keys "tools" and "laboratory" get fixed labels and icons,
     * and every other key takes them from ConsoleModules.
     */
    static final String[][] LABELS = defaultLabels();
    static final int[][] ICONS = defaultIcons();
    /**
     * Display names for the icon picker, in the same order as ICON_CHOICES.
     */
    static final String[] ICON_NAMES = {"Fixture","Tools","Library","Folder","List","USB","Patch","DIP","Stage","Palette","Recipe","Star","Info","Converter","Spot","Wash","Beam","Fresnel","LED bar","Strobe","Followspot","Gobo","Prism","Shutter","Truss","Rigging","Curtain","Haze","Camera","Microphone","Fader","Encoder","Cable","DMX plug","Network","Ethernet","Battery","Power","Flashlight","Ruler","Clock","Calendar","Notes","Road case","Save","Chart","Cube","Layers","Nodes","Wave","Spectrum","Flask","Atom","Target","Orbit","Moon","Sun","Lightning","Cat","Rocket","Skull","Alien","Cassette","Headphones"};
    /**
     * The stored "icon" value is an index into this array, not a drawable id.
     */
    static final int[] ICON_CHOICES = {R.drawable.ic_fixture,R.drawable.ic_tools,R.drawable.ic_libraries,R.drawable.ic_folder,R.drawable.ic_list,R.drawable.ic_import,R.drawable.ic_dmx_planner,R.drawable.ic_dip,R.drawable.ic_stage,R.drawable.ic_palette,R.drawable.ic_recipe,R.drawable.ic_star,R.drawable.ic_info,R.drawable.ic_reorder,R.drawable.ic_choice_spot,R.drawable.ic_choice_wash,R.drawable.ic_choice_beam,R.drawable.ic_choice_fresnel,R.drawable.ic_choice_ledbar,R.drawable.ic_choice_strobe,R.drawable.ic_choice_follow,R.drawable.ic_choice_gobo,R.drawable.ic_choice_prism,R.drawable.ic_choice_shutter,R.drawable.ic_choice_truss,R.drawable.ic_choice_rigging,R.drawable.ic_choice_curtain,R.drawable.ic_choice_haze,R.drawable.ic_choice_camera,R.drawable.ic_choice_microphone,R.drawable.ic_choice_fader,R.drawable.ic_choice_encoder,R.drawable.ic_choice_cable,R.drawable.ic_choice_dmx,R.drawable.ic_choice_network,R.drawable.ic_choice_ethernet,R.drawable.ic_choice_battery,R.drawable.ic_choice_power,R.drawable.ic_choice_flashlight,R.drawable.ic_choice_ruler,R.drawable.ic_choice_clock,R.drawable.ic_choice_calendar,R.drawable.ic_choice_note,R.drawable.ic_choice_case,R.drawable.ic_choice_save,R.drawable.ic_choice_chart,R.drawable.ic_choice_cube,R.drawable.ic_choice_layers,R.drawable.ic_choice_nodes,R.drawable.ic_choice_wave,R.drawable.ic_choice_spectrum,R.drawable.ic_choice_flask,R.drawable.ic_choice_atom,R.drawable.ic_choice_target,R.drawable.ic_choice_orbit,R.drawable.ic_choice_moon,R.drawable.ic_choice_sun,R.drawable.ic_choice_bolt,R.drawable.ic_choice_cat,R.drawable.ic_choice_rocket,R.drawable.ic_choice_skull,R.drawable.ic_choice_alien,R.drawable.ic_choice_tape,R.drawable.ic_choice_headphones};
    final SharedPreferences prefs; ConsolePreferences(android.content.Context c){prefs=c.getSharedPreferences("console_v1",0);}
    private static String[][] defaultLabels(){String[][] v=new String[KEYS.length][];for(int g=0;g<KEYS.length;g++){v[g]=new String[KEYS[g].length];for(int id=0;id<KEYS[g].length;id++){String key=KEYS[g][id];v[g][id]=key.equals("tools")?"Tools":key.equals("laboratory")?"Laboratory":ConsoleModules.get(key).label;}}return v;}
    private static int[][] defaultIcons(){int[][] v=new int[KEYS.length][];for(int g=0;g<KEYS.length;g++){v[g]=new int[KEYS[g].length];for(int id=0;id<KEYS[g].length;id++){String key=KEYS[g][id];v[g][id]=key.equals("tools")?R.drawable.ic_tools:key.equals("laboratory")?R.drawable.ic_libraries:ConsoleModules.get(key).icon;}}return v;}
    /**
     * Items are resolved by "key" when present, else by a numeric "id"; ids out of range or
     * already seen are skipped, and unparsable JSON counts as an empty list. A label override
     * applies only if, once trimmed, it is 1 to 32 characters long. Any id not found in storage is
     * then appended in its default order. For example, stored
     * [{"key":"files"},{"key":"fixtures","hidden":true}] in group 0 gives ids 3, 0, 1, 2, 4, and
     * with visibleOnly set, id 0 is removed.
     */
    List<Tile> tiles(int group,boolean visibleOnly){List<Tile> result=new ArrayList<>();Set<Integer>seen=new HashSet<>();JSONArray items;try{items=new JSONArray(prefs.getString("group"+group,"[]"));}catch(Exception ignored){items=new JSONArray();}for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i);if(it==null)continue;int id=it.has("key")?Arrays.asList(KEYS[group]).indexOf(it.optString("key")):it.optInt("id",-1);if(id<0||id>=LABELS[group].length||!seen.add(id))continue;Tile t=new Tile(id,LABELS[group][id],ICONS[group][id]);String label=it.optString("label").trim();if(!label.isEmpty()&&label.length()<=32)t.label=label;int icon=it.optInt("icon",-1);if(icon>=0&&icon<ICON_CHOICES.length)t.icon=ICON_CHOICES[icon];t.hidden=it.optBoolean("hidden");result.add(t);}for(int id=0;id<LABELS[group].length;id++)if(!seen.contains(id))result.add(new Tile(id,LABELS[group][id],ICONS[group][id]));if(visibleOnly)result.removeIf(t->t.hidden);return result;}
    /**
     * The icon index is found by searching ICON_CHOICES and keeps the last match; a drawable not
     * in that array is written as -1, so tiles() falls back to the default icon. A tile id outside
     * KEYS[group] throws ArrayIndexOutOfBoundsException.
     */
    void save(int group,List<Tile>tiles){JSONArray items=new JSONArray();for(Tile tile:tiles){int icon=-1;for(int i=0;i<ICON_CHOICES.length;i++)if(ICON_CHOICES[i]==tile.icon)icon=i;try{items.put(new JSONObject().put("key",KEYS[group][tile.id]).put("label",tile.label).put("icon",icon).put("hidden",tile.hidden));}catch(JSONException e){throw new IllegalStateException(e);}}prefs.edit().putString("group"+group,items.toString()).apply();}
    /**
     * index is a position in the full list, hidden tiles included, and must be below its size; the
     * moved tile is removed before being reinserted, so later tiles shift up by one.
     */
    void move(int group,int tile,int index){List<Tile>tiles=tiles(group,false);Tile selected=null;for(Tile it:tiles)if(it.id==tile)selected=it;if(selected==null||index<0||index>=tiles.size())throw new IllegalArgumentException("Unknown tile");tiles.remove(selected);tiles.add(index,selected);save(group,tiles);}
    /**
     * The engraving is stored trimmed; over 40 characters throws without writing anything.
     */
    String engraving(){return prefs.getString("engraving","");}void engraving(String value){String trimmed=value.trim();if(trimmed.length()>40)throw new IllegalArgumentException("Use up to 40 characters");prefs.edit().putString("engraving",trimmed).apply();}
    /**
     * A stored name that ConsoleSurfaces no longer knows reads back as "classic".
     */
    String surface(){String value=prefs.getString("surface","classic");return ConsoleSurfaces.known(value)?value:"classic";}
    void surface(String value){if(!ConsoleSurfaces.known(value))throw new IllegalArgumentException("Unknown surface");prefs.edit().putString("surface",value).apply();}
    /**
     * Clears every key in this preferences file: all group layouts, the engraving and the surface.
     */
    void reset(){prefs.edit().clear().apply();}
    /**
     * id is fixed; label, icon and hidden are changed in place by callers and then persisted
     * through save().
     */
    static final class Tile{final int id;String label;int icon;boolean hidden;Tile(int id,String label,int icon){this.id=id;this.label=label;this.icon=icon;}}
}
