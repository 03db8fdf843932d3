/*
 * Lets the user edit DecorPreferences. It reads them once on create, builds a scrolling list of
 * switches, buttons and step knobs, and saves the whole object after every change, so back only
 * has to finish. Choices that change which controls exist, the strobe model and the colour effect,
 * rebuild the screen through render. Switches and knobs update their own views in place. The
 * "Smoke & LED" button opens a separate hazer dialog whose settings live in HazerPreferences.
 */
package com.welritia.app;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class DecorSettingsActivity extends ThemedActivity {
    DecorPreferences prefs;
    LinearLayout content;
    Dialog smokeDialog;

    @Override
    public void onCreate(Bundle saved){
        super.onCreate(saved);
        if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(false);
        prefs=DecorPreferences.read(this);
        // The result is always OK because each change has already been saved when it was made.
        setResult(RESULT_OK);
        render();
    }

    /**
     * Builds a new root and replaces the content view on each call, so render can run again after
     * a change. content is repointed to the new list that heading, row, toggle and knob append to.
     * The colour effect, brightness and speed controls appear only for the "led" model.
     */
    void render(){
        LinearLayout root=UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);ConsoleLayout.bind(root,this);setContentView(root);
        LinearLayout header=UiKit.row(this);root.addView(header);
        Button back=UiKit.icon(this,R.drawable.ic_back,"Save and back");UiKit.addAction(header,back);
        back.setOnClickListener(v->finish());
        TextView title=UiKit.text(this,"Scene & effects",20,UiKit.TEXT);title.setPadding(UiKit.dp(this,14),0,0,0);header.addView(title);
        ScrollView scroll=new ScrollView(this);LinearLayout.LayoutParams scrollParams=new LinearLayout.LayoutParams(-1,0,1f);scrollParams.topMargin=UiKit.dp(this,20);root.addView(scroll,scrollParams);
        content=UiKit.column(this);content.setPadding(0,0,0,UiKit.dp(this,24));scroll.addView(content);
        toggle("All decorations","enabled",prefs.enabled,v->prefs.enabled=v);
        toggle("Truss","truss",prefs.truss,v->prefs.truss=v);
        toggle("Blinder","blinder",prefs.blinder,v->prefs.blinder=v);
        toggle("Strobe","strobe",prefs.strobe,v->prefs.strobe=v);
        toggle("Hazer","hazer",prefs.hazer,v->prefs.hazer=v);
        toggle("Floor","floor",prefs.floor,v->prefs.floor=v);
        heading("Light effects");
        Button model=UiKit.button(this,"Strobe · "+(prefs.model.equals("led")?"RGB + white":"Atomic 3000"));row(model);
        // Switches between the two models, saves, and redraws so the led-only controls appear or
        // disappear.
        model.setOnClickListener(v->{prefs.model=prefs.model.equals("led")?"atomic":"led";prefs.save(this);render();});
        if(prefs.model.equals("led")){
            Button effect=UiKit.button(this,"Colour effect · "+prefs.effect.label);effect.setTag("decor_effect");row(effect);
            // The list preselects the current effect's ordinal, and the chosen index is mapped
            // back through RgbEffects.at.
            effect.setOnClickListener(v->new ThemeAlertBuilder(this,R.style.LibraryDialogTheme).setTitle("Colour effect").setSingleChoiceItems(RgbEffects.labels(),prefs.effect.ordinal(),(d,which)->{
                prefs.effect=RgbEffects.at(which);prefs.save(this);d.dismiss();render();}).setNegativeButton("Cancel",null).show());
            knob("RGB brightness","brightness",prefs.brightness,0,100,5,v->prefs.brightness=v);
            knob("Effect speed","speed",prefs.speed,10,300,10,v->prefs.speed=v);
        }
        knob("Glow","glow",prefs.glow,0,200,5,v->prefs.glow=v);
        knob("White flash","white",prefs.white,0,100,5,v->prefs.white=v);
        Button smoke=UiKit.button(this,"Smoke & LED");smoke.setContentDescription("Smoke & LED");row(smoke);
        smoke.setOnClickListener(v->{
            // Repeated taps while the dialog is open do nothing, so a second dialog is never
            // stacked.
            if(smokeDialog!=null&&smokeDialog.isShowing())return;
            HazerPreferences hazer=HazerPreferences.read(this);
            smokeDialog=HazerSettingsDialog.show(this,hazer,()->{},()->hazer.save(this));
        });
        TextView hint=UiKit.text(this,(prefs.model.equals("led")?
                "Strobe: Tap for a white flash. Hold for 2 seconds and release for the next colour effect. Hold for 4 seconds and release to turn colour off. ":
                "Atomic: tap for white flash; hold for a 1 Hz series. ")+"Hazer: hold 3 seconds for smoke and LED settings.",13,UiKit.MUTED);
        hint.setPadding(0,UiKit.dp(this,16),0,UiKit.dp(this,16));content.addView(hint);
    }

    @Override
    protected void onDestroy(){if(smokeDialog!=null)smokeDialog.dismiss();super.onDestroy();}

    void heading(String value){TextView text=UiKit.text(this,value,16,UiKit.TEXT);text.setPadding(0,UiKit.dp(this,24),0,UiKit.dp(this,12));content.addView(text);}
    /**
     * Each row is full width and 44dp high, with a 12dp gap below it.
     */
    void row(View view){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,UiKit.dp(this,44));p.bottomMargin=UiKit.dp(this,12);content.addView(view,p);}

    /**
     * The tag "decor_" plus the key identifies the switch. Each change writes the new value
     * through update and saves right away.
     */
    void toggle(String label,String key,boolean value,Consumer<Boolean> update){
        Switch item=new Switch(this);item.setText(label);item.setTextColor(UiKit.TEXT);item.setTextSize(15);item.setChecked(value);item.setTag("decor_"+key);row(item);
        item.setOnCheckedChangeListener((v,checked)->{update.accept(checked);prefs.save(this);});
    }

    /**
     * The value is kept in a one-element array so the click lambdas can change it. Each click
     * moves it one step and clamps it to min..max. For example, speed at 15 with step 10 goes to
     * max(10, 5) = 10 on minus, and at 300 plus keeps 300.
     */
    void knob(String label,String key,int initial,int min,int max,int step,IntConsumer update){
        LinearLayout row=UiKit.row(this);row.addView(UiKit.text(this,label,14,UiKit.TEXT),new LinearLayout.LayoutParams(0,-2,1));
        Button minus=UiKit.button(this,"−"),plus=UiKit.button(this,"+");TextView value=UiKit.text(this,initial+"%",15,UiKit.TEXT);value.setGravity(Gravity.CENTER);value.setTag("decor_value_"+key);
        int[] current={initial};row.addView(minus,new LinearLayout.LayoutParams(UiKit.dp(this,44),-1));row.addView(value,new LinearLayout.LayoutParams(UiKit.dp(this,60),-1));row.addView(plus,new LinearLayout.LayoutParams(UiKit.dp(this,44),-1));
        minus.setContentDescription(label+" decrease");plus.setContentDescription(label+" increase");
        // Disables minus at the minimum and plus at the maximum, and is run once so the first
        // state is correct.
        Runnable refresh=()->{value.setText(current[0]+"%");minus.setEnabled(current[0]>min);plus.setEnabled(current[0]<max);};refresh.run();
        minus.setOnClickListener(v->{current[0]=Math.max(min,current[0]-step);update.accept(current[0]);prefs.save(this);refresh.run();});
        plus.setOnClickListener(v->{current[0]=Math.min(max,current[0]+step);update.accept(current[0]);prefs.save(this);refresh.run();});
        row(row);
    }
}
