/*
 * Asks Android to eject the USB drive selected for export, and records the progress in
 * UsbExportJob.prefs under eject_state, eject_status and eject_time. request checks the saved tree
 * and volume while holding UsbExportJob.DRIVE_IO, and cancels an export that is waiting, prepared
 * or paused. It then calls DocumentsContract.ejectRoot when permission allows; otherwise it stores
 * "System" and returns false, so the caller can offer the storageSettings intents. When called
 * later, refresh moves the state to Ejected, Disconnected or a fallback message, based on the
 * volume state and a 15-second window.
 */
package com.welritia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;

/** Starts Android document-provider ejection; Android owns the final unmount. */
final class UsbDriveEject {
    /**
     * Matches the saved id case-insensitively against the UUID of removable volumes only. An empty
     * id returns null.
     */
    static StorageVolume volume(Context c){String id=UsbExportJob.prefs(c).getString("volume","");if(id.isEmpty())return null;for(StorageVolume v:c.getSystemService(StorageManager.class).getStorageVolumes())if(v.isRemovable()&&id.equalsIgnoreCase(v.getUuid()))return v;return null;}

    /**
     * The tree must come from the external storage documents provider, and the part of its tree
     * document id before the first colon must equal the saved volume id. Example:
     * "ABCD-1234:Export" is compared as "ABCD-1234". "primary" is rejected because it names
     * internal shared storage.
     */
    static Uri root(Context c){String tree=UsbExportJob.prefs(c).getString("tree","");String id=UsbExportJob.prefs(c).getString("volume","");if(tree.isEmpty()||id.isEmpty()||id.equalsIgnoreCase("primary"))throw new IllegalStateException("Choose the USB drive first");Uri uri=Uri.parse(tree);if(!"com.android.externalstorage.documents".equals(uri.getAuthority())||!DocumentsContract.getTreeDocumentId(uri).split(":",2)[0].equalsIgnoreCase(id))throw new IllegalStateException("USB folder and drive do not match");return DocumentsContract.buildRootUri(uri.getAuthority(),id);}

    /**
     * Read-only mounts also count as mounted.
     */
    static boolean mounted(Context c){StorageVolume v=volume(c);return v!=null&&("mounted".equals(v.getState())||"mounted_ro".equals(v.getState()));}

    /**
     * True while a request is being made or awaiting unmount; False for System, Ejected and
     * Disconnected.
     */
    static boolean requested(Context c){String s=UsbExportJob.prefs(c).getString("eject_state","");return s.equals("Requesting")||s.equals("Requested");}

    /** Returns false when direct ejection is unavailable and the Storage settings fallback should be used. */
    static boolean request(Context c){if(UsbImportFiles.copying)throw new IllegalStateException("Wait for USB import to finish");synchronized(UsbExportJob.DRIVE_IO){Uri root=root(c);if(!mounted(c))throw new IllegalStateException("The selected USB drive is not mounted");String state=UsbExportJob.prefs(c).getString("state","");if(state.equals("Writing"))throw new IllegalStateException("Wait for writing and verification to finish");if(state.equals("Waiting")||state.equals("Prepared")||state.equals("Paused"))UsbExportJob.cancel(c);
        // This line runs only after every check above has passed under the lock. It stamps
        // eject_time, so if ejection never completes, refresh reports it as interrupted after 15
        // seconds.
        save(c,"Requesting","Requesting drive ejection…");
        // commit writes synchronously, so the flag is stored before ejectRoot runs.
        UsbExportJob.prefs(c).edit().putBoolean("eject_pending",true).commit();
        // ejectRoot is tried only with a write grant on the drive root or MANAGE_DOCUMENTS. Any
        // RuntimeException it throws is ignored and falls through to the System state below.
        if(c.checkUriPermission(root,android.os.Process.myPid(),android.os.Process.myUid(),Intent.FLAG_GRANT_WRITE_URI_PERMISSION)==PackageManager.PERMISSION_GRANTED||c.checkCallingOrSelfPermission("android.permission.MANAGE_DOCUMENTS")==PackageManager.PERMISSION_GRANTED)try{DocumentsContract.ejectRoot(c.getContentResolver(),root);save(c,"Requested","Waiting for Android to unmount the USB drive…");return true;}catch(RuntimeException ignored){}
        save(c,"System","Direct ejection is unavailable. Open Storage settings and use Eject for the USB drive.");
        return false;}}

    /**
     * A "Requesting" state older than 15000 ms becomes an interrupted message. Only "Requested"
     * and "System" are then checked against the volume. "unmounted" gives Ejected; a missing,
     * removed or bad_removal volume gives Disconnected. A "Requested" volume still mounted 16 s
     * after eject_time becomes System. A "System" volume that is still mounted is left unchanged.
     */
    static void refresh(Context c){String state=UsbExportJob.prefs(c).getString("eject_state","");if(state.equals("Requesting")){if(System.currentTimeMillis()-UsbExportJob.prefs(c).getLong("eject_time",0)>15000)save(c,"System","Eject request was interrupted. Use Android’s Eject action in Storage settings.");return;}if(!state.equals("Requested")&&!state.equals("System"))return;StorageVolume v=volume(c);String s=v==null?"":v.getState();if("unmounted".equals(s)){save(c,"Ejected","USB drive unmounted · safe to remove");return;}if(v==null||"removed".equals(s)||"bad_removal".equals(s)){save(c,"Disconnected","USB drive is no longer connected");return;}if(state.equals("Requested")&&System.currentTimeMillis()-UsbExportJob.prefs(c).getLong("eject_time",0)>15000)save(c,"System","Unmount not confirmed. Use Android’s Eject action in Storage settings.");}

    /** Storage settings screen used as the eject fallback. */
    static Intent controls(Context c){return new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);}

    /**
     * The intents are ordered from the storage-card screen, to internal storage, to the general
     * Settings screen.
     */
    static Intent[] storageSettings(Context c){return new Intent[]{controls(c),new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),new Intent(Settings.ACTION_SETTINGS)};}

    /**
     * Every save restamps eject_time, so each 15-second window in refresh is measured from the
     * latest state change.
     */
    private static void save(Context c,String state,String status){UsbExportJob.prefs(c).edit().putString("eject_state",state).putString("eject_status",status).putLong("eject_time",System.currentTimeMillis()).commit();}
}
