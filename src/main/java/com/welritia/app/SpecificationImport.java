/*
 * Turns the text of a Specifications JSON v1 file into a sorted list of facts, each with a stable
 * key, then writes the chosen facts into one fixture's spec rows. The constructor does all parsing
 * and checks. It keeps a copy of the fixture's specs as they were when the preview was built.
 * apply writes only if the stored specs still serialize the same as that copy. applyWithReceipt
 * saves the pretty-printed JSON to a file first, then applies the facts and records the file in
 * one transaction, and deletes the file if anything fails.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Import of a Specifications JSON v1 file into a fixture's specification list. */
final class SpecificationImport {
    /**
     * Each row holds a stable key, a display name and comma-separated aliases, which may be empty.
     * The row's index is its sort rank, so reordering rows changes the import and position order.
     */
    static final String[][] FIELDS={
            {"weight","Weight","mass,net weight,вес,масса"},
            {"power_consumption","Power consumption","max power consumption,power draw,потребляемая мощность,потребление"},
            {"light_output","Light output","luminous flux,lumens,световой поток"},
            {"pan_range","Pan range","pan,pan movement,угол пан"},
            {"tilt_range","Tilt range","tilt,tilt movement,угол тилт"},
            {"light_source","Light source","source,источник света"},
            {"led_type","LED type","emitter type,тип диодов"},
            {"led_count","LED count","number of leds,emitter count,количество диодов"},
            {"led_power","LED power per emitter","led power,emitter power,мощность диода"},
            {"source_power","Source power","lamp power,мощность источника"},
            {"beam_angle","Beam angle","beam range,угол луча"},
            {"zoom_range","Zoom range","zoom,угол зума"},
            {"field_angle","Field angle","field range"},
            {"cri","CRI","color rendering index"},
            {"color_temperature","Color temperature","cct,white temperature,температура белого"},
            {"cto_range","CTO range","cto"},
            {"cri_r9","CRI R9","r9"},{"tlci","TLCI",""},{"tm30_rf","TM-30 Rf","tm30 rf"},{"tm30_rg","TM-30 Rg","tm30 rg"},{"illuminance","Illuminance","lux,освещенность"},
            {"measurement_distance","Measurement distance","throw distance"},{"color_system","Color system","colour system,цветовая система"},{"color_wheel","Color wheel","colour wheel"},
            {"gobos_effects","Gobos / effects","gobos,effects,гобо / эффекты"},{"strobe_rate","Strobe rate","strobe frequency"},{"dimmer_resolution","Dimmer resolution",""},
            {"ip_rating","IP rating","ip,степень защиты ip"},{"dimensions","Dimensions","size,габариты"},{"width","Width",""},{"height","Height",""},{"depth","Depth",""},
            {"voltage","Voltage","input voltage"},{"frequency","Frequency","mains frequency"},{"current","Current",""},{"power_factor","Power factor",""},
            {"power_connectors","Power connectors",""},{"dmx_connectors","DMX connectors",""},{"control_protocols","Control protocols","протоколы управления"},{"wireless_control","Wireless control",""},
            {"cooling","Cooling",""},{"fan_modes","Fan modes",""},{"noise_level","Noise level",""},{"operating_temperature","Operating temperature",""},{"max_ambient_temperature","Maximum ambient temperature",""},
            {"source_lifetime","Light source lifetime","led lifetime,lamp lifetime"},{"mounting","Mounting",""}
    };
    /**
     * 256 × 1024 = 262144 bytes, counted in UTF-8 after the BOM and any code fence are removed.
     */
    static final int MAX_BYTES=256*1024;
    /**
     * Lowercases with the root locale, folds ё to е and drops every character that is not a letter
     * or digit. For example, "Net Weight" becomes "netweight" and "TM-30 Rf" becomes "tm30rf".
     */
    static String normalize(String s){return s.toLowerCase(Locale.ROOT).replace('ё','е').replaceAll("[^\\p{L}\\p{N}]","");}
    /**
     * The first FIELDS row whose key, name or alias normalizes to the same text wins. Empty
     * aliases are skipped, because "".split(",") yields one empty string. Anything else becomes a
     * custom key, e.g. "Beam Shape" becomes "custom:beamshape", and empty input becomes "custom:".
     */
    static String key(String source){
        String value=normalize(source);
        for(String[] field:FIELDS){
            if(value.equals(normalize(field[0]))||value.equals(normalize(field[1]))) return field[0];
            for(String alias:field[2].split(",")) if(!alias.isEmpty()&&value.equals(normalize(alias))) return field[0];
        }
        return "custom:"+value;
    }
    /**
     * Custom keys get FIELDS.length, so they sort after every known field.
     */
    static int rank(String source){
        String stableKey=key(source);
        for(int i=0;i<FIELDS.length;i++) if(FIELDS[i][0].equals(stableKey)) return i;
        return FIELDS.length;
    }
    /**
     * Known keys always get their canonical display name; custom keys keep the fallback.
     */
    static String name(String stableKey,String fallback){
        for(String[] field:FIELDS) if(field[0].equals(stableKey)) return field[1];
        return fallback;
    }

