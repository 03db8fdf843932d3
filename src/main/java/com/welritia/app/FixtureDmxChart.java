/*
 * Builds and drives the DMX chart tab of a fixture card. render loads a snapshot through
 * FixtureChartData and draws one of three things: a chart from builder-project JSON, a chart from
 * stored reference DMX modes, or a prompt to choose a source. Buttons in those views launch the
 * builder or DMX editor activities for a result. Before each launch, the request code and its
 * fixture and key are written to FixtureChartState, and result() acts only when that record still
 * matches. A generation counter, bumped by deactivate, lets the background source-label task drop
 * work meant for an earlier render, and close stops that worker thread.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * result() returns true for its own three request codes and false for any other, so a caller can
 * tell which results it has handled.
 */
final class FixtureDmxChart implements AutoCloseable {
    /**
     * Request codes for startActivityForResult; result() also compares them against
     * state.pendingRequest() to reject stale or mismatched results.
     */
    static final int REFERENCE_EDITOR = 46;
    static final int BUILDER = 47, CREATE_LIBRARY = 51;
    /**
     * Host callbacks: changed follows any selection, source or result change for the fixture, and
     * files fires only when a builder result carries show_files.
     */
    interface Actions { void changed(String fixtureId); void files(String fixtureId); }
    private final Activity activity; private final Context context; private final LibraryDb db; private final FixtureChartData data;
    private final FixtureChartState state; private final Actions actions;
    /**
     * A single thread, so label lookups run one at a time and never on the UI thread; close shuts
     * it down.
     */
    private final ExecutorService sourceWorker = Executors.newSingleThreadExecutor();
    /**
     * Set by render and renderDmx, and nulled by every deactivate, so they describe only the card
     * currently drawn.
     */
    private FixtureCardScreen fixtureCard; private FixtureChartData.Snapshot snapshot; private LibraryDb.Fixture selected;
    /**
     * generation is captured by each label task, and a mismatch on return means a newer render or
     * a deactivate happened, so the update is dropped.
     */
    private Future<?> sourceTask; private int generation; private boolean closed;

    FixtureDmxChart(Activity activity, LibraryDb db, Bundle saved, Actions actions) {
        // The application context is kept for the worker, which opens its own LibraryDb with it
        // off the UI thread.
        this.activity=activity; this.context=activity.getApplicationContext(); this.db=db;
        this.data=new FixtureChartData(db); this.state=FixtureChartState.restore(saved); this.actions=actions;
    }
    /**
     * The returned bundle is what the constructor expects back as saved, so modes and pending
     * requests survive recreation.
     */
    Bundle state(){ return state.save(); }
    boolean editorOpen(){ return state.pendingRequest()==REFERENCE_EDITOR; }
    /**
     * The generation bump comes first, so a label callback already posted to the UI thread is
     * ignored even if the cancel arrives too late to stop it.
     */
    void deactivate(){
        generation++;
        if(sourceTask!=null){ sourceTask.cancel(true); sourceTask=null; }
        fixtureCard=null; snapshot=null; selected=null;
    }
    /**
     * After this, alive() is false, so every entry point that checks it returns early and posted
     * label updates are skipped.
     */
    @Override public void close(){ deactivate(); closed=true; sourceWorker.shutdownNow(); }
    void open(String fixtureId){ state.open(fixtureId); }
    private boolean alive(){ return !closed && !activity.isDestroyed() && !activity.isFinishing(); }
    /**
     * Unlike deactivate, this also wipes the saved chart state.
     */
    void reset(){ deactivate(); state.clear(); }
    void sourceChanged(String fixtureId){ state.resetBuilder(fixtureId); }

