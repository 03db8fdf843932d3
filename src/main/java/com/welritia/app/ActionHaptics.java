/*
 * Stores and applies a haptic feedback style for two kinds of interaction, chosen by the note
 * flag, in the "interaction_v1" preferences. pulse reads the saved style on every call, maps it
 * through effect to a platform haptic constant and fires it on an enabled view; the nested Button
 * pulses before each click and paints the selection glow after its normal drawing.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.util.Arrays;

final class ActionHaptics {
    static final String[] STYLES=new String[]{"Off","Soft","Click","Firm"};
    /**
     * Note interactions default to "Click" and others to "Off"; a stored string outside STYLES
     * also reads as "Off".
     */
    static String style(Context context,boolean note){
        String v=context.getSharedPreferences("interaction_v1",Context.MODE_PRIVATE)
            .getString(note?"dip":"actions",note?"Click":"Off");
        return Arrays.asList(STYLES).contains(v)?v:"Off";
    }
    static void style(Context context,boolean note,String v){
        if(!Arrays.asList(STYLES).contains(v))throw new IllegalArgumentException("Unknown feedback");
        context.getSharedPreferences("interaction_v1",Context.MODE_PRIVATE).edit()
            .putString(note?"dip":"actions",v).apply();
    }
    /**
     * "Off" and any unlisted string map to -1, which pulse treats as no feedback.
     */
    static int effect(String v){
        switch(v){
            case "Soft": return HapticFeedbackConstants.CLOCK_TICK;
            case "Click": return HapticFeedbackConstants.KEYBOARD_TAP;
            case "Firm": return HapticFeedbackConstants.CONTEXT_CLICK;
            default: return -1;
        }
    }
    static void pulse(View v,boolean note){
        int e=effect(style(v.getContext(),note)); if(e>=0&&v.isEnabled())v.performHapticFeedback(e);
    }
    static class Button extends android.widget.Button{
        Button(Context c){super(c);}
        @Override public void draw(Canvas canvas){super.draw(canvas); ActiveGlow.draw(canvas,this);}
        @Override public boolean performClick(){
            // No pulse for a disabled button, a button without a click listener, or one tagged
            // "haptic_test"; the click itself still runs.
            if(isEnabled()&&hasOnClickListeners()&&!"haptic_test".equals(getTag())) pulse(this,false);
            return super.performClick();
        }
    }
    private ActionHaptics(){}
}
