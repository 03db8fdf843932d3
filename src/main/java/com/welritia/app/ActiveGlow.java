/*
 * Draws an accent-coloured rounded outline with a blurred halo over selected or activated views,
 * at one of four strengths stored in the "console_v1" preferences. draw first checks active and
 * the saved level. It then builds the overlay once for each combination of size, accent colour,
 * level, density and background padding, and keeps those bitmaps in a shared access-ordered cache
 * guarded by its own lock before blitting them at the view's origin. Because UiKit.ACCENT is part
 * of the key, a palette change produces new entries instead of repainting old bitmaps.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.CompoundButton;

import java.util.LinkedHashMap;
import java.util.Map;

final class ActiveGlow{
    /**
     * Marker interface: views that implement it never get this glow.
     */
    interface OwnIndicator{}
    static final String[]LEVELS=new String[]{"Off","Subtle","Medium","Strong"};
    /**
     * All three tables are indexed by level, so index 0 is the "Off" entry.
     */
    private static final int[]OUTLINE_ALPHA=new int[]{0,50,128,248};
    private static final int[]HALO_ALPHA=new int[]{0,22,104,232};
    private static final float[]HALO_RADIUS_DP=new float[]{0f,1.5f,3f,5.5f};
    /**
     * The third constructor argument, true, makes the map access-ordered, so get moves an entry to
     * the tail and iteration starts at the least recently used entry; removeEldestEntry caps the
     * map at 24 entries.
     */
    private static final LinkedHashMap<String,Bitmap>CACHE=new LinkedHashMap<String,Bitmap>(24,.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<String,Bitmap>eldest){return size()>24;}
    };
    static int level(Context context){
        int value=context.getSharedPreferences("console_v1",Context.MODE_PRIVATE).getInt("selected_glow",0);
        // A stored level outside 0..3 reads as 0, which is Off.
        return value>=0&&value<LEVELS.length?value:0;
    }
    static void level(Context context,int value){
        if(value<0||value>=LEVELS.length)throw new IllegalArgumentException("Unknown glow level");
        context.getSharedPreferences("console_v1",Context.MODE_PRIVATE).edit().putInt("selected_glow",value).apply();
    }
    static boolean active(View view){
        // Compound buttons are excluded; other views qualify only when they are enabled and also
        // selected or activated.
        return !(view instanceof OwnIndicator)&&!(view instanceof CompoundButton)
            &&view.isEnabled()&&(view.isSelected()||view.isActivated());
    }
    static void draw(Canvas canvas,View view){
        if(!active(view))return;
        int level=level(view.getContext()); int width=view.getWidth(), height=view.getHeight();
        // The size bounds limit one bitmap to 1600×1600×4 bytes, which is about 10 MB, so a single
        // entry can exceed the 4 MiB budget below.
        if(level==0||width<8||height<8||width>1600||height>1600)return;
        Rect padding=new Rect(); if(view.getBackground()!=null)view.getBackground().getPadding(padding);
        float density=view.getResources().getDisplayMetrics().density;
        // The background padding is part of the key, so views of equal size but with different
        // padding get separate bitmaps.
        String key=width+":"+height+":"+UiKit.ACCENT+":"+level+":"+density+":"+padding;
        Bitmap bitmap;
        synchronized(CACHE){
            bitmap=CACHE.get(key);
            if(bitmap==null){
                // For example, at density 2 the outline sits 6 px inside the padding and has 18 px
                // corners.
                float inset=3f*density, radius=9f*density;
                RectF box=new RectF(padding.left+inset,padding.top+inset,width-padding.right-inset,height-padding.bottom-inset);
                // Padding plus inset can leave no room; returning here releases the lock and
                // caches nothing, so the next draw tries again.
                if(box.isEmpty())return;
                bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); Canvas draw=new Canvas(bitmap);
                Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); paint.setStyle(Paint.Style.STROKE);
                // The blurred halo is drawn first and the sharp 1 dp outline goes on top, using
                // the same rectangle and corners.
                paint.setStrokeWidth(1.6f*density); paint.setColor(AppPalette.alpha(UiKit.ACCENT,HALO_ALPHA[level]));
                paint.setMaskFilter(new BlurMaskFilter(HALO_RADIUS_DP[level]*density,BlurMaskFilter.Blur.NORMAL));
                draw.drawRoundRect(box,radius,radius,paint);
                paint.setMaskFilter(null); paint.setStrokeWidth(density);
                paint.setColor(AppPalette.alpha(UiKit.ACCENT,OUTLINE_ALPHA[level])); draw.drawRoundRect(box,radius,radius,paint);
                CACHE.put(key,bitmap);
                // Evict least recently used bitmaps while the cache holds more than 4 MiB.
                long total=0; for(Bitmap value:CACHE.values())total+=value.getAllocationByteCount();
                // Removal starts at the least recently used end and stops at one entry, so the
                // bitmap just added survives even when it alone exceeds the budget.
                for(var it=CACHE.values().iterator();total>4L*1024*1024&&CACHE.size()>1&&it.hasNext();){
                    total-=it.next().getAllocationByteCount(); it.remove();
                }
            }
        }
        canvas.drawBitmap(bitmap,0,0,null);
    }
    private ActiveGlow(){}
}