    /**
     * deactivate runs first, so the previous card's references and label task are released before
     * the new card is filled.
     */
    void render(String fixtureId, FixtureCardScreen card){
        if(!alive()) return;
        deactivate();
        fixtureCard = card;
        // renderDmx handles its own project errors; this catch covers a failed load and the
        // reference-chart path, appending the message to the chart_error text.
        try { snapshot=data.load(fixtureId); selected=snapshot.fixture; renderDmx(card.fixed()); }
        catch(Exception error){ card.clearTab(); card.body().addView(empty(getString(R.string.chart_error)+error.getMessage())); }
    }

    void chooseSource(String fixtureId){
        if(!alive()) return;
        // The load here only checks that the fixture exists, since a failure toasts and shows no
        // dialog. The dialog callback rechecks alive() because the dialog can outlive this object.
        try { data.load(fixtureId); ChartSourcesDialog.show(activity, fixtureId, ()->{ if(!alive()) return;
                state.resetBuilder(fixtureId); actions.changed(fixtureId); }, ()->createLibrary(fixtureId)); }
        catch(Exception error){ toast(error.getMessage()); }
    }

    void openBuilder(String fixtureId, String sourceKey, String modeId){
        if(!alive()) return;
        // requireKey throws if sourceKey is not valid for the fixture. The pending record stores
        // sourceKey as both key and source, and the builder receives sourceKey, not fixtureId, as
        // its fixture_id.
        try { data.requireKey(fixtureId,sourceKey); state.pending(BUILDER,fixtureId,sourceKey,sourceKey);
            activity.startActivityForResult(new Intent(activity,FixtureBuilderActivity.class)
                    .putExtra("fixture_id",sourceKey).putExtra("mode_id",modeId).putExtra("view","structure"),BUILDER); }
        catch(Exception error){ state.clearPending(); toast(error.getMessage()); }
    }

    /**
     * The pending record keeps fixtureId as the key and the snapshot's current key as the source,
     * so result() can tell whether the source changed while the builder was open.
     */
    private void createLibrary(String fixtureId){
        if(!alive()) return;
        try { FixtureChartData.Snapshot snapshot=data.load(fixtureId); state.pending(CREATE_LIBRARY,fixtureId,fixtureId,snapshot.key);
            activity.startActivityForResult(new Intent(activity,FixtureBuilderActivity.class)
                    .putExtra("fixture_id",fixtureId).putExtra("create_project",true),CREATE_LIBRARY); }
        catch(Exception error){ state.clearPending(); toast(error.getMessage()); }
    }

    void editReference(String fixtureId, long modeId){
        if(!alive()) return;
        // A negative modeId only checks that the fixture loads; otherwise data.reference validates
        // that the mode exists before the editor opens.
        try { if(modeId<0) data.load(fixtureId); else data.reference(fixtureId,modeId); state.pending(REFERENCE_EDITOR,fixtureId,fixtureId,fixtureId);
            activity.startActivityForResult(new Intent(activity,DmxEditorActivity.class)
                    .putExtra("fixture_id",fixtureId).putExtra("mode_id",modeId),REFERENCE_EDITOR); }
        catch(Exception error){ state.clearPending(); toast(error.getMessage()); }
    }

