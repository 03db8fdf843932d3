/*
 * Packs a list of patch rows into an archive and reads it back, storing the referenced GDTF files
 * in app storage under their SHA-256 hex digest. pack writes patch.json, holding version 1 and the
 * rows as JSON, plus one digest-named .gdtf entry for each distinct profile key, read from local
 * storage. unpack accepts only those entry names, checks the version, rebuilds and validates the
 * rows, and verifies each attachment's digest before storing it through keep. Files are written
 * through write, which uses AtomicFile.
 */
package com.welritia.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PatchDocuments {
    static final String EXT = "lapatch";
    static final String MIME = "application/vnd.welritia.patch+zip";
    static JSONArray rows(List<Ma2Patch.Row> rows) throws JSONException {JSONArray array=new JSONArray();for(Ma2Patch.Row r:rows)array.put(r.json());return array;}
    /**
     * The row count is capped before anything is parsed, and the whole list then goes through
     * Ma2Patch.validate, so one bad entry fails the entire load.
     */
    static List<Ma2Patch.Row> rows(JSONArray array) throws JSONException {if(array.length()>Ma2Patch.MAX_ROWS)throw new JSONException("Too many patch entries");List<Ma2Patch.Row> rows=new ArrayList<>();for(int i=0;i<array.length();i++)rows.add(Ma2Patch.Row.json(array.getJSONObject(i)));Ma2Patch.validate(rows);return rows;}
    /**
     * LinkedHashMap keeps patch.json first and the entry order stable. Rows sharing a profile add
     * only one attachment, and rows with an empty profile add none.
     */
    static byte[] pack(Context c,List<Ma2Patch.Row> rows) throws Exception {Map<String,byte[]>entries=new LinkedHashMap<>();entries.put("patch.json",new JSONObject().put("version",1).put("rows",rows(rows)).toString().getBytes(StandardCharsets.UTF_8));for(Ma2Patch.Row r:rows)if(!r.profile.isEmpty()&&!entries.containsKey(r.profile+".gdtf"))entries.put(r.profile+".gdtf",profile(c,r.profile));return Ma3Patch.archive(entries);}
    /**
     * Each distinct profile is checked once. Missing or mismatched bytes abort the import, but
     * attachments already kept before that point stay on disk.
     */
    static List<Ma2Patch.Row> unpack(Context c,InputStream input) throws Exception {Map<String,byte[]>entries=Ma3Patch.entries(input,n->n.equals("patch.json")||n.matches("[a-f0-9]{64}[.]gdtf"));byte[]json=entries.get("patch.json");if(json==null)throw new IOException("Patch project is missing patch.json");JSONObject object=new JSONObject(Ma3Patch.utf8(json));if(object.getInt("version")!=1)throw new IOException("Unsupported patch project version");List<Ma2Patch.Row>rows=rows(object.getJSONArray("rows"));Set<String>kept=new HashSet<>();for(Ma2Patch.Row row:rows)if(!row.profile.isEmpty()&&kept.add(row.profile)){byte[]bytes=entries.get(row.profile+".gdtf");if(bytes==null||!digest(bytes).equals(row.profile))throw new IOException("Patch project has an invalid GDTF attachment");keep(c,bytes);}return rows;}
    static File library(Context c,String id){return new File(new File(c.getFilesDir(),"library"),id);}
    /**
     * Storage is keyed by content: identical bytes map to the same file, and an existing file is
     * not rewritten.
     */
    static String keep(Context c,byte[] bytes)throws Exception{String key=digest(bytes);File file=profileFile(c,key);if(!file.isFile())write(file,bytes);return key;}
    /**
     * The limit 64<<20 is 67,108,864 bytes.
     */
    static byte[] profile(Context c,String key)throws Exception{return read(new FileInputStream(profileFile(c,key)),64<<20);}
    /**
     * The key must be exactly 64 lowercase hex characters, which also keeps path separators out of
     * the file name.
     */
    private static File profileFile(Context c,String key)throws IOException{if(!key.matches("[a-f0-9]{64}"))throw new IOException("Invalid GDTF attachment key");return new File(new File(c.getFilesDir(),"patch-profiles"),key+".gdtf");}
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; 0x3c gives "3c", so a 32-byte
     * hash yields the 64 characters that profileFile requires.
     */
    static String digest(byte[]bytes)throws Exception{StringBuilder out=new StringBuilder(64);for(byte b:MessageDigest.getInstance("SHA-256").digest(bytes))out.append(Character.forDigit((b>>4)&15,16)).append(Character.forDigit(b&15,16));return out.toString();}
    /**
     * A read fails as soon as the total would pass the limit, before that chunk is written. The
     * message rounds the limit down to whole MB, so 64<<20 reports 64 MB, and try-with-resources
     * closes the source on every path.
     */
    static byte[] read(InputStream source,int limit)throws IOException{if(source==null)throw new IOException("File unavailable");try(InputStream input=source){ByteArrayOutputStream output=new ByteArrayOutputStream();byte[]buffer=new byte[8192];for(int n;(n=input.read(buffer))!=-1;){if(output.size()+n>limit)throw new IOException("File exceeds "+(limit/1048576)+" MB");output.write(buffer,0,n);}return output.toByteArray();}}
    /**
     * synchronized serializes writes made through this method. AtomicFile commits the bytes on
     * finishWrite, and on an IOException failWrite discards the partial write before the exception
     * is rethrown.
     */
    static synchronized void write(File target,byte[]bytes)throws IOException{File parent=target.getParentFile();if(!parent.isDirectory()&&!parent.mkdirs())throw new IOException("Cannot open patch storage");AtomicFile file=new AtomicFile(target);FileOutputStream output=file.startWrite();try{output.write(bytes);file.finishWrite(output);}catch(IOException e){file.failWrite(output);throw e;}}
}
