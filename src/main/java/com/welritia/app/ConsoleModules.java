/*
 * Static registry of the console modules, each with a key, label, icon, destination and, for
 * screen-launching modules, an Activity class and result code. The static initializer fills ALL,
 * an ordered read-only list, and BY_KEY, a read-only key lookup that also holds "dictionary".
 * Because of that, "dictionary" resolves through get and known but is absent from ALL, so it is
 * not offered where ALL is listed. A duplicate key in the list fails class initialisation.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConsoleModules {
    /**
     * Only ACTIVITY modules open their own screen; the others are hosted by the workspace.
     */
    enum Destination { FIXTURES, FILES, DICTIONARY, ACTIVITY }
    static final class Module {
        /**
         * resultCode is -1 for most entries; two entries carry other values.
         */
        final String key, label; final int icon; final Destination destination; final int resultCode;
        private final Class<?extends Activity> screen;
        Module(String key, String label, int icon, Destination destination, Class<?extends Activity> screen, int resultCode){this.key=key;this.label=label;this.icon=icon;this.destination=destination;this.screen=screen;this.resultCode=resultCode;}
        /**
         * Non-activity modules throw here; the calculator modules share CalculatorsActivity, so
         * their intent is built with their key, while other modules open their screen class
         * directly.
         */
        Intent intent(Context context){if(destination!=Destination.ACTIVITY)throw new IllegalStateException("This module is hosted by the workspace");return screen==CalculatorsActivity.class?CalculatorsActivity.intent(context,key):new Intent(context,screen);}
    }
    static final List<Module> ALL; private static final Map<String,Module> BY_KEY;
    private static void activity(List<Module> l,String key,String label,int icon,Class<?extends Activity> s,int code){l.add(new Module(key,label,icon,Destination.ACTIVITY,s,code));}
    static {
        List<Module> l=new ArrayList<>();
        // List order is the order in which shortcuts are offered in the add dialog.
        l.add(new Module("fixtures","Fixtures",R.drawable.ic_fixture,Destination.FIXTURES,null,-1));
        l.add(new Module("files","File browser",R.drawable.ic_folder,Destination.FILES,null,-1));
        activity(l,"continue","Continue",R.drawable.ic_undo,ContinueActivity.class,-1);
        activity(l,"shows","Shows",R.drawable.ic_list,ShowsActivity.class,-1);
        activity(l,"usb","USB transfer",R.drawable.ic_import,UsbTransferActivity.class,-1);
        activity(l,"patch","DMX Patch Calculator",R.drawable.ic_dmx_planner,CalculatorsActivity.class,-1);
        activity(l,"value","DMX Value Converter",R.drawable.ic_reorder,CalculatorsActivity.class,-1);
        activity(l,"dip","DIP Switch Calculator",R.drawable.ic_dip,CalculatorsActivity.class,-1);
        activity(l,"beam","Beam Calculator",R.drawable.ic_fixture,CalculatorsActivity.class,-1);
        activity(l,"stage","Stage",R.drawable.ic_stage,PaletteLabActivity.class,53);
        activity(l,"palettes","Palettes",R.drawable.ic_palette,StagePaletteManagerActivity.class,-1);
        activity(l,"recipes","Color Recipes",R.drawable.ic_recipe,ColorRecipesActivity.class,-1);
        activity(l,"lighting-wiki","Справочник по свету",R.drawable.ic_choice_note,LightingWikiActivity.class,-1);
        activity(l,"ma3-manual","grandMA3 Manual",R.drawable.ic_libraries,Ma3ManualActivity.class,-1);
        activity(l,"builder","Fixture Builder",R.drawable.ic_libraries,BuilderProjectsActivity.class,48);
        activity(l,"text-import","DMX Text Create",R.drawable.ic_import,DmxTextImportActivity.class,-1);
        activity(l,"bench","DMX Test Bench",R.drawable.ic_choice_fader,DmxBenchActivity.class,-1);
        activity(l,"foh","FOH Planner",R.drawable.ic_fixture,FohPlannerActivity.class,-1);
        // put returns the previous mapping, so a non-null result means a repeated key.
        ALL=Collections.unmodifiableList(l); Map<String,Module>m=new LinkedHashMap<>(); for(Module module:l) if(m.put(module.key,module)!=null) throw new IllegalStateException("Duplicate module key");
        // The dictionary entry is added after the duplicate check and only to the map.
        m.put("dictionary",new Module("dictionary","Function dictionary",R.drawable.ic_list,Destination.DICTIONARY,null,-1)); BY_KEY=Collections.unmodifiableMap(m);
    }
    /**
     * Unknown keys throw; callers can test with known first.
     */
    static Module get(String key){Module m=BY_KEY.get(key);if(m==null)throw new IllegalArgumentException("Unknown module: "+key);return m;}
    static boolean known(String key){return BY_KEY.containsKey(key);}
}