    /**
     * Any of the three codes is claimed even when it is then ignored because this object is closed
     * or another request is pending.
     */
    boolean result(int request,int code,Intent intent){
        if(request!=REFERENCE_EDITOR && request!=BUILDER && request!=CREATE_LIBRARY) return false;
        if(!alive() || state.pendingRequest()!=request) return true;
        // All three pending values are read before clearPending. For CREATE_LIBRARY, sourceKey is
        // the fixture id and assignment is the snapshot key recorded at launch.
        String fixtureId=state.pendingFixture(), sourceKey=state.pendingKey(), assignment=state.pendingSource(); state.clearPending();
        try {
            FixtureChartData.Snapshot snapshot=data.load(fixtureId);
            if(request==CREATE_LIBRARY){
                // The new library becomes the chart source only if the builder succeeded, the
                // fixture's source key is unchanged since launch, and a builder project now
                // exists; the builder mode is reset either way.
                if(code==Activity.RESULT_OK && assignment.equals(snapshot.key) && db.hasBuilderProject(sourceKey))
                    ChartSources.set(db, new ChartSources.Source(fixtureId, sourceKey, "", ""));
                state.resetBuilder(fixtureId);
            } else if(request==BUILDER){
                // A returned mode is kept only if the fixture still uses the same source and that
                // source has the mode.
                if(intent!=null && intent.hasExtra("mode_id")){ String modeId=intent.getStringExtra("mode_id");
                    if(snapshot.key.equals(sourceKey) && data.hasBuilderMode(sourceKey,modeId)) state.builderForSource(fixtureId,sourceKey,modeId); }
                // Returning here skips changed, so the host moves to files instead of refreshing
                // the chart.
                if(intent!=null && intent.getBooleanExtra("show_files",false)){ actions.files(fixtureId); return true; }
            } else if(code!=Activity.RESULT_OK) {
            } else { long modeId=intent==null?-1:intent.getLongExtra("mode_id",-1); if(modeId<0 || data.hasReference(fixtureId,modeId)) state.reference(fixtureId,modeId); }
            // Every handled path except show_files ends here, including a cancelled editor. An OK
            // editor result stores its mode_id only when it is negative or still exists; with no
            // intent it stores -1.
            actions.changed(fixtureId);
        } catch(Exception error){ toast(error.getMessage()); }
        return true;
    }

    void shareReference(String fixtureId, long modeId){
        // Unlike most entry points this skips alive(). A missing mode makes data.reference throw,
        // which becomes a toast. Trimming the name means an empty maker gives "Spot", not " Spot".
        try { FixtureChartData.Snapshot snapshot=data.load(fixtureId); LibraryDb.DmxMode mode=data.reference(fixtureId,modeId);
            ChannelShareDialog.show(activity,(snapshot.fixture.maker+" "+snapshot.fixture.name).trim(),mode.name,
                    ChannelShare.referenceRows(data.channels(fixtureId,mode.id)),false); }
        catch(Exception error){ toast(error.getMessage()); }
    }

    private void addChartSourceControl(LinearLayout actions){
        Button source=smallButton("Active library…"); source.setTextSize(11); source.setMaxLines(2);
        source.setEllipsize(TextUtils.TruncateAt.END);
        source.setContentDescription("Choose chart source");
        // Zero width with weight 1 lets the button take whatever space the icon actions leave in
        // the row.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(48),1);
        params.leftMargin=dp(8); actions.addView(source,params);
        // Both values are copied now because selected and generation change on the next
        // deactivate, before a click or the callback runs.
        String fixtureId=selected.id; int loadGeneration=generation;
        source.setOnClickListener(view->chooseSource(fixtureId));
        // Each render keeps at most one label job, so a job from an earlier render is cancelled
        // here.
        if(sourceTask!=null) sourceTask.cancel(true);
        sourceTask=sourceWorker.submit(()->{ String label;
            // The job opens its own LibraryDb and closes it with try-with-resources, and any
            // failure becomes the fallback label instead of an error.
            try(LibraryDb local=new LibraryDb(context)){ label=ChartSources.label(local,fixtureId); }
            catch(Exception error){ label="Unavailable · choose another"; }
            String text="Active library: "+label;
            // For example, a job started at generation 3 whose render was replaced (generation now
            // 4) returns without touching the button.
            activity.runOnUiThread(()->{ if(closed||activity.isDestroyed()||activity.isFinishing()
                    ||loadGeneration!=generation) return; source.setText(text+"  ▾"); });
        });
    }
    private void addDmxAction(LinearLayout row, Button child){ UiKit.addAction(row,child); }

