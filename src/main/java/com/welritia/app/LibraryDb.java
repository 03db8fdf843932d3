/*
 * Stores a lighting fixture library in SQLite: fixtures, their attached files and photos,
 * specifications, DMX modes and channels, and Fixture Builder projects. onCreate builds the
 * current schema for a fresh install and seeds demo data, while onUpgrade applies each missing
 * schema step to an older database. Other store classes create their own tables through static
 * calls made from both paths. A builder project is keyed either by a fixture id or by a standalone
 * key (the fixed workspace key or the project prefix plus a UUID), and files not tied to any
 * fixture carry the shared owner "__library__". Writes that touch several rows run inside one
 * transaction so a failure leaves no partial change.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class LibraryDb extends SQLiteOpenHelper {
/**
 * Fixed key of the one builder workspace that has no fixture; PROJECT_PREFIX below starts every
 * generated standalone project key.
 */
static final String STANDALONE_BUILDER = "__builder_workspace__";
static final String PROJECT_PREFIX = "__builder_project__";

/**
 * The result always passes standaloneBuilder, because the UUID text is already in the canonical
 * form that check reprints.
 */
static String newBuilderKey() {
    return PROJECT_PREFIX + UUID.randomUUID();
}

/**
 * Accepts the fixed workspace key, or the prefix followed by a canonical UUID; null, other
 * prefixes and fixture ids give false.
 */
static boolean standaloneBuilder(String id) {
    if (STANDALONE_BUILDER.equals(id)) return true;
    if (id == null || !id.startsWith(PROJECT_PREFIX)) return false;
    String raw = id.substring(PROJECT_PREFIX.length());
    // Parsing and reprinting rejects text that UUID.fromString tolerates but toString would print
    // differently, such as uppercase hex, so only exact generated keys count; a parse failure also
    // gives false.
    try { return UUID.fromString(raw).toString().equals(raw); }
    catch (Exception ignored) { return false; }
}

/**
 * A builder project may be saved under a standalone key, or under a fixture id only while that
 * fixture row exists.
 */
boolean builderOwnerExists(String id) {
    return standaloneBuilder(id) || fixtureExists(id);
}

/**
 * Standalone projects put their files under the shared "__library__" owner; a fixture id is its
 * own file owner.
 */
static String builderFileOwner(String id) {
    return standaloneBuilder(id) ? "__library__" : id;
}

/**
 * Most recently saved first; fixture_id breaks ties so the order is stable, and rows migrated with
 * updated_at 0 sort last.
 */
List<String> builderProjectKeys() {
    List<String> keys = new ArrayList<>();
    try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT fixture_id FROM builder_projects ORDER BY updated_at DESC,fixture_id", null)) {
        while (c.moveToNext()) keys.add(c.getString(0));
    }
    return keys;
}

boolean hasBuilderProject(String id) {
    try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT 1 FROM builder_projects WHERE fixture_id=?", new String[]{ id } )) {
        return c.moveToFirst();
    }
}

/**
 * For a standalone key, looks up fixtures linked to this project through fixture_chart_sources;
 * the join drops links whose fixture row is gone.
 */
String builderFileOwnerForProject(String id) {
    if (!standaloneBuilder(id)) return id;
    try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT s.fixture_id FROM fixture_chart_sources s JOIN fixtures f ON f.id=s.fixture_id WHERE s.project_key=? ORDER BY s.fixture_id",
            new String[]{id})) {
        // Exactly one linked fixture owns the files; with none, or with two or more (for example
        // rows "a" and "b", where moveToNext succeeds), the result falls back to "__library__".
        if (c.moveToFirst()) {
            String fixture = c.getString(0);
            if (!c.moveToNext()) return fixture;
        }
    }
    return "__library__";
}

static final String DB_NAME = "lighting-library.db";
/**
 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so every new schema step
 * needs a matching "oldVersion <" block there and an equivalent line in onCreate.
 */
static final int DB_VERSION = 18;
/**
 * Kept as the application context so the helper does not hold on to an Activity; onCreate passes
 * it to the demo seeder.
 */
private final Context context;

LibraryDb(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    this.context = context.getApplicationContext();
}

/**
 * Builds the full current schema in one pass; the ALTER statements repeat the columns that
 * upgrades add, so fresh and upgraded databases end with the same columns.
 */
@Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE fixtures(id TEXT PRIMARY KEY,maker TEXT NOT NULL,name TEXT NOT NULL,type TEXT NOT NULL,tags TEXT NOT NULL,quantity TEXT NOT NULL DEFAULT '',image_stored TEXT NOT NULL DEFAULT '',image_mime TEXT NOT NULL DEFAULT '')");
    db.execSQL("CREATE TABLE files(id INTEGER PRIMARY KEY AUTOINCREMENT,fixture_id TEXT NOT NULL,display_name TEXT NOT NULL,stored_name TEXT NOT NULL,mime TEXT,bytes INTEGER NOT NULL,source TEXT NOT NULL,photo_position INTEGER NOT NULL DEFAULT -1)");
    db.execSQL("CREATE TABLE modes(id INTEGER PRIMARY KEY AUTOINCREMENT,fixture_id TEXT NOT NULL,name TEXT NOT NULL)");
    db.execSQL("CREATE TABLE channels(id INTEGER PRIMARY KEY AUTOINCREMENT,mode_id INTEGER NOT NULL,channel_no TEXT NOT NULL,name TEXT NOT NULL,function TEXT NOT NULL)");
    db.execSQL("CREATE TABLE specs(id INTEGER PRIMARY KEY AUTOINCREMENT,fixture_id TEXT NOT NULL,name TEXT NOT NULL,value TEXT NOT NULL,position INTEGER NOT NULL DEFAULT 0)");
    db.execSQL("ALTER TABLE fixtures ADD COLUMN description TEXT NOT NULL DEFAULT ''");
    db.execSQL("ALTER TABLE channels ADD COLUMN default_value TEXT NOT NULL DEFAULT ''");
    db.execSQL("ALTER TABLE modes ADD COLUMN expected_channels INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE modes ADD COLUMN protocol_version TEXT NOT NULL DEFAULT ''");
    db.execSQL("ALTER TABLE modes ADD COLUMN source TEXT NOT NULL DEFAULT ''");
    db.execSQL("ALTER TABLE modes ADD COLUMN verified INTEGER NOT NULL DEFAULT 0");
    // Created here with updated_at already present, whereas older databases receive that column in
    // the version 10 step.
    db.execSQL("CREATE TABLE builder_projects(fixture_id TEXT PRIMARY KEY,project_json TEXT NOT NULL,updated_at INTEGER NOT NULL DEFAULT 0)");
    BuilderProjects.createVersionsTable(db);
    SegmentTemplates.createTable(db);
    ChartSources.create(db);
    ColorProjectStore.create(db);
    ShowStore.create(db);
    RangeTemplates.createTable(db);
    FohStore.create(db);
    FixtureNotes.create(db);
    // Seeding runs last because it writes into tables created above.
    DemoLibrary.seed(context, db);
}

/**
 * Each block runs only for databases older than its version, so a version 1 database runs every
 * block from top to bottom and a version 17 database runs only the last one.
 */
@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Created without updated_at; the version 10 block adds that column.
    if (oldVersion < 8) db.execSQL("CREATE TABLE builder_projects(fixture_id TEXT PRIMARY KEY,project_json TEXT NOT NULL)");
    if (oldVersion < 7) {
        db.execSQL("ALTER TABLE modes ADD COLUMN expected_channels INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE modes ADD COLUMN protocol_version TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE modes ADD COLUMN source TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE modes ADD COLUMN verified INTEGER NOT NULL DEFAULT 0");
    }
    // The version 2 step adds quantity and renames four fixed fixture ids to numeric ids; files
    // and modes are repointed first so they follow the renamed fixture, while channels refer to
    // modes by mode_id and need no change.
    if (oldVersion < 2) {
        db.execSQL("ALTER TABLE fixtures ADD COLUMN quantity TEXT NOT NULL DEFAULT ''");
        String[][] mapped = {{"martin-quantum","308"},{"claypaky-arolla","1358"},{"hy-k25","609"},{"martin-viper","629"}};
        for (String[] m : mapped) {
            db.execSQL("UPDATE files SET fixture_id=? WHERE fixture_id=?", new Object[]{m[1],m[0]});
            db.execSQL("UPDATE modes SET fixture_id=? WHERE fixture_id=?", new Object[]{m[1],m[0]});
            db.execSQL("UPDATE fixtures SET id=? WHERE id=?", new Object[]{m[1],m[0]});
        }
    }
    if (oldVersion < 3) db.execSQL("CREATE TABLE specs(id INTEGER PRIMARY KEY AUTOINCREMENT,fixture_id TEXT NOT NULL,name TEXT NOT NULL,value TEXT NOT NULL,position INTEGER NOT NULL DEFAULT 0)");
    if (oldVersion < 6) db.execSQL("ALTER TABLE channels ADD COLUMN default_value TEXT NOT NULL DEFAULT ''");
    if (oldVersion < 5) db.execSQL("ALTER TABLE fixtures ADD COLUMN description TEXT NOT NULL DEFAULT ''");
    if (oldVersion < 4) {
        db.execSQL("ALTER TABLE fixtures ADD COLUMN image_stored TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE fixtures ADD COLUMN image_mime TEXT NOT NULL DEFAULT ''");
    }
    // The version 9 step adds photo_position with -1 meaning not in the photo order, then numbers
    // existing photos per fixture: files carrying the fixed card-image source label or whose
    // stored name equals the fixture's image_stored.
    if (oldVersion < 9) {
        db.execSQL("ALTER TABLE files ADD COLUMN photo_position INTEGER NOT NULL DEFAULT -1");
        String owner = "";
        int position = 0;
        try (Cursor c = db.rawQuery("SELECT f.id,f.fixture_id FROM files f LEFT JOIN fixtures x ON x.id=f.fixture_id WHERE f.source='Изображение карточки' OR f.stored_name=x.image_stored ORDER BY f.fixture_id,f.display_name,f.id", null)) {
            while (c.moveToNext()) {
                // Rows arrive grouped by fixture, so the counter restarts at 0 on each new
                // fixture; files b.jpg then a.jpg of one fixture get a.jpg 0 and b.jpg 1 because
                // the query orders by display name.
                if (!owner.equals(c.getString(1))) {
                    owner = c.getString(1);
                    position = 0;
                }
                ContentValues v = new ContentValues();
                v.put("photo_position", position++);
                db.update("files", v, "id=?", new String[]{c.getString(0)});
            }
        }
    }
    // ALTER TABLE ADD COLUMN fails on a column that already exists, so table_info is checked first
    // and the column is added only when absent.
    if (oldVersion < 10) {
        boolean hasTime = false;
        try (Cursor c = db.rawQuery("PRAGMA table_info(builder_projects)", null)) {
            while (c.moveToNext()) if ("updated_at".equals(c.getString(c.getColumnIndexOrThrow("name")))) hasTime = true;
        }
        if (!hasTime) db.execSQL("ALTER TABLE builder_projects ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0");
        BuilderProjects.createVersionsTable(db);
    }
    // Each remaining step creates the tables of one helper store introduced at that version.
    if (oldVersion < 11) SegmentTemplates.createTable(db);
    if (oldVersion < 12) ChartSources.create(db);
    if (oldVersion < 13) ColorProjectStore.create(db);
    if (oldVersion < 14) ShowStore.create(db);
    if (oldVersion < 15) RangeTemplates.createTable(db);
    if (oldVersion < 16) FohStore.create(db);
    if (oldVersion < 17) BuilderProjects.createVersionsTable(db);
    if (oldVersion < 18) FixtureNotes.create(db);
}

