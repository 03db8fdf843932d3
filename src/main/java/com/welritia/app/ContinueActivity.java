/*
 * Shows a placeholder while an intent is resolved in the background, then opens it or shows the
 * error and finishes.
 */
package com.welritia.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.util.UUID;

public final class ContinueActivity extends ThemedActivity {
    private AutoCloseable observer;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); setContentView(UiKit.text(this,"Opening…",16,UiKit.MUTED));
        Context context=getApplicationContext();String taskId="continue:"+UUID.randomUUID();
        // Each launch uses its own task id, and the resolver captures only the application
        // context.
        observer=LibraryWork.start(taskId,() -> ContinueWork.resolve(context),false).listen(result -> {
            if(isDestroyed()||isFinishing())return;
            if(result.error==null)startActivity(result.value); else Toast.makeText(this,result.error.getMessage(),Toast.LENGTH_LONG).show();
            LibraryWork.detach(observer);observer=null;LibraryWork.forget(taskId);finish();});
    }
    /**
     * Detaching here keeps a later result from reaching a destroyed activity.
     */
    @Override protected void onDestroy(){LibraryWork.detach(observer);observer=null;super.onDestroy();}
}