    private void renderDmx(LinearLayout body){
        // Recording the snapshot key in state happens before any branch, so later results can
        // compare against it.
        String fixtureId=selected.id, projectJson=snapshot.project; state.source(fixtureId,snapshot.key);
        if(projectJson.isEmpty()){
            // An empty project with no assigned source but stored references shows the reference
            // chart; any other empty project gets the choose-source prompt below.
            if(snapshot.source==null && !snapshot.references.isEmpty()){
                body.addView(text(getString(R.string.chart_reference_note),12,UiKit.MUTED));
                space(body,12); renderReferenceDmx(body); return;
            }
            LinearLayout actions=row(); actions.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            addDmxAction(actions,builderButton(selected.id,snapshot.key,state.builder(selected.id))); addChartSourceControl(actions); fixtureCard.actions(actions);
            // The prompt goes to the card body rather than the fixed body passed in.
            fixtureCard.body().addView(empty("No chart source loaded. Choose Source to use an assigned MA3 XML / GDTF file or a working project."));
            return;
        }
        try {
            // A JSON parse error falls to the catch at the end, which clears the tab but still
            // offers the builder and source controls.
            String fixtureName=(selected.maker+" "+selected.name).trim(); FixtureProject project=new FixtureProject(new JSONObject(projectJson));
            List<JSONObject> modes=BuilderProjection.sortedModes(project); JSONObject mode=modes.isEmpty()?null:modes.get(0);
            // The first sorted mode is the default, and the saved id replaces it only if it
            // matches. The result is stored back, so a stale id "m9" with modes [m1, m2] becomes
            // m1, and no modes stores "".
            for(JSONObject option:modes) if(option.getString("id").equals(state.builder(fixtureId))) mode=option; state.builder(fixtureId,mode==null?"":mode.getString("id"));
            LinearLayout actions=row(); actions.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); addDmxAction(actions,builderButton(selected.id,snapshot.key,state.builder(selected.id)));
            // The share button appears only when a mode exists; chartMode gives the lambda an
            // effectively final copy.
            if(mode!=null){ Button share=shareIcon(getString(R.string.ui_share_channels_145cb)); addDmxAction(actions,share); JSONObject chartMode=mode;
                share.setOnClickListener(view->{ try { ChannelShareDialog.show(activity,fixtureName,chartMode.getString("name"),
                        BuilderProjection.channels(project,chartMode),true); } catch(Exception error){ toast(error.getMessage()); } }); }
            if(!snapshot.references.isEmpty()){ Button history=UiKit.icon(activity,R.drawable.ic_more,getString(R.string.chart_previous)); addDmxAction(actions,history); history.setOnClickListener(view->showPreviousCharts(fixtureId)); }
            addChartSourceControl(actions); fixtureCard.actions(actions);
            // The action row is attached before this return, so builder and source choices stay
            // reachable when the project has no modes.
            if(mode==null) { fixtureCard.body().addView(empty(getString(R.string.chart_empty))); return; }
            HorizontalScrollView modeScroll=new HorizontalScrollView(activity);
            modeScroll.setHorizontalScrollBarEnabled(false); LinearLayout modeRow=row(); modeScroll.addView(modeRow);
            body.addView(modeScroll,lp(-1,-2));
            for(JSONObject option:modes){ String id=option.getString("id"), name=option.getString("name");
                Button chip=UiKit.modeChip(activity,name,id.equals(state.builder(fixtureId))); modeRow.addView(chip,UiKit.modeChipSize(activity,chip));
                // A chip click only stores the mode and notifies changed, and the host decides
                // when to redraw.
                chip.setOnClickListener(view->{ state.builder(fixtureId,id); this.actions.changed(fixtureId); });
                // The scroll is posted because getLeft() is zero until layout. It keeps a 12 dp
                // margin, clamped at 0 for the first chip.
                if(id.equals(state.builder(fixtureId))) modeScroll.post(()->modeScroll.scrollTo(Math.max(0,chip.getLeft()-dp(12)),0)); }
            // The count comes from project.footprint(mode), not from the number of rows listed
            // below.
            space(body,12); addChartChannelCount(body,project.footprint(mode)); LinearLayout table=column(); table.setBackgroundColor(UiKit.BG); table.setTag("dmx_channel_table");
            LinearLayout header=ChannelTable.heading(activity);
            List<JSONObject> channels=BuilderProjection.channels(project,mode); boolean first=true,extended=false; int stripe=0;
            // A single heading row is inserted before the first channel with address 0, and every
            // later channel falls under it. Dividers go between rows, never above the first.
            for(JSONObject channel:channels){ if(channel.getInt("address")==0&&!extended){ if(!first) addChannelDivider(table); table.addView(ChannelTable.row(activity,new JSONObject().put("heading",true)),lp(-1,-2)); extended=true; first=false; }
                // stripe counts channels only, not the heading, and is written into each channel's
                // JSON for ChannelTable.row.
                if(!first) addChannelDivider(table); first=false; channel.put("stripe",stripe++);
                View row=ChannelTable.row(activity,channel); JSONObject innerMode=mode; table.addView(row,lp(-1,-2));
                // A tap looks up the mode parameter whose id matches the channel's id and previews
                // its ranges.
                row.setOnClickListener(view->{ try { ChannelRangePreview.show(activity,
                        FixtureProject.find(innerMode.getJSONArray("parameters"),channel.getString("id"))); }
                    catch(Exception error){ toast(error.getMessage()); } }); }
            if(channels.isEmpty()){ TextView none=text(getString(R.string.builder_no_channels_here),13,UiKit.MUTED); pad(none,12,16); table.addView(none); }
            fixtureCard.channelTable(table,header);
        } catch(Exception error){ fixtureCard.clearTab(); LinearLayout actions=row(); addDmxAction(actions,builderButton(selected.id,snapshot.key,state.builder(selected.id))); addChartSourceControl(actions); fixtureCard.actions(actions); fixtureCard.body().addView(empty(getString(R.string.chart_error)+error.getMessage())); }
    }

    void showPreviousCharts(String fixtureId){
        // The snapshot is reloaded here so the list reflects current references, while each mode's
        // channels load only when its button is tapped.
        try { List<LibraryDb.DmxMode> previous=data.load(fixtureId).references;
            LinearLayout list=column();
            for(LibraryDb.DmxMode item:previous){ Button button=smallButton(item.name);
                list.addView(button,lp(-1,48)); space(list,8);
                button.setOnClickListener(view->{ try {
                    LinearLayout body=column(); LinearLayout headerRow=row(); headerRow.setGravity(Gravity.START);
                    Button share=shareIcon(getString(R.string.ui_share_channels_145cb)); headerRow.addView(share,lp(48,48));
                    share.setOnClickListener(shareView->shareReference(fixtureId,item.id));
                    Button edit=editIcon(getString(R.string.ui_edit_dmx_mode_013d9)); headerRow.addView(edit,lp(48,48)); body.addView(headerRow); space(body,12);
                    dmxTableRow(body,"#","Function","Default",true);
                    for(LibraryDb.DmxChannel channel:data.channels(fixtureId,item.id))
                        dmxTableRow(body,channel.number,channel.name+(channel.function.isEmpty()?"":" — "+channel.function),
                                channel.defaultValue.isEmpty()?"—":channel.defaultValue,false);
                    Dialog detail=darkDialog(item.name,body);
                    // The dialog must exist before this listener, which dismisses it before the
                    // editor opens.
                    edit.setOnClickListener(editView->{ detail.dismiss(); editReference(fixtureId,item.id); }); }
                    catch(Exception error){ toast(error.getMessage()); } });
            }
            darkDialog(getString(R.string.chart_previous),list);
        } catch(Exception error){ toast(error.getMessage()); }
    }

    /**
     * The chart is drawn from stored DMX modes. The mode is chosen the same way as in the builder
     * chart, but by matching long ids, and is stored back into state.
     */
    private void renderReferenceDmx(LinearLayout body){ String fixtureId=selected.id; List<LibraryDb.DmxMode> modes=snapshot.references;
        if(modes.isEmpty()){ LinearLayout actions=row(); addDmxAction(actions,builderButton(selected.id,snapshot.key,state.builder(selected.id))); addChartSourceControl(actions); fixtureCard.actions(actions); fixtureCard.body().addView(empty(getString(R.string.chart_empty))); return; }
        LibraryDb.DmxMode selectedMode=modes.get(0);
        // The first mode is the default; a saved id that matches replaces it, and a stale id falls
        // back to the first.
        for(LibraryDb.DmxMode candidate:modes) if(candidate.id==state.reference(fixtureId)) selectedMode=candidate;
        state.reference(fixtureId,selectedMode.id); LinearLayout actions=row(); actions.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        addDmxAction(actions,builderButton(selected.id,snapshot.key,state.builder(selected.id))); LibraryDb.DmxMode currentMode=selectedMode; Button share=shareIcon(L10n.text(R.string.ui_share_99ce2)); addDmxAction(actions,share);
        share.setOnClickListener(view->shareReference(fixtureId,currentMode.id)); Button previous=UiKit.icon(activity,R.drawable.ic_more,getString(R.string.chart_previous)); addDmxAction(actions,previous);
        previous.setOnClickListener(view->showPreviousCharts(fixtureId)); addChartSourceControl(actions); fixtureCard.actions(actions); HorizontalScrollView modeScroll=new HorizontalScrollView(activity); modeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout modeRow=row(); modeScroll.addView(modeRow); body.addView(modeScroll,lp(-1,-2)); modeScroll.setMinimumHeight(dp(52));
        for(LibraryDb.DmxMode mode:modes){ Button chip=UiKit.modeChip(activity,mode.name,mode.id==state.reference(fixtureId)); modeRow.addView(chip,UiKit.modeChipSize(activity,chip));
            chip.setOnClickListener(view->{ state.reference(fixtureId,mode.id); this.actions.changed(fixtureId); }); } space(body,12);
        // The count comes from the mode record's channelCount, followed by its tested or
        // not-tested status.
        addChartChannelCount(body,currentMode.channelCount); body.addView(text(modeStatus(currentMode),12,UiKit.MUTED),lp(-1,-2));
        space(body,12);
        LinearLayout table=column();
        table.setBackgroundColor(UiKit.BG); pad(table,12,8); table.setTag("dmx_channel_table");
        // The header is built in its own column and handed to channelTable separately from the
        // rows.
        LinearLayout header=column(); dmxTableRow(header,"#",L10n.text(R.string.ui_function_f1e41),L10n.text(R.string.ui_default_808d7),true);
        List<LibraryDb.DmxChannel> channels=data.channels(fixtureId,currentMode.id);
        // Here a divider precedes every row, the first included. A function goes on a second line
        // unless it is empty or just "—".
        for(LibraryDb.DmxChannel channel:channels){ View divider=new View(activity); divider.setBackgroundColor(UiKit.LINE); table.addView(divider,lp(-1,1));
            dmxTableRow(table,channel.number,channel.name+(channel.function.isEmpty()||channel.function.equals("—")?"":"\n"+channel.function),
                    channel.defaultValue.isEmpty()?"—":channel.defaultValue,false); }
        if(channels.isEmpty()){ TextView none=text(L10n.text(R.string.ui_no_channels_yet_8699b),13,UiKit.MUTED); table.addView(none); }
        fixtureCard.channelTable(table,header);
    }
    private void addChartChannelCount(LinearLayout body,int channels){
        // Only exactly 1 is singular: 1 gives "1 channel", and 0 gives "0 channels".
        TextView count=text(channels+(channels==1?" channel":" channels"),12,UiKit.MUTED);
        count.setTag("dmx_channel_count");
        body.addView(count,lp(-1,-2));
        space(body,8);
    }
    private Button builderButton(String fixtureId,String sourceKey,String modeId){ Button button=UiKit.icon(activity,R.drawable.ic_structure,getString(R.string.builder_title)); button.setOnClickListener(view->openBuilder(fixtureId,sourceKey,modeId)); return button; }
    private void addChannelDivider(LinearLayout table){ View divider=new View(activity); divider.setBackgroundColor(UiKit.LINE); table.addView(divider,lp(-1,1)); }
    private void dmxTableRow(LinearLayout parent,String number,String function,String defaultValue,boolean header){
        // The stripe index lives in the parent's tag, and only non-header rows advance it. A
        // header followed by three channels colours them 0, 1 and 2 and leaves the tag at 3.
        LinearLayout row=row(); int index=parent.getTag() instanceof Integer ? (Integer)parent.getTag():0;
        row.setBackgroundColor(header?UiKit.BG:ChannelTable.rowColor(index)); if(!header) parent.setTag(index+1); row.setPadding(dp(12),dp(12),dp(12),dp(12));
        // Above a font scale of 1.3 the number column widens from 40 to 56 dp and the default
        // column from 64 to 88 dp.
        row.addView(text(number,header?12:14,header?UiKit.MUTED:UiKit.TEXT),lp(getResources().getConfiguration().fontScale>1.3f?56:40,-2));
        TextView functionView=text(function,header?12:14,header?UiKit.MUTED:UiKit.TEXT);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);
        params.rightMargin=dp(12); row.addView(functionView,params);
        TextView valueView=text(defaultValue,header?12:14,header?UiKit.MUTED:UiKit.TEXT); valueView.setGravity(Gravity.END);
        row.addView(valueView,lp(getResources().getConfiguration().fontScale>1.3f?88:64,-2)); parent.addView(row);
    }
    private String modeStatus(LibraryDb.DmxMode mode){ return getString(mode.verified?R.string.tested:R.string.not_tested); }

    private LinearLayout column(){ return UiKit.column(activity); } private LinearLayout row(){ return UiKit.row(activity); }
    private int dp(float value){ return UiKit.dp(activity,value); } private TextView text(String value,int size,int color){ return UiKit.text(activity,value,size,color); }
    /**
     * Non-negative sizes are dp, and negatives pass through as layout constants (-1 match parent,
     * -2 wrap content). Width 1 is exempt, so lp(-1,48) wraps at font scale 1.5 but a spacer's
     * lp(1,48) stays 48 dp.
     */
    private LinearLayout.LayoutParams lp(int width,int height){
        // Touch-sized heights wrap their content when the font is scaled up.
        if(width!=1 && height>=44 && height<=52 && getResources().getConfiguration().fontScale>1.3f) height=-2;
        return new LinearLayout.LayoutParams(width>=0?dp(width):width, height>=0?dp(height):height);
    }
    private void pad(View view,int x,int y){ view.setPadding(dp(x),dp(y),dp(x),dp(y)); }
    /**
     * A 1 dp wide empty view whose width exempts it from the touch-height wrapping in lp.
     */
    private void space(LinearLayout parent,int height){ parent.addView(new View(activity),lp(1,height)); }
    private Button editIcon(String label){ return UiKit.icon(activity,R.drawable.ic_edit,label); }
    private Button shareIcon(String label){ return UiKit.icon(activity,R.drawable.ic_share,label); }
    private Button smallButton(String text){ return UiKit.button(activity,text); }
    private Dialog darkDialog(String title,LinearLayout body){ return UiKit.dialog(activity,title,body); }
    /**
     * A centred, muted message on a rounded panel, used for empty, error and prompt states.
     */
    private TextView empty(String value){ TextView view=text(value,13,UiKit.MUTED); view.setGravity(Gravity.CENTER); view.setLineSpacing(dp(4),1); view.setBackground(UiKit.surface(activity,UiKit.PANEL,UiKit.LINE,12)); pad(view,18,24); return view; }
    private Resources getResources(){ return activity.getResources(); }
    private String getString(int id){ return activity.getString(id); }
    private void toast(String text){ Toast.makeText(activity,text,Toast.LENGTH_SHORT).show(); }
}