/**
 * The stored text goes through BuilderStorage.decode; an unknown key gives an empty string, not
 * null.
 */
String builderProject(String id) {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT project_json FROM builder_projects WHERE fixture_id=?", new String[]{id})) {
        return c.moveToFirst() ? BuilderStorage.decode(c.getString(0)) : "";
    }
}
/**
 * CONFLICT_REPLACE keeps one row per key and overwrites it; setting updated_at to now moves the
 * project to the front of builderProjectKeys. insertWithOnConflict returns -1 on failure, which
 * becomes an exception.
 */
void saveBuilderProject(String id, String json) {
    if (!builderOwnerExists(id)) throw new IllegalArgumentException("Fixture no longer exists");
    ContentValues v = new ContentValues();
    v.put("fixture_id", id);
    v.put("project_json", BuilderStorage.encode(json));
    v.put("updated_at", System.currentTimeMillis());
    if (getWritableDatabase().insertWithOnConflict("builder_projects", null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0L)
        throw new IllegalStateException("Could not save Fixture Builder project");
}

/**
 * Immutable snapshot of one fixtures row; image fields are empty strings when no cover image is
 * set.
 */
static final class Fixture {
    final String id, maker, name, type, tags, quantity, imageStored, imageMime;
    Fixture(String id,String maker,String name,String type,String tags,String quantity,String imageStored,String imageMime){this.id=id;this.maker=maker;this.name=name;this.type=type;this.tags=tags;this.quantity=quantity;this.imageStored=imageStored;this.imageMime=imageMime;}
}
/**
 * A null id returns null without querying; an unknown id also returns null.
 */
Fixture fixture(String id) {
    if (id == null) return null;
    try (Cursor c = getReadableDatabase().rawQuery("SELECT id,maker,name,type,tags,quantity,image_stored,image_mime FROM fixtures WHERE id=?", new String[]{id})) {
        return c.moveToFirst() ? new Fixture(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getString(7)) : null;
    }
}
List<Fixture> fixtures() {
    List<Fixture> out=new ArrayList<>();
    try(Cursor c=getReadableDatabase().rawQuery("SELECT id,maker,name,type,tags,quantity,image_stored,image_mime FROM fixtures ORDER BY maker,name",null)){
        while(c.moveToNext())out.add(new Fixture(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getString(7)));
    }
    return out;
}
/**
 * Returns an empty string when the fixture does not exist.
 */
String description(String fixtureId) {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT description FROM fixtures WHERE id=?", new String[]{fixtureId})) {
        return c.moveToFirst() ? c.getString(0) : "";
    }
}
/**
 * Updating a missing fixture changes no rows and raises no error.
 */
void setDescription(String fixtureId, String description) {
    ContentValues v = new ContentValues();
    v.put("description", description);
    getWritableDatabase().update("fixtures", v, "id=?", new String[]{fixtureId});
}
boolean fixtureExists(String id) {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM fixtures WHERE id=? LIMIT 1", new String[]{id})) {
        return c.moveToFirst();
    }
}
/**
 * Leaves type, quantity, description and image columns unchanged.
 */
