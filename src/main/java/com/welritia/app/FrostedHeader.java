/*
 * Shows a dimmed copy of another view, fading out along its bottom edge, and is blurred through
 * RenderEffect on API 31 and later. refresh merges requests into one capture on the next animation
 * frame. capture draws the source at quarter size into a reused bitmap, and onDraw stretches that
 * bitmap back up, tints it and masks the bottom.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

final class FrostedHeader extends View {
  private final View source;
  private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG),
    mask=new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float density; private final int background;
  private Bitmap snapshot; private boolean pending;

  FrostedHeader(Context context,View source){this(context,source,UiKit.BG);}
  FrostedHeader(Context context,View source,int background){
    super(context);
    this.background=background;this.source=source;
    density=getResources().getDisplayMetrics().density;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    setClickable(false);
    if(Build.VERSION.SDK_INT>=31)setRenderEffect(RenderEffect.createBlurEffect(
      8f*density,8f*density,Shader.TileMode.CLAMP));
  }

  void refresh(){
    // pending makes several refresh calls before the next frame produce a single capture.
    if(pending)return;pending=true;postOnAnimation(()->{pending=false;capture();});
  }

  private void capture(){
    // A view that is not laid out keeps its previous snapshot.
    if(getWidth()==0||getHeight()==0||source.getWidth()==0)return;
    // A 1080×200 view gives a 270×50 bitmap, which is reused while that size is unchanged.
    int divisor=4,width=Math.max(1,getWidth()/divisor),height=Math.max(1,getHeight()/divisor);
    if(snapshot==null||snapshot.getWidth()!=width||snapshot.getHeight()!=height)
      snapshot=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
    // Erasing to the background makes transparent parts of the source show that color rather than
    // leftovers from the last capture.
    snapshot.eraseColor(background);Canvas shot=new Canvas(snapshot);
    shot.scale((float)width/getWidth(),(float)height/getHeight());source.draw(shot);invalidate();
  }

  @Override protected void onSizeChanged(int w,int h,int ow,int oh){
    super.onSizeChanged(w,h,ow,oh);refresh();
  }
  @Override protected void onDraw(Canvas canvas){
    super.onDraw(canvas);
    // The offscreen layer confines the DST_IN mask to this view's own pixels.
    int layer=canvas.saveLayer(0,0,getWidth(),getHeight(),null);
    if(snapshot!=null)canvas.drawBitmap(snapshot,null,new Rect(0,0,getWidth(),getHeight()),paint);
    else canvas.drawColor(background);
    // The background color at alpha 180 of 255 (about 71%) dims the snapshot.
    canvas.drawColor(Color.argb(180,
      Color.red(background),Color.green(background),
      Color.blue(background)));
    // The gradient runs from opaque to transparent over the last 24 dp, and DST_IN scales the
    // layer's alpha by it, so the bottom edge fades out.
    mask.setShader(new LinearGradient(0,Math.max(0,getHeight()-24*density),0,getHeight(),
      0xffffffff,0,Shader.TileMode.CLAMP));
    mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    canvas.drawRect(0,0,getWidth(),getHeight(),mask);canvas.restoreToCount(layer);
  }
  /**
   * Dropping the bitmap lets it be reclaimed; the next capture allocates a new one.
   */
  @Override protected void onDetachedFromWindow(){super.onDetachedFromWindow();snapshot=null;}
}
