/*
 * Builds the list of builder projects with their owner fixture, identity fields, active chart
 * count and whether their saved file still exists. stamp builds a text key that changes when
 * project rows or fixtures change, so callers can compare two stamps instead of reloading.
 */
package com.welritia.app;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class BuilderProjectSummary { String key,name,maker,owner="",version="",status="",detail="";
    /**
     * Appends "id:updated_at:json length;" for each project in id order, then "id:maker:name;" for
     * each fixture.
     */
    int activeCount; boolean hasXml,chartVersion; String title(){return name+(version.isEmpty()?"":" · "+version);} static String stamp(LibraryDb db) {
        StringBuilder result=new StringBuilder();
        try(Cursor projects=db.getReadableDatabase().rawQuery("SELECT fixture_id,updated_at,length(project_json) FROM builder_projects ORDER BY fixture_id",null)) {
            while(projects.moveToNext())result.append(projects.getString(0)).append(':').append(projects.getLong(1)).append(':').append(projects.getLong(2)).append(';'); }
        for(LibraryDb.Fixture fixture:db.fixtures()) result.append(fixture.id).append(':').append(fixture.maker).append(':').append(fixture.name).append(';');
        return result.toString();
    }

    static List<BuilderProjectSummary> load(LibraryDb db) throws Exception {
        Map<String,String> owners=new HashMap<>(); Map<String,Integer> active=new HashMap<>();
        // Counts fixtures per chart source key, keyed the same way as project keys.
        for(LibraryDb.Fixture fixture:db.fixtures()){owners.put(fixture.id,(fixture.maker+" "+fixture.name).trim()); String key=ChartSources.key(db,fixture.id); active.put(key,active.getOrDefault(key,0)+1);}
        List<BuilderProjectSummary> result=new ArrayList<>();
        // On interruption the partial list is returned unsorted.
        for(String key:db.builderProjectKeys()) {if(Thread.currentThread().isInterrupted())return result;
            // The owner is looked up by the project key first, then through the project's file
            // owner.
            BuilderProjectSummary summary=new BuilderProjectSummary(); summary.key=key; summary.owner=owners.getOrDefault(key,owners.getOrDefault(db.builderFileOwnerForProject(key),"")); summary.name="Builder project"; summary.maker="";
            try { JSONObject object=new JSONObject(db.builderProject(key)); LibraryIdentity identity=LibraryIdentity.from(new FixtureProject(object)); summary.name=identity.name; summary.maker=identity.maker; summary.version=identity.version; summary.status=identity.status; summary.detail=identity.detail(); summary.chartVersion=identity.chartVersion; summary.activeCount=active.getOrDefault(key,0); JSONObject saved=object.optJSONObject(BuilderLibraryFiles.META); if(saved!=null) for(LibraryDb.LocalFile file:db.allFiles()) if(file.storedName.equals(saved.optString("stored"))) summary.hasXml=true; }
            catch(Exception ignored){ summary.name="Unreadable Builder project"; }
            result.add(summary); } result.sort(Comparator.comparing((BuilderProjectSummary summary)->summary.name,String.CASE_INSENSITIVE_ORDER)); return result;
    }
}