    static final class Fact {
        String key,name,value,unit,context,page,evidence;
        /**
         * This string is what gets compared for duplicates and what gets stored as the spec value.
         */
        String display(){return SpecUnits.join(value,unit)+(context.isEmpty()?"":" · "+context);}
    }
    final String json,manufacturer,model,document;
    final List<Fact> facts=new ArrayList<>();
    final List<LibraryDb.FixtureSpec> baseline;

    SpecificationImport(String raw,List<LibraryDb.FixtureSpec> baseline) throws Exception{
        String source=raw.trim();
        if(source.startsWith("\uFEFF"))source=source.substring(1).trim();
        // Accepts a Markdown fence such as a first line "```json" and a closing "```". The whole
        // first line is dropped. It throws if there is no newline or no closing fence.
        if(source.startsWith("```")){
            int lineEnd=source.indexOf('\n'); if(lineEnd<0||!source.endsWith("```")) throw new IllegalArgumentException("Invalid JSON block");
            source=source.substring(lineEnd+1,source.length()-3).trim();
        }
        if(source.getBytes(StandardCharsets.UTF_8).length>MAX_BYTES) throw new IllegalArgumentException("Specifications JSON exceeds 256 KB");
        // json holds a re-serialized copy with two-space indent, not the raw input. This copy is
        // what applyWithReceipt saves.
        JSONObject root=new JSONObject(source); json=root.toString(2);
        if(!"lighting-assistant-specs".equals(root.getString("format"))||root.getInt("schema_version")!=1) throw new IllegalArgumentException("Use a Specifications JSON v1 file, not a DMX library JSON");
        manufacturer=bounded(root.optString("manufacturer"),200); model=bounded(root.optString("model"),200);
        JSONObject doc=root.optJSONObject("document"); document=doc==null?"":bounded(doc.optString("title"),400);
        // The limit counts all entries, including ones skipped below for empty values.
        JSONArray values=root.getJSONArray("specifications"); if(values.length()>100) throw new IllegalArgumentException("Use up to 100 specifications per import");
        Map<String,Fact> seen=new HashMap<>();
        for(int i=0;i<values.length();i++){
            // org.json's isNull is also true when "value" is absent, so missing and null values
            // are both skipped.
            JSONObject item=values.getJSONObject(i); if(item.isNull("value")) continue;
            // Booleans, arrays and objects are rejected. Numbers go through String.valueOf, so
            // 12.5 becomes "12.5".
            Object rawValue=item.get("value"); if(!(rawValue instanceof String)&&!(rawValue instanceof Number)) throw new IllegalArgumentException("Specification value must be text or a number");
            String value=bounded(String.valueOf(rawValue),1000);
            // Placeholders are matched after normalizing: "N/A" becomes "na" and "не указано"
            // becomes "неуказано".
            if(value.isEmpty()||Arrays.asList("unknown","notspecified","notstated","неуказано","na").contains(normalize(value))) continue;
            // If "key" is unknown, the key is taken from the name. For example,
            // {"key":"lm","name":"Luminous flux"} maps to light_output instead of custom:lm.
            String specName=bounded(item.optString("name",item.optString("key")),120),stable=key(item.optString("key",specName)); if(stable.startsWith("custom:"))stable=key(specName);
            // If both name and key are blank, the key is "custom:" and the name is empty, so the
            // import fails.
            Fact fact=new Fact(); fact.key=stable; fact.name=name(stable,specName); if(fact.name.isEmpty()||stable.equals("custom:")) throw new IllegalArgumentException("A specification needs a name");
            fact.value=value; fact.unit=unit(bounded(item.optString("unit"),24)); fact.context=bounded(item.optString("context"),400);
            JSONObject evidence=item.optJSONObject("evidence"); fact.page=evidence==null?"":bounded(evidence.optString("page"),80); fact.evidence=evidence==null?"":bounded(evidence.optString("text"),1000);
            // A repeat of the same stable key is allowed only when its display text matches the
            // first one exactly. The first occurrence is kept.
            Fact previous=seen.putIfAbsent(stable,fact);
            if(previous!=null&&!previous.display().equals(fact.display())) throw new IllegalArgumentException("Conflicting values for "+fact.name+". Combine variants into one value with context.");
            if(previous==null) facts.add(fact);
        }
        if(facts.isEmpty()) throw new IllegalArgumentException("No populated specifications found");
        // List.sort is stable, so custom facts, which all rank FIELDS.length, keep their input
        // order.
        facts.sort(Comparator.comparingInt(f->rank(f.name)));
        this.baseline=new ArrayList<>(baseline);
    }
    /**
     * Trims the value and rejects anything over max UTF-16 chars; it never truncates.
     */
    private static String bounded(String source,int max){String value=source.trim();if(value.length()>max)throw new IllegalArgumentException("A specification field exceeds "+max+" characters");return value;}
    /**
     * Matching ignores case. Unknown units are returned trimmed with their original case, and
     * "none" becomes an empty unit.
     */
    private static String unit(String input){switch(input.toLowerCase(Locale.ROOT)){case "kgs": return "kg";case "lbs": return "lb";case "watts": return "W";case "kw": return "kW";case "deg": case "degrees": return "°";case "kelvin": return "K";case "lux": return "lx";case "lumens": return "lm";case "none": return "";default: return input;}}

