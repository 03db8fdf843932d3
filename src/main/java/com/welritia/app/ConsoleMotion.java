/*
 * Slides and fades a content view in from one side once the next frame is ready, and cancels any
 * pending or running slide on reset or when the view detaches from its window.
 */
package com.welritia.app;

import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

final class ConsoleMotion implements View.OnAttachStateChangeListener {
    private final View content; private ViewTreeObserver.OnPreDrawListener pending;
    ConsoleMotion(View content){this.content=content;content.addOnAttachStateChangeListener(this);}
    /**
     * Direction 0 or animator duration scale 0 leaves the view at rest; otherwise the sign of
     * direction picks the side, and positive starts 48dp to the right.
     */
    void enter(int direction){reset();if(direction==0)return;if(Settings.Global.getFloat(content.getContext().getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)<=0f)return;
        // The pre-draw listener removes itself before starting the 220ms slide, so the animation
        // starts once.
        content.setTranslationX(UiKit.dp(content.getContext(),48)*Integer.signum(direction));content.setAlpha(.25f);pending=()->{removePending();content.animate().translationX(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();return true;};content.getViewTreeObserver().addOnPreDrawListener(pending);}
    /**
     * The observer is checked because a dead ViewTreeObserver cannot have listeners removed.
     */
    private void removePending(){if(pending!=null){if(content.getViewTreeObserver().isAlive())content.getViewTreeObserver().removeOnPreDrawListener(pending);pending=null;}}
    void reset(){removePending();content.animate().cancel();content.setTranslationX(0);content.setAlpha(1);}
    @Override public void onViewAttachedToWindow(View view){}
    @Override public void onViewDetachedFromWindow(View view){reset();}
}
