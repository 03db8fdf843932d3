/*
 * Holds the app's ten colour roles and its named presets, and stores the roles in the
 * "app_palette_v1" preferences as a JSON object of #RRGGBB strings. read starts from the Default
 * preset and overlays any stored roles. save writes all ten roles; activate then copies them into
 * the static colour fields of UiKit and CardBackdrop and bumps a revision counter, while load
 * applies the stored colours without bumping it. window and tintControls push the current UiKit
 * colours into the system bars and standard widgets.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class AppPalette{
    /**
     * Array index is the role index everywhere: KEYS[i], LABELS[i], each preset's i-th colour and
     * the field that apply assigns from v[i] all refer to the same role.
     */
    static final String[] KEYS=new String[]{"background","surface","control","selected","text","secondary","selected_text","icons","divider","shadow"};
    static final String[] LABELS=new String[]{"Background","Panels","Inactive controls","Selected background","Primary text","Secondary text","Selected text","Icons","Dividers","Shadows"};
    static final Map<String,int[]>PRESETS=new LinkedHashMap<>();
    static{
        // Each string holds ten six-digit hex colours in KEYS order; parsing them with a leading
        // "#" gives opaque colours.
        preset("Default","040609 11161D 0A0E14 19202A EDF2F8 98A4B5 A6C7DA BBC6D2 1E252F 000000");
        preset("ma3","0B0D10 1B2027 12171D 3C3A2F E5E8EB A0A8B0 E5CB75 B8C3CD 303640 000000");
        preset("ma2","050914 101B2B 0A1220 1A365F E3EAF8 93A5C0 B7D8FF BBA6F8 243650 000208");
        preset("Cyberpunk 2077","080B17 17172E 101024 3D3911 E3E8F4 939AB8 F2E64B 39D8E6 36344D 03000C");
        preset("Matrix","020704 091B0D 061209 166331 CBEAD1 7EA98A C6FFAD 55D884 1C4428 000200");
        preset("Blade Runner 2049","160D09 2D1A12 21120E A04418 F3D9C0 BA907B FFE3A8 ECB278 513020 070200");
        preset("Tron Legacy","030B12 0A1A29 07121D 125574 D6EDF4 719BAC A2F4FF 5EDDF3 164051 00050A");
        preset("Dune","15110C 2A2216 1E190F 756039 EEDFC0 B2A080 FFE8AA D2BE97 463823 070400");
        preset("Alien · Nostromo","080C0A 18201B 101711 444C25 D9DCCA 91A08A F2EF9D B3C6A9 2D392D 010301");
        preset("Evangelion","0C0817 21152F 160D23 642F94 E7DCF3 A799B9 C6F84B B9F252 3E2A53 040007");
        preset("Portal","050C12 10202C 09141D 793800 E1EDF6 8EA7BC FFE5BD 63D6FF 243E50 000206");
        preset("Twin Peaks","100605 28100E 1B0A09 8B3329 F0E1C9 B99D89 FFF0CB D3B38B 50251F 030000");
        preset("Grand Budapest","140811 2B1323 1D0B17 713255 F3DDEB B58CA4 FFE3F2 83C8C1 4B253E 070105");
        preset("Hotline Miami","080B16 17152D 0E1023 722065 ECE1F7 A394B8 FFE5FB 46E3D0 342442 03010A");
        preset("Akira","0C0506 211014 14080B 8B1528 F5E5E7 B58C94 FFE9ED F3B44D 42222A 020001");
        preset("Control","070708 19191D 101014 7D1424 EAE7EB A69FA9 FFE8ED D0C4D3 353039 000000");
        preset("Hades","0C070D 211122 160B18 513223 F5E5E9 B39AA6 FFE4AE E795C6 3E2638 030104");
        preset("Ghost in the Shell","030D12 0C222A 071820 155149 DCEEEA 7CAAA6 C4FFF0 E2B777 1C4148 000305");
    }
    /**
     * Incremented on each activate and read through revision(), so comparing two readings shows
     * whether the palette changed in between.
     */
    private static long revision;
    private static void preset(String name,String colors){String[]p=colors.split(" ");int[]v=new int[10];
        for(int i=0;i<10;i++)v[i]=Color.parseColor("#"+p[i]);PRESETS.put(name,v);}
    /**
     * One try covers the whole loop, so a malformed role stops it: if "text" is bad, roles 0-3
     * keep their stored values and roles 4-9 stay at Default.
     */
    static int[]read(Context c){int[]v=PRESETS.get("Default").clone();try{JSONObject o=new JSONObject(
        c.getSharedPreferences("app_palette_v1",Context.MODE_PRIVATE).getString("colors","{}"));
        for(int i=0;i<KEYS.length;i++)if(o.has(KEYS[i]))v[i]=parse(o.getString(KEYS[i]));}catch(Exception ignored){}return v;}
    static void save(Context c,int[]v,String preset){
        if(v.length!=10)throw new IllegalArgumentException("Ten color roles are required");
        try{JSONObject o=new JSONObject();
            for(int i=0;i<10;i++)o.put(KEYS[i],hex(v[i]));
            c.getSharedPreferences("app_palette_v1",Context.MODE_PRIVATE).edit()
                .putString("colors",o.toString()).putString("preset",preset).remove("active_theme_id").commit();
            activate(v);
        }catch(Exception e){throw new IllegalStateException(e);}
    }
    static void activate(int[]v){apply(v);revision++;}
    static void load(Context c){apply(read(c));}
    static long revision(){return revision;}
    private static void apply(int[]v){UiKit.BG=v[0];UiKit.PANEL=v[1];UiKit.INACTIVE=v[2];UiKit.PANEL2=v[3];
        UiKit.TEXT=v[4];UiKit.MUTED=v[5];UiKit.ACCENT=v[6];UiKit.ICONS=v[7];UiKit.LINE=v[8];UiKit.SHADOW=v[9];
        // HEADER sits 55% of the way from background to panel colour; CONTENT is the background
        // darkened 65% toward black.
        CardBackdrop.HEADER=mix(v[0],v[1],.55f);CardBackdrop.CONTENT=mix(v[0],0xff000000,.65f);}
    /**
     * Accepts only "#" followed by exactly six hex digits, so forms with an alpha channel are
     * rejected.
     */
    static int parse(String v){if(!v.matches("#[0-9a-fA-F]{6}"))throw new IllegalArgumentException("Use #RRGGBB");
        return Color.parseColor(v);}
    /**
     * Drops alpha, so 0xFF11161D becomes "#11161D".
     */
    static String hex(int color){return String.format(Locale.ROOT,"#%06X",color&0xFFFFFF);}
    /**
     * Linear blend per channel with an opaque result: weight 0 gives a and 1 gives b; black mixed
     * with white at .55 gives red round(255×.55)=140.
     */
    static int mix(int a,int b,float weight){return Color.rgb(
        Math.round(Color.red(a)*(1-weight)+Color.red(b)*weight),
        Math.round(Color.green(a)*(1-weight)+Color.green(b)*weight),
        Math.round(Color.blue(a)*(1-weight)+Color.blue(b)*weight));}
    static void window(Activity activity){activity.getWindow().setStatusBarColor(UiKit.BG);
        activity.getWindow().setNavigationBarColor(UiKit.BG);
        int flags=activity.getWindow().getDecorView().getSystemUiVisibility();
        // Luminance weights applied to the raw channel values; the Default background 040609
        // scores about (0.85+4.29+0.65)/255≈0.02, so the bars keep light icons.
        boolean light=brightness(UiKit.BG)>.5f;
        activity.getWindow().getDecorView().setSystemUiVisibility(light
            ?(flags|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
            :(flags&~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR&~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));}
    static float brightness(int color){return (Color.red(color)*.2126f
        +Color.green(color)*.7152f+Color.blue(color)*.0722f)/255f;}
    /**
     * ColorStateList uses the first spec that matches, so checked views get the accent and the
     * empty spec catches every other state.
     */
    static ColorStateList toggle(){return new ColorStateList(
        new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},
        new int[]{UiKit.ACCENT,UiKit.MUTED});}
    static void tintControls(View view){
        if(view instanceof CompoundButton)((CompoundButton)view).setButtonTintList(toggle());
        // A Switch is also a CompoundButton, so it receives the button tint above as well as these
        // thumb and track tints.
        if(view instanceof Switch){
            Switch item=(Switch)view;item.setThumbTintList(toggle());
            item.setTrackTintList(ColorStateList.valueOf(UiKit.PANEL2));
        }
        if(view instanceof SeekBar){
            SeekBar item=(SeekBar)view;item.setProgressTintList(ColorStateList.valueOf(UiKit.ACCENT));
            item.setThumbTintList(ColorStateList.valueOf(UiKit.ACCENT));
        }
        // Recurses through every descendant, tinting nested controls in one call.
        if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)
            tintControls(((ViewGroup)view).getChildAt(i));
    }
    /**
     * Replaces the alpha byte; value should be 0..255, so alpha(0xFFA6C7DA,128) gives 0x80A6C7DA.
     */
    static int alpha(int color,int value){return (color&0xFFFFFF)|(value<<24);}
}
