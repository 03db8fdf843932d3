/*
 * Draws a fixed miniature mock-up in the ten palette colors so that color choices can be judged in
 * context. The scene is laid out on a virtual canvas 128 units high that is scaled to fit the
 * view. colors(int[]) swaps in a copy of a new palette and requests a redraw.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class PalettePreview extends View {
    /**
     * colors is always a private copy, so later changes to the caller's array show only after
     * colors() is called again.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private int[] colors;
    PalettePreview(Context context,int[] colors){super(context);this.colors=colors.clone();setTag("live_palette_preview");setContentDescription("Live theme preview");}
    void colors(int[] colors){this.colors=colors.clone();invalidate();} int color(int role){return colors[role];}

    @Override protected void onDraw(Canvas canvas)
    {
        // scale is the smaller of screen density and height divided by 128. At density 3 and a
        // height of 400 px, scale is 3, the scene is 384 px tall and is shifted down 8 px to
        // center it. Width is converted to scene units so the layout stretches horizontally, and a
        // zero height gives scale 0 and draws nothing.
        super.onDraw(canvas);float scale=Math.min(getResources().getDisplayMetrics().density,getHeight()/128f);if(scale<=0)return;canvas.save();canvas.translate(0,(getHeight()-128*scale)/2);canvas.scale(scale,scale);float width=getWidth()/scale;
        fill(canvas,0,0,width,128,colors[0],12);fill(canvas,11,10,width-5,125,AppPalette.alpha(colors[9],190),10);
        fill(canvas,8,6,width-10,119,colors[1],10);label(canvas,"Fixture",20,29,14,colors[4]);fill(canvas,width*.5f,14,width-22,35,colors[2],5);label(canvas,"Search",width*.5f+9,29,11,colors[5]);paint.setColor(colors[7]);paint.setStrokeWidth(1.4f);for(int i=0;i<3;i++){float x=width*.5f-29+i*6;canvas.drawLine(x,17,x,29,paint);canvas.drawCircle(x,20+i*3,1.8f,paint);}
        fill(canvas,20,45,width*.5f-4,71,colors[3],6);label(canvas,"Channels",28,62,12,colors[6]);fill(canvas,width*.5f+4,45,width-22,71,colors[2],6);label(canvas,"Structure",width*.5f+12,62,12,colors[5]);
        label(canvas,"#",20,89,10,colors[5]);label(canvas,"Function",47,89,10,colors[5]);label(canvas,"Default",width-76,89,10,colors[5]);paint.setColor(colors[8]);paint.setStrokeWidth(.8f);canvas.drawLine(20,95,width-22,95,paint);label(canvas,"1",20,113,13,colors[6]);label(canvas,"Dimmer",47,113,13,colors[4]);label(canvas,"255",width-59,113,13,colors[4]);
        canvas.restore();
    }

    private void fill(Canvas canvas,float l,float t,float r,float b,int color,float radius){paint.setStyle(Paint.Style.FILL);paint.setColor(color);canvas.drawRoundRect(l,t,r,b,radius,radius,paint);}
    /**
     * Text is drawn with its baseline at y, so the y values in onDraw are baselines rather than
     * top edges.
     */
    private void label(Canvas canvas,String text,float x,float y,float size,int color){paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));canvas.drawText(text,x,y,paint);}
}