    /**
     * Finds existing rows by key, not by exact name. An existing "Luminous flux" row therefore
     * matches a light_output fact.
     */
    List<LibraryDb.FixtureSpec> matches(Fact fact){
        ArrayList<LibraryDb.FixtureSpec> result=new ArrayList<>();
        for(LibraryDb.FixtureSpec spec:baseline) if(key(spec.name).equals(fact.key)) result.add(spec);
        return result;
    }
    /**
     * True only when exactly one existing row matches and its stored value equals this fact's
     * display text.
     */
    boolean same(Fact fact){List<LibraryDb.FixtureSpec>match=matches(fact);return match.size()==1&&match.get(0).value.equals(fact.display());}
    /**
     * A file without a model matches any fixture. Otherwise names are compared after normalizing,
     * so "Spot 300-X" equals "spot 300 x".
     */
    boolean modelMatches(String current){return model.isEmpty()||normalize(model).equals(normalize(current));}

    /** Serialized id, name and value of each spec, used to detect changes since the preview. */
    private static String signature(List<LibraryDb.FixtureSpec>specs){StringBuilder s=new StringBuilder();for(LibraryDb.FixtureSpec spec:specs)s.append(spec.id).append(':').append(JSONObject.quote(spec.name)).append(':').append(JSONObject.quote(spec.value)).append('\n');return s.toString();}

    /**
     * The file is written and fsynced before the database work starts. On Android, apply's inner
     * transaction rolls back the outer one if it fails. Any Throwable deletes the file and is
     * rethrown.
     */
    void applyWithReceipt(Context context,LibraryDb db,String fixtureId,String label,Set<String>selected,boolean sorted) throws Exception{
        File dir=new File(context.getFilesDir(),"library");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Could not create file storage");File file=new File(dir,UUID.randomUUID()+".json");SQLiteDatabase database=db.getWritableDatabase();
        try{try(FileOutputStream out=new FileOutputStream(file)){out.write(json.getBytes(StandardCharsets.UTF_8));out.getFD().sync();}database.beginTransaction();try{apply(db,fixtureId,selected,sorted);db.importFile(fixtureId,UsbExportJob.safeFileName(label)+"_specifications.json",file.getName(),"application/json",file.length(),"specifications-json:v1");database.setTransactionSuccessful();}finally{database.endTransaction();}}catch(Throwable t){file.delete();throw t;}
    }
    /**
     * The existence check and the baseline check run inside the same transaction as the writes.
     * This keeps anyone else's edits from slipping in between the check and the save.
     */
    void apply(LibraryDb db,String fixtureId,Set<String>selected,boolean sorted) throws Exception{
        SQLiteDatabase database=db.getWritableDatabase();database.beginTransaction();try{
            if(!db.fixtureExists(fixtureId))throw new IllegalArgumentException("Fixture no longer exists");if(!signature(baseline).equals(signature(db.specs(fixtureId))))throw new IllegalArgumentException("Specifications changed. Reopen the preview before importing.");
            // Only selected keys are written. With one match, that row is updated and keeps its
            // own name. With no match, a new row is inserted with id -1 and the fact's name. More
            // than one match aborts the whole import.
            for(Fact fact:facts)if(selected.contains(fact.key)){List<LibraryDb.FixtureSpec>match=matches(fact);if(match.size()>1)throw new IllegalArgumentException("Multiple existing fields match "+fact.name+". Rename or remove the duplicate first.");db.saveSpecification(fixtureId,match.isEmpty()?-1L:match.get(0).id,match.isEmpty()?fact.name:match.get(0).name,fact.display());}
            // Re-reads every spec, including ones not in the file, and renumbers positions 0..n-1
            // by FIELDS rank. Custom specs keep their current relative order at the end.
            if(sorted){List<LibraryDb.FixtureSpec>all=db.specs(fixtureId);all.sort(Comparator.comparingInt(spec->rank(spec.name)));for(int i=0;i<all.size();i++){ContentValues values=new ContentValues();values.put("position",i);database.update("specs",values,"id=? AND fixture_id=?",new String[]{Long.toString(all.get(i).id),fixtureId});}}
            database.setTransactionSuccessful();
        }finally{database.endTransaction();}
    }
}
