/*
 * Holds the home-screen decoration settings and stores them as one JSON string under KEY in the
 * "console_v1" shared preferences. The hazer flag is also kept under its own "hazer_visible" key.
 * read parses the JSON and falls back to all defaults when it is missing or invalid, then lets
 * hazer_visible override the hazer flag. save writes both keys in one edit.
 */
package com.welritia.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class DecorPreferences {
    static final String KEY="home_decor_v1";
    boolean enabled=true,truss=true,blinder=true,strobe=true,hazer=true,floor=true;
    int brightness=100,glow=100,speed=100,white=100;
    RgbEffects effect=RgbEffects.OFF;
    String model="led";

    /**
     * Any exception from parse, such as a wrong type or an unknown model, throws away the whole
     * stored object, not just the bad field. The separate hazer_visible value always wins over the
     * one inside the JSON.
     */
    static DecorPreferences read(Context context){
        DecorPreferences value;
        try{value=parse(new JSONObject(context.getSharedPreferences("console_v1",0).getString(KEY,"{}")));}
        catch(Exception ignored){value=new DecorPreferences();}
        value.hazer=context.getSharedPreferences("console_v1",0).getBoolean("hazer_visible",value.hazer);
        return value;
    }

    /**
     * Missing keys take the defaults shown. Numbers go through HazerPreferences.number with their
     * own default and bounds, such as 100 and 10..300 for speed. The effect is read as a
     * non-negative id and mapped through RgbEffects.fromStoredId.
     */
    static DecorPreferences parse(JSONObject json)throws JSONException{
        DecorPreferences value=new DecorPreferences();
        value.enabled=bool(json,"enabled",true);
        value.truss=bool(json,"truss",true);
        value.blinder=bool(json,"blinder",true);
        value.strobe=bool(json,"strobe",true);
        value.hazer=bool(json,"hazer",true);
        value.floor=bool(json,"floor",true);
        value.brightness=HazerPreferences.number(json,"brightness",100,0,100);
        value.glow=HazerPreferences.number(json,"glow",100,0,200);
        value.speed=HazerPreferences.number(json,"speed",100,10,300);
        value.white=HazerPreferences.number(json,"white",100,0,100);
        value.effect=RgbEffects.fromStoredId(HazerPreferences.number(json,"effect",0,0,Integer.MAX_VALUE));
        value.model=json.optString("model","led");
        if(!value.model.equals("led")&&!value.model.equals("atomic"))throw new IllegalArgumentException("Unknown decorative strobe");
        return value;
    }

    /**
     * Only real JSON booleans are accepted. A string such as "true", which getBoolean alone would
     * coerce, throws IllegalArgumentException instead.
     */
    static boolean bool(JSONObject json,String key,boolean fallback)throws JSONException{
        if(!json.has(key))return fallback;
        if(!(json.get(key) instanceof Boolean))throw new IllegalArgumentException("Invalid decoration "+key);
        return json.getBoolean(key);
    }

    /**
     * Uses the same keys that parse reads, so save followed by read gives back equal values. The
     * checked exception is rethrown unchecked.
     */
    JSONObject json(){
        JSONObject value=new JSONObject();
        try{value.put("enabled",enabled).put("truss",truss).put("blinder",blinder).put("strobe",strobe)
                .put("hazer",hazer).put("floor",floor).put("brightness",brightness).put("glow",glow)
                .put("speed",speed).put("white",white).put("effect",effect.storedId).put("model",model);}
        catch(JSONException e){throw new IllegalStateException(e);}
        return value;
    }

    void save(Context context){
        context.getSharedPreferences("console_v1",0).edit().putString(KEY,json().toString())
                .putBoolean("hazer_visible",hazer).apply();
    }
}