void updateFixture(String fixtureId,String maker,String name,String tags){
    ContentValues v=new ContentValues();
    v.put("maker",maker);
    v.put("name",name);
    v.put("tags",tags);
    getWritableDatabase().update("fixtures",v,"id=?",new String[]{fixtureId});
}
/**
 * The "user-" plus UUID id keeps user-made fixtures apart from seeded and imported ids; image and
 * description columns take their empty defaults, and insertOrThrow throws on failure.
 */
String createFixture(String maker,String name,String tags){
    String id="user-"+UUID.randomUUID();
    ContentValues v=new ContentValues();
    v.put("id",id);v.put("maker",maker);v.put("name",name);
    v.put("type","");v.put("tags",tags);v.put("quantity","");
    getWritableDatabase().insertOrThrow("fixtures",null,v);
    return id;
}
/**
 * Upsert: updates the row with this id, inserting only when none matched; on an existing row type
 * and quantity are reset to empty, while description is kept.
 */
void importFixture(String id,String maker,String name,String tags,String imageStored,String imageMime){
    SQLiteDatabase db=getWritableDatabase();
    ContentValues v=new ContentValues();
    v.put("id",id);v.put("maker",maker);v.put("name",name);v.put("type","");
    v.put("tags",tags);v.put("quantity","");v.put("image_stored",imageStored);
    v.put("image_mime",imageMime);
    if(db.update("fixtures",v,"id=?",new String[]{id})==0)db.insertOrThrow("fixtures",null,v);
}
/**
 * Null arguments are stored as empty strings because both columns are NOT NULL; an empty
 * image_stored means no cover image.
 */
void setFixtureImage(String fixtureId, String storedName, String mime) {
    ContentValues v = new ContentValues();
    v.put("image_stored", storedName == null ? "" : storedName);
    v.put("image_mime", mime == null ? "" : mime);
    getWritableDatabase().update("fixtures", v, "id=?", new String[]{fixtureId});
}
static final class FixtureSpec {
    final long id; final String name; final String value;
    FixtureSpec(long i, String n, String val){ id=i; name=n; value=val; }
}
/**
 * Ordered by position, then id, so rows sharing a position keep insertion order.
 */
List<FixtureSpec> specs(String fixtureId){
    List<FixtureSpec> out=new ArrayList<>();
    try(Cursor c=getReadableDatabase().rawQuery("SELECT id,name,value FROM specs WHERE fixture_id=? ORDER BY position,id",new String[]{fixtureId})){
        while(c.moveToNext())out.add(new FixtureSpec(c.getLong(0),c.getString(1),c.getString(2)));
    }
    return out;
}
/**
 * Trims both inputs, then requires an existing fixture and non-empty name and value. A negative id
 * adds a new spec; otherwise the id names the row to edit.
 */
