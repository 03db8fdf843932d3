/*
 * Lays out a list of channel JSON objects into fixed-size chart pages and renders them either as a
 * multi-page PDF or as PNG images, then wraps the files as content URIs in a share intent. Chart
 * measures every label up front with the same StaticLayout settings that draw later uses, so its
 * page breaks match what is painted. write creates a fresh session folder under the cache
 * directory and calls draw or image once per page. It deletes that folder if anything fails.
 * intent must be given an Export that holds at least one URI.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class ChannelChartExport {
    /**
     * Page size in PDF points, A4 portrait; PNG pages keep this width but are cropped in height by
     * imageHeight.
     */
    static final int WIDTH = 595;
    static final int HEIGHT = 842;
    // END is the lowest point rows may reach; the space below it holds the page number.
    static final float MARGIN = 28, END = 798;
    /**
     * One laid-out table row: section marks a heading row that carries only name and height, and
     * stripe is a running row index used to alternate background shades.
     */
    static final class Entry {
        final String number,name,owner,value;final float height;final boolean section;final int stripe;
        Entry(String number,String name,String owner,String value,float height,boolean section,int stripe){this.number=number;this.name=name;this.owner=owner;this.value=value;this.height=height;this.section=section;this.stripe=stripe;}
    }
    /**
     * Result of one write call: files and uris are filled in the same order, and directory is the
     * session folder holding the files.
     */
    static final class Export {
        File directory;String mime;
        final ArrayList<Uri>uris=new ArrayList<>();
        final List<File>files=new ArrayList<>();
    }
    /**
     * The constructor does all pagination, so draw only replays the stored entries for one page.
     */
    static final class Chart {
        final String fixture,mode;final ChannelShare.Options options;final List<List<Entry>>pages=new ArrayList<>();
        final float functionWidth,ownerWidth,defaultWidth,tableTop;
        Chart(String f,String m,List<org.json.JSONObject>c,ChannelShare.Options o) throws Exception {
            fixture=ChannelShare.clean(f);mode=ChannelShare.clean(m);options=o.copy();
            // options.values[2] and [1] switch the owner and default columns; a hidden column gets
            // width 0, so with both shown the function column is 595-56-36-72-66 = 365 wide, the
            // 36 being the number column.
            ownerWidth=options.values[2]?72:0;defaultWidth=options.values[1]?66:0;
            functionWidth=WIDTH-2*MARGIN-36-ownerWidth-defaultWidth;
            // With options.values[0] set, the fixture and mode titles (each up to three lines)
            // plus a 20-unit gap sit above the table; otherwise the table starts at the margin.
            tableTop=MARGIN+(options.values[0]?labelHeight(fixture,18,WIDTH-56,true,3)+labelHeight(mode,13,WIDTH-56,false,3)+20:0);
            // Rows start 32 units below tableTop, leaving room for the column headings; stripe is
            // not reset per page, so shading keeps alternating across page breaks.
            List<Entry>page=new ArrayList<>();float y=tableTop+32;int stripe=0;boolean section=false;
            for(org.json.JSONObject channel:c){
                if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Address 0 marks a virtual channel, which is skipped unless options.values[4] is
                // set.
                boolean virtual=channel.optInt("address")==0;if(virtual&&!options.values[4])continue;
                String name=ChannelShare.function(channel,options),owner=options.values[2]?channel.optString("owner_path"):"",value=options.values[1]?channel.optString("default","—"):"";
                // Row height is the tallest of the unlimited-line cell texts plus 16 padding,
                // never less than 32; cells of hidden columns count as 0.
                float rh=Math.max(32,Math.max(labelHeight(name,12,functionWidth-16,false,0),Math.max(options.values[2]?labelHeight(owner,11,ownerWidth-16,false,0):0,options.values[1]?labelHeight(value,11,defaultWidth-16,false,0):0))+16);
                // A row that would not fit even on an empty page, counting the 28-unit section
                // heading it may need, is rejected, because rows are never split across pages.
                float need=(virtual&&!section?28:0)+rh;if(need>END-tableTop-32)throw new IllegalArgumentException("A channel label is too long for one page. Shorten it before exporting.");
                // A new page starts only when the current one already has rows; section resets so
                // each new page repeats the virtual heading.
                if(y+need>END&&!page.isEmpty()){pages.add(page);page=new ArrayList<>();y=tableTop+32;section=false;}
                // The heading is inserted before the first virtual row on each page.
                if(virtual&&!section){page.add(new Entry("","Virtual channels","","",28,true,0));section=true;y+=28;}
                page.add(new Entry(virtual?"—":String.valueOf(channel.getInt("address")),name,owner,value,rh,false,stripe++));y+=rh;
            }
            if(!page.isEmpty())pages.add(page);if(pages.isEmpty())throw new IllegalArgumentException("No channels selected for export.");
        }
        /**
         * Content height for a PNG page: heading row, rows, 16 padding and 28 for the footer,
         * capped at HEIGHT. With no title block and one 32-unit row: 28+32+32+16+28 = 136.
         */
        int imageHeight(int i){
            float y=tableTop+32;for(Entry e:pages.get(i))y+=e.height;
            return Math.min(HEIGHT,(int)Math.ceil(y+16+28));
        }
        /**
         * The canvas is scaled so drawing stays in page units; scale 2 gives a 1190-pixel-wide
         * bitmap, which the caller must recycle.
         */
        Bitmap image(int i,int scale,boolean interactive){
            Bitmap b=Bitmap.createBitmap(WIDTH*scale,imageHeight(i)*scale,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);c.scale(scale,scale);draw(c,i,interactive,imageHeight(i));return b;
        }
        void draw(Canvas canvas,int pageIndex,boolean interactive,int pageHeight){
            // interactive picks the app theme colours from UiKit, as write does for PNGs;
            // otherwise a fixed light palette is used, as for PDF pages.
            int bg=interactive?UiKit.BG:Color.WHITE,text=interactive?UiKit.TEXT:Color.rgb(31,41,53),muted=interactive?UiKit.MUTED:Color.rgb(93,108,124),line=interactive?UiKit.LINE:Color.rgb(217,223,230);
            canvas.drawColor(bg);float y=MARGIN;
            if(options.values[0]){y+=label(canvas,fixture,MARGIN,y,WIDTH-56,18,text,true,3);label(canvas,mode,MARGIN,y,WIDTH-56,13,muted,false,3);}
            // x jumps from the right margin back past the optional columns, so the Owner and
            // Default headings line up with the cells drawn for each row.
            y=tableTop;float x=MARGIN+8;label(canvas,"#",x,y+8,28,10,muted,false,1);label(canvas,"Function",x+28+8,y+8,functionWidth-16,10,muted,false,1);x=WIDTH-MARGIN-ownerWidth-defaultWidth;
            if(options.values[2])label(canvas,"Owner",x+8,y+8,ownerWidth-16,10,muted,false,1);x+=ownerWidth;if(options.values[1])label(canvas,"Default",x+8,y+8,defaultWidth-16,10,muted,false,1);
            float top=y+32;Paint p=new Paint();
            for(Entry e:pages.get(pageIndex)){
                if(e.section){label(canvas,e.name,MARGIN+8,top+8,WIDTH-2*MARGIN-16,11,muted,false,1);top+=e.height;continue;}
                p.setColor(interactive?ChannelTable.rowColor(e.stripe):(e.stripe%2==0?Color.rgb(247,249,251):Color.rgb(237,241,245)));canvas.drawRect(MARGIN,top,WIDTH-MARGIN,top+e.height,p);
                // After the 36-unit number column, cx advances by functionWidth-8, landing at
                // WIDTH-MARGIN-ownerWidth-defaultWidth, the same x the headings use.
                float cx=MARGIN+8;label(canvas,e.number,cx,top+8,28,11,interactive?UiKit.ACCENT:muted,false,0);cx+=36;label(canvas,e.name,cx,top+8,functionWidth-16,12,text,false,0);cx+=functionWidth-8;
                if(options.values[2]){label(canvas,e.owner,cx+8,top+8,ownerWidth-16,11,muted,false,0);cx+=ownerWidth;}if(options.values[1])label(canvas,e.value,cx+8,top+8,defaultWidth-16,11,text,false,0);
                // Each row ends with a half-unit divider drawn along its bottom edge.
                p.setColor(line);canvas.drawRect(MARGIN,top+e.height-.5f,WIDTH-MARGIN,top+e.height,p);top+=e.height;
            }
            // The page number sits MARGIN above pageHeight, which is the cropped height for PNGs
            // and HEIGHT for PDF pages.
            label(canvas,(pageIndex+1)+" / "+pages.size(),MARGIN,pageHeight-MARGIN,WIDTH-56,9,muted,false,1);
        }
    }
    /**
     * maxLines 0 means unlimited lines without ellipsis; any positive value truncates with an
     * ellipsis at the end. Width is clamped to at least 1 so a zero or negative width never
     * reaches the builder.
     */
    static StaticLayout layout(String text,float size,float width,int color,boolean bold,int maxLines){
        TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);paint.setColor(color);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        StaticLayout.Builder builder=StaticLayout.Builder.obtain(text,0,text.length(),paint,Math.max(1,(int)width)).setIncludePad(false).setLineSpacing(2,1);
        if(maxLines>0)builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        return builder.build();
    }
    /**
     * Measures with the same layout that label draws, so pagination heights equal drawn heights;
     * colour does not affect size.
     */
    static float labelHeight(String text,float size,float width,boolean bold,int maxLines){return layout(text,size,width,Color.BLACK,bold,maxLines).getHeight();}
    static float label(Canvas canvas,String text,float x,float y,float width,float size,int color,boolean bold,int maxLines){StaticLayout l=layout(text,size,width,color,bold,maxLines);canvas.save();canvas.translate(x,y);l.draw(canvas);canvas.restore();return l.getHeight();}
    /**
     * Each call writes into a new UUID-named folder after pruning old sessions, so repeated
     * exports do not share a folder.
     */
    static Export write(Context context,Chart chart,boolean pdf) throws Exception{
        File root=new File(context.getCacheDir(),"channel-exports");if(!root.exists()&&!root.mkdirs())throw new IOException("Could not create export folder");cleanOld(root);
        Export export=new Export();export.directory=new File(root,UUID.randomUUID().toString());if(!export.directory.mkdirs())throw new IOException("Could not create export session");
        // If any step throws, including an interrupt, the whole session folder is deleted before
        // the exception is rethrown, leaving no partial export behind.
        try{if(pdf){
            export.mime="application/pdf";File out=new File(export.directory,"chart.pdf");PdfDocument document=new PdfDocument();
            // Each chart page becomes one full-size PDF page drawn with the print palette; the
            // document is closed in finally even if writing fails.
            try{for(int i=0;i<chart.pages.size();i++){if(Thread.currentThread().isInterrupted())throw new java.io.InterruptedIOException();PdfDocument.Page p=document.startPage(new PdfDocument.PageInfo.Builder(WIDTH,HEIGHT,i+1).create());chart.draw(p.getCanvas(),i,false,HEIGHT);document.finishPage(p);}
                try(OutputStream s=new java.io.FileOutputStream(out)){document.writeTo(s);}export.files.add(out);}finally{document.close();}
        }else{
            export.mime="image/png";
            // PNG export writes one file per page, numbered chart_001.png onwards, at double
            // resolution with theme colours; each bitmap is recycled before the next page is
            // rendered.
            for(int i=0;i<chart.pages.size();i++){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();File out=new File(export.directory,String.format(Locale.ROOT,"chart_%03d.png",i+1));Bitmap b=chart.image(i,2,true);try(OutputStream s=new java.io.FileOutputStream(out)){if(!b.compress(Bitmap.CompressFormat.PNG,100,s))throw new IOException("PNG export failed");}finally{b.recycle();}export.files.add(out);}
        }
        // One URI per file, in the same order, built from the session folder name and file name
        // under an exports path.
        for(File file:export.files)export.uris.add(new Uri.Builder().scheme("content").authority("com.welritia.app.files").appendPath("exports").appendPath(export.directory.getName()).appendPath(file.getName()).build());
        return export;}
        catch(Exception e){delete(export.directory);throw e;}
    }
    /**
     * One file is sent with ACTION_SEND and a single stream extra, several with
     * ACTION_SEND_MULTIPLE and a list; e.uris must not be empty, since its first entry seeds the
     * ClipData.
     */
    static android.content.Intent intent(Export e){
        android.content.Intent intent=new android.content.Intent(e.uris.size()==1?android.content.Intent.ACTION_SEND:android.content.Intent.ACTION_SEND_MULTIPLE).setType(e.mime).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(e.uris.size()==1)intent.putExtra(android.content.Intent.EXTRA_STREAM,e.uris.get(0));else intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,e.uris);
        // Putting every URI into ClipData lets FLAG_GRANT_READ_URI_PERMISSION cover all of them
        // for the receiving app.
        android.content.ClipData data=new android.content.ClipData("DMX chart",new String[]{e.mime},new android.content.ClipData.Item(e.uris.get(0)));for(int i=1;i<e.uris.size();i++)data.addItem(new android.content.ClipData.Item(e.uris.get(i)));intent.setClipData(data);return intent;
    }
    // Removes export sessions older than two days.
    private static void cleanOld(File root){File[]children=root.listFiles();if(children==null)return;for(File child:children)if(child.isDirectory()&&System.currentTimeMillis()-child.lastModified()>172_800_000L)delete(child);}
    /**
     * Deletes depth-first, children before their folder, because a directory must be empty before
     * File.delete can remove it; failed deletions are ignored.
     */
    static void delete(File target){if(target.isDirectory()){File[]children=target.listFiles();if(children!=null)for(File child:children)delete(child);}target.delete();}
}