void saveSpecification(String fixtureId,long id,String rawName,String rawValue){
    String name=rawName.trim(),value=rawValue.trim();
    if(!fixtureExists(fixtureId))throw new IllegalArgumentException("Fixture no longer exists");
    if(name.isEmpty()||value.isEmpty())throw new IllegalArgumentException("Enter a specification name and value");
    SQLiteDatabase db=getWritableDatabase();
    db.beginTransaction();
    try{
        // Names are compared case-insensitively against every other spec of the fixture; the row
        // being edited is skipped so saving it unchanged is allowed.
        for(FixtureSpec s:specs(fixtureId))
            if(s.id!=id&&s.name.equalsIgnoreCase(name))
                throw new IllegalArgumentException("This specification already exists");
        ContentValues v=new ContentValues();
        v.put("name",name);v.put("value",value);
        if(id<0){
            v.put("fixture_id",fixtureId);
            int p;
            // Appends after the highest position: positions 0, 1 and 4 give 5, and a fixture with
            // no specs gets COALESCE(-1)+1 = 0.
            try(Cursor c=db.rawQuery("SELECT COALESCE(MAX(position),-1)+1 FROM specs WHERE fixture_id=?",new String[]{fixtureId})){
                c.moveToFirst();p=c.getInt(0);
            }
            v.put("position",p);
            db.insertOrThrow("specs",null,v);
        } else if(db.update("specs",v,"id=? AND fixture_id=?",new String[]{String.valueOf(id),fixtureId})!=1)
            throw new IllegalArgumentException("Specification no longer exists");
        db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
}
/**
 * Reads specs in display order, removes the moved row, finds the target in the shortened list and
 * inserts before or after it, then rewrites positions 0 to n-1. Moving A after C in A,B,C,D gives
 * B,C,A,D.
 */
void moveSpecification(String fixtureId,long rowId,long targetId,boolean after){
    // Moving a row onto itself returns early; otherwise removing it would make the target lookup
    // fail.
    if(rowId==targetId)return;
    SQLiteDatabase db=getWritableDatabase();
    db.beginTransaction();
    try{
        List<FixtureSpec> specs=specs(fixtureId);
        FixtureSpec moved=null;
        for(FixtureSpec s:specs)if(s.id==rowId)moved=s;
        if(moved==null)throw new IllegalArgumentException("Specification no longer exists");
        specs.remove(moved);
        int target=-1;
        for(int i=0;i<specs.size();i++)if(specs.get(i).id==targetId)target=i;
        if(target<0)throw new IllegalArgumentException("Target specification no longer exists");
        specs.add(target+(after?1:0),moved);
        for(int i=0;i<specs.size();i++){
            ContentValues v=new ContentValues();v.put("position",i);
            db.update("specs",v,"id=? AND fixture_id=?",new String[]{String.valueOf(specs.get(i).id),fixtureId});
        }
        db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
}
/**
 * Leaves a gap in positions, which ordering tolerates; moveSpecification renumbers densely later.
 */
void deleteSpecification(String fixtureId,long id){
    getWritableDatabase().delete("specs","fixture_id=? AND id=?",new String[]{fixtureId,String.valueOf(id)});
}
static final class SpecInput { final String name, value; SpecInput(String n,String v){name=n;value=v;} }

/**
 * Deletes every spec of the fixture and inserts the trimmed non-blank pairs; positions count only
 * kept rows, so blank entries leave no gaps. Duplicate names are not checked here.
 */
void replaceSpecs(String fixtureId,List<SpecInput> values){
    SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
    try{ db.delete("specs","fixture_id=?",new String[]{fixtureId}); int pos=0;
        for(SpecInput v:values) if(!v.name.trim().isEmpty()&&!v.value.trim().isEmpty()){
            ContentValues c=new ContentValues(); c.put("fixture_id",fixtureId); c.put("name",v.name.trim()); c.put("value",v.value.trim()); c.put("position",pos++); db.insertOrThrow("specs",null,c);
        }
        db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
}
/**
 * Replaces any spec with exactly this name (case-sensitive and untrimmed); a blank value only
 * deletes. The two writes are not wrapped in a transaction.
 */
void importSpec(String fixtureId,String name,String value,int position){
    SQLiteDatabase db=getWritableDatabase();
    db.delete("specs","fixture_id=? AND name=?",new String[]{fixtureId,name});
    if(value.trim().isEmpty())return;
    ContentValues v=new ContentValues();
    v.put("fixture_id",fixtureId);v.put("name",name);v.put("value",value);v.put("position",position);
    db.insertOrThrow("specs",null,v);
}
/**
 * Removes the fixture and everything keyed by it in one transaction; its files are moved to
 * "__library__" instead of deleted, so their stored data stays listed.
 */
void deleteFixture(String fixtureId){
    SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
    try{
        db.execSQL("UPDATE files SET fixture_id='__library__' WHERE fixture_id=?",new Object[]{fixtureId});
        // Channels are removed through the modes subquery, which must run before the modes rows it
        // reads are deleted.
        db.execSQL("DELETE FROM channels WHERE mode_id IN (SELECT id FROM modes WHERE fixture_id=?)",new Object[]{fixtureId});
        db.delete("modes","fixture_id=?",new String[]{fixtureId});
        db.delete("specs","fixture_id=?",new String[]{fixtureId});
        db.delete("fixture_notes","fixture_id=?",new String[]{fixtureId});
        db.delete("builder_checkpoints","project_key=?",new String[]{fixtureId});
        db.delete("builder_projects","fixture_id=?",new String[]{fixtureId});
        db.delete("fixture_chart_sources","fixture_id=?",new String[]{fixtureId});
        db.delete("fixtures","id=?",new String[]{fixtureId});
        db.setTransactionSuccessful();
    }finally{db.endTransaction();}
}
/**
 * ownerId is the file's fixture_id and ownerLabel the fixture's "maker name", empty when no
 * fixture row matches; the short constructor assumes the shared library owner.
 */
static final class LocalFile {
    final long id; final String displayName, storedName, mime; final long bytes; final String source;
    final String ownerId, ownerLabel;
    LocalFile(long id,String d,String s,String m,long b,String src){this(id,d,s,m,b,src,"__library__","");}
    LocalFile(long id,String d,String s,String m,long b,String src,String owner,String label){this.id=id;displayName=d;storedName=s;mime=m;bytes=b;source=src;ownerId=owner;ownerLabel=label;}
}
/**
 * A null fixture id files the row under "__library__"; photo_position keeps its default -1, so
 * device files stay out of the photo order.
 */
long addFile(String fixtureId,String displayName,String storedName,String mime,long bytes){
    ContentValues v=new ContentValues(); v.put("fixture_id",fixtureId==null?"__library__":fixtureId); v.put("display_name",displayName); v.put("stored_name",storedName); v.put("mime",mime); v.put("bytes",bytes); v.put("source","Добавлено с устройства"); return getWritableDatabase().insertOrThrow("files",null,v);
}
long addBundledFile(String fixtureId, String displayName, String storedName, long bytes) {
    ContentValues v = new ContentValues();
    v.put("fixture_id", fixtureId); v.put("display_name", displayName);
    v.put("stored_name", storedName); v.put("mime", "application/pdf");
    v.put("bytes", bytes); v.put("source", "Официальный документ производителя");
    return getWritableDatabase().insertOrThrow("files", null, v);
}
/**
 * Appends the image after the fixture's highest photo_position: if every file is -1 the new one
 * gets 0, and positions 0 and 2 give 3.
 */
long addImageFile(String fixtureId,String displayName,String storedName,String mime,long bytes,String source){
    ContentValues v=new ContentValues();
    v.put("fixture_id",fixtureId);v.put("display_name",displayName);v.put("stored_name",storedName);v.put("mime",mime);v.put("bytes",bytes);v.put("source",source);
    try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(MAX(photo_position),-1)+1 FROM files WHERE fixture_id=?",new String[]{fixtureId})){c.moveToFirst();v.put("photo_position",c.getInt(0));}
    return getWritableDatabase().insertOrThrow("files",null,v);
}
/**
 * Returns -1 for an unknown stored name, the same value as a file outside the photo order.
 */
int photoPosition(String storedName){
    try(Cursor c=getReadableDatabase().rawQuery("SELECT photo_position FROM files WHERE stored_name=?",new String[]{storedName})){return c.moveToFirst()?c.getInt(0):-1;}
}
/**
 * Accepts -1 (outside the order) up to 1000000; every row sharing the stored name is updated.
 */
void setPhotoPosition(String storedName,int position){
    if(position<-1||position>1000000)throw new IllegalArgumentException("Invalid photo position");
    ContentValues v=new ContentValues();v.put("photo_position",position);getWritableDatabase().update("files",v,"stored_name=?",new String[]{storedName});
}
/**
 * Assigns positions by list index after checking each name is unique, belongs to this fixture and
 * has an image/ mime type; the first becomes the fixture's cover. Any failure throws before
 * setTransactionSuccessful, undoing earlier updates. Files missing from the list keep their
 * positions, and an empty list changes nothing.
 */
void setPhotoOrder(String fixtureId,List<String> storedNames){
    SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
    try{
        Set<String> seen=new HashSet<>();String poster="";
        for(int i=0;i<storedNames.size();i++){
            String stored=storedNames.get(i);if(!seen.add(stored))throw new IllegalArgumentException("Duplicate photo");
            // The mime of the first entry is kept so the cover image is stored with its matching
            // type.
            try(Cursor c=db.rawQuery("SELECT mime FROM files WHERE fixture_id=? AND stored_name=?",new String[]{fixtureId,stored})){if(!c.moveToFirst()||c.getString(0)==null||!c.getString(0).startsWith("image/"))throw new IllegalArgumentException("Photo does not belong to this fixture");if(i==0)poster=c.getString(0);}
            setPhotoPosition(stored,i);
        }
        if(!storedNames.isEmpty())setFixtureImage(fixtureId,storedNames.get(0),poster);
        db.setTransactionSuccessful();
    }finally{db.endTransaction();}
}
/**
 * Finds the fixtures using this file as cover before deleting it, then gives each the first
 * remaining photo by position, name and id, or clears the cover when none remains.
 */
void deleteFileRecord(String storedName){
    SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
    try{
        List<String> owners=new ArrayList<>();
        try(Cursor c=db.rawQuery("SELECT id FROM fixtures WHERE image_stored=?",new String[]{storedName})){while(c.moveToNext())owners.add(c.getString(0));}
        db.delete("files","stored_name=?",new String[]{storedName});
        for(String owner:owners){
            String stored="",mime="";
            // Files with the fixed card-image source label count as photos even when their
            // position is -1, which sorts them ahead of positioned ones.
            try(Cursor c=db.rawQuery("SELECT stored_name,mime FROM files WHERE fixture_id=? AND (photo_position>=0 OR source='Изображение карточки') ORDER BY photo_position,display_name,id LIMIT 1",new String[]{owner})){if(c.moveToFirst()){stored=c.getString(0);mime=c.getString(1);}}
            setFixtureImage(owner,stored,mime);
        }
        db.setTransactionSuccessful();
    }finally{db.endTransaction();}
}

void updateFileLength(String storedName, long bytes) {
    ContentValues v = new ContentValues();
    v.put("bytes", bytes);
    getWritableDatabase().update("files", v, "stored_name=?", new String[]{storedName});
}

void renameFile(long id,String name){ContentValues v=new ContentValues();v.put("display_name",name);getWritableDatabase().update("files",v,"id=?",new String[]{String.valueOf(id)});}
/**
 * Null or empty fixture id moves the file to the shared "__library__" owner.
 */
void setFileFixture(long id,String fixtureId){ContentValues v=new ContentValues();v.put("fixture_id",fixtureId==null||fixtureId.isEmpty()?"__library__":fixtureId);getWritableDatabase().update("files",v,"id=?",new String[]{String.valueOf(id)});}
/**
 * The LEFT JOIN keeps files without a matching fixture row; their concatenated label is NULL and
 * COALESCE turns it into an empty string, and TRIM drops the space when maker or name is empty.
 */
List<LocalFile> files(String fixtureId){
    List<LocalFile> out=new ArrayList<>();
    try(Cursor c=getReadableDatabase().rawQuery("SELECT f.id,f.display_name,f.stored_name,f.mime,f.bytes,f.source,f.fixture_id,COALESCE(TRIM(x.maker||' '||x.name),'') FROM files f LEFT JOIN fixtures x ON x.id=f.fixture_id WHERE f.fixture_id=? ORDER BY f.display_name",new String[]{fixtureId})){while(c.moveToNext())out.add(new LocalFile(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getLong(4),c.getString(5),c.getString(6),c.getString(7)));} return out;
}
/**
 * Returns null when no row has this id.
 */
LocalFile file(long id){try(Cursor c=getReadableDatabase().rawQuery("SELECT f.id,f.display_name,f.stored_name,f.mime,f.bytes,f.source,f.fixture_id,COALESCE(TRIM(x.maker||' '||x.name),'') FROM files f LEFT JOIN fixtures x ON x.id=f.fixture_id WHERE f.id=?",new String[]{String.valueOf(id)})){return c.moveToFirst()?new LocalFile(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getLong(4),c.getString(5),c.getString(6),c.getString(7)):null;}}
/**
 * LIMIT 1 returns the first match should several rows share a stored name; null when none.
 */
LocalFile file(String storedName){try(Cursor c=getReadableDatabase().rawQuery("SELECT f.id,f.display_name,f.stored_name,f.mime,f.bytes,f.source,f.fixture_id,COALESCE(TRIM(x.maker||' '||x.name),'') FROM files f LEFT JOIN fixtures x ON x.id=f.fixture_id WHERE f.stored_name=? LIMIT 1",new String[]{storedName})){return c.moveToFirst()?new LocalFile(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getLong(4),c.getString(5),c.getString(6),c.getString(7)):null;}}
/**
 * Files with an existing fixture come first and unattached or orphaned ones last, each group
 * sorted by display name.
 */
List<LocalFile> allFiles(){List<LocalFile>o=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT f.id,f.display_name,f.stored_name,f.mime,f.bytes,f.source,f.fixture_id,CASE WHEN x.id IS NULL THEN '' ELSE TRIM(x.maker||' '||x.name) END FROM files f LEFT JOIN fixtures x ON x.id=f.fixture_id ORDER BY CASE WHEN x.id IS NULL THEN 1 ELSE 0 END, f.display_name",null)){while(c.moveToNext())o.add(new LocalFile(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getLong(4),c.getString(5),c.getString(6),c.getString(7)));}return o;}
boolean hasFile(String stored){try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM files WHERE stored_name=? LIMIT 1",new String[]{stored})){return c.moveToFirst();}}
// DMX CRUD continues below.

static final class DmxMode{final long id;final String name;final int channelCount,expectedChannels,namedChannels;final String protocolVersion,source;final boolean verified;DmxMode(long id,String name,int channels,int expected,String protocol,String source,boolean verified,int named){this.id=id;this.name=name;channelCount=channels;expectedChannels=expected;protocolVersion=protocol;this.source=source;this.verified=verified;namedChannels=named;}}
/**
 * Channel number is kept as the stored text; numeric ordering is done in SQL by channels.
 */
static final class DmxChannel{final long id;final String number,name,function,defaultValue;DmxChannel(long id,String n,String name,String fn,String def){this.id=id;number=n;this.name=name;function=fn;defaultValue=def;}}

long addMode(String fixtureId,String name){ContentValues v=new ContentValues();v.put("fixture_id",fixtureId);v.put("name",name);return getWritableDatabase().insertOrThrow("modes",null,v);}
/**
 * Reuses the first mode with this exact name for the fixture, otherwise inserts one; the lookup
 * and insert are separate statements.
 */
long findOrAddMode(String fixtureId,String name){
    try(Cursor c=getReadableDatabase().rawQuery("SELECT id FROM modes WHERE fixture_id=? AND name=? LIMIT 1",new String[]{fixtureId,name})){if(c.moveToFirst())return c.getLong(0);} return addMode(fixtureId,name);
}
List<DmxMode> modes(String fixtureId){List<DmxMode>o=new ArrayList<>();
    // The LEFT JOIN keeps modes with no channels, giving COUNT 0 and a named count of 0; the SUM
    // counts channels whose trimmed name is not empty. Modes come back in creation (id) order.
    String sql="SELECT m.id,m.name,COUNT(c.id),m.expected_channels,m.protocol_version,m.source,m.verified,SUM(CASE WHEN TRIM(c.name)!='' THEN 1 ELSE 0 END) FROM modes m LEFT JOIN channels c ON c.mode_id=m.id WHERE m.fixture_id=? GROUP BY m.id ORDER BY m.id";
    try(Cursor c=getReadableDatabase().rawQuery(sql,new String[]{fixtureId})){while(c.moveToNext())o.add(new DmxMode(c.getLong(0),c.getString(1),c.getInt(2),c.getInt(3),c.getString(4),c.getString(5),c.getInt(6)!=0,c.getInt(7)));} return o;
}
long addChannel(long modeId,String number,String name,String function){ContentValues v=new ContentValues();v.put("mode_id",modeId);v.put("channel_no",number);v.put("name",name);v.put("function",function);return getWritableDatabase().insertOrThrow("channels",null,v);}
/**
 * Upsert keyed by mode and channel number: an existing channel gets new name and function but
 * keeps its default_value.
 */
void importChannel(long modeId,String number,String name,String function){
    SQLiteDatabase db=getWritableDatabase(); ContentValues v=new ContentValues(); v.put("name",name); v.put("function",function);
    if(db.update("channels",v,"mode_id=? AND channel_no=?",new String[]{String.valueOf(modeId),number})==0){v.put("mode_id",modeId);v.put("channel_no",number);db.insertOrThrow("channels",null,v);}
}
/**
 * Upsert keyed by stored_name; an update leaves photo_position as it was, and an insert takes the
 * -1 default.
 */
void importFile(String fixtureId,String displayName,String stored,String mime,long bytes,String source){
    ContentValues v=new ContentValues();v.put("fixture_id",fixtureId);v.put("display_name",displayName);v.put("stored_name",stored);v.put("mime",mime);v.put("bytes",bytes);v.put("source",source);
    SQLiteDatabase db=getWritableDatabase(); if(db.update("files",v,"stored_name=?",new String[]{stored})==0)db.insertOrThrow("files",null,v);
}
/**
 * Channels and their mode are deleted together, so a failure removes neither.
 */
void deleteMode(long modeId){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.delete("channels","mode_id=?",new String[]{String.valueOf(modeId)});db.delete("modes","id=?",new String[]{String.valueOf(modeId)});db.setTransactionSuccessful();}finally{db.endTransaction();}}
/**
 * Renames the mode and rewrites all its channels; each array holds number, name and default value,
 * function is cleared, and the mode's detail columns stay unchanged.
 */
void replaceMode(long modeId,String name,List<String[]> channels){
    SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{ContentValues m=new ContentValues();m.put("name",name);db.update("modes",m,"id=?",new String[]{String.valueOf(modeId)});db.delete("channels","mode_id=?",new String[]{String.valueOf(modeId)});
        for(String[]c:channels){ContentValues v=new ContentValues();v.put("mode_id",modeId);v.put("channel_no",c[0]);v.put("name",c[1]);v.put("function","");v.put("default_value",c[2]);db.insertOrThrow("channels",null,v);}db.setTransactionSuccessful();}finally{db.endTransaction();}
}
/**
 * expected 0 stands for an unknown count and 1 to 512 fit one DMX universe; a known count must not
 * be below the highest numeric channel number, so channels up to 24 with expected 16 are rejected.
 */
void setModeDetails(long modeId,int expected,String protocolVersion,String source,boolean verified){
    if(expected<0||expected>512)throw new IllegalArgumentException(L10n.text(R.string.ui_total_channel_count_1_512_or_unknown_10c32));
    if(expected>0)try(Cursor c=getReadableDatabase().rawQuery("SELECT MAX(CAST(channel_no AS INTEGER)) FROM channels WHERE mode_id=?",new String[]{String.valueOf(modeId)})){if(c.moveToFirst()&&c.getInt(0)>expected)throw new IllegalArgumentException(L10n.text(R.string.ui_channel_number_exceeds_the_mode_s_channel_count_3a308));}
    ContentValues v=new ContentValues();v.put("expected_channels",expected);v.put("protocol_version",protocolVersion);v.put("source",source);v.put("verified",verified?1:0);
    getWritableDatabase().update("modes",v,"id=?",new String[]{String.valueOf(modeId)});
}
/**
 * Updates only an existing channel; an unmatched number changes nothing.
 */
void importDefault(long modeId,String number,String value){ContentValues v=new ContentValues();v.put("default_value",value);getWritableDatabase().update("channels",v,"mode_id=? AND channel_no=?",new String[]{String.valueOf(modeId),number});}
/**
 * CAST orders channel numbers numerically, so "10" follows "9" instead of "1"; id breaks ties
 * between equal numbers.
 */
List<DmxChannel> channels(long modeId){List<DmxChannel>o=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT id,channel_no,name,function,default_value FROM channels WHERE mode_id=? ORDER BY CAST(channel_no AS INTEGER),id",new String[]{String.valueOf(modeId)})){while(c.moveToNext())o.add(new DmxChannel(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4)));}return o;}
}
