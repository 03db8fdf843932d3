/*
 * An Android screen that lets a user choose a fixture library and one of its modes, then set raw
 * values on each channel and see the computed DMX output. Loading runs through LibraryWork in two
 * stages: loadLibrary resolves a project key, opening a local file when only its id is known, and
 * parses the project; loadMode then builds a DmxBenchOutput for the chosen mode. Both stages bump
 * a shared generation counter so that late results are dropped. showMode adds the output grid and
 * the buttons for address-less channels, then selects a channel. Every value change passes through
 * applyValue, which recalculates the snapshot and refreshes the grid, buttons, field, slider and
 * preview.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class DmxBenchActivity extends ThemedActivity {
  /**
   * Labels for each address byte of a channel, indexed by the address's position in
   * Channel.addresses: the first address is shown as coarse, the second as fine, and so on.
   */
  private static final int[] BYTE_LABELS = {R.string.builder_byte_coarse, R.string.builder_byte_fine,
      R.string.builder_byte_ultra, R.string.builder_byte_uber};

  /**
   * Raw values the user has set, keyed by channel id. A channel's entry is dropped once its value
   * equals the default again (see rememberValue). The bundle is saved in onSaveInstanceState and
   * restored in onCreate.
   */
  private final Bundle values = new Bundle();
  /**
   * Buttons for channels without DMX addresses, keyed by channel id; insertion order follows the
   * channel list. The map is cleared whenever the screen is rebuilt for a new load.
   */
  private final Map<String, Button> virtualButtons = new LinkedHashMap<>();
  /**
   * Empty means no project key is known yet. In that case loadLibrary resolves sourceFile into a
   * key.
   */
  private String projectKey = "";
  private String modeId = "";
  /**
   * -1 means no local file is pending; it is reset to -1 after any successful library load.
   */
  private long sourceFile = -1;
  private FixtureProject library;
  /**
   * Incremented by loadLibrary, loadMode and onDestroy. Each async callback compares it with the
   * value it captured and returns early on a mismatch.
   */
  private int generation;
  /**
   * Handle to the in-flight load; it is detached before a new load starts and on destroy.
   */
  private AutoCloseable loading;
  private LinearLayout root;
  private DmxOutputGrid outputGrid;
  private LinearLayout virtualControls;
  private Button channelPicker;
  private Button reset;
  private TextView context;
  private ScrollView editor;
  private LinearLayout panel;
  private List<DmxBench.Channel> channels;
  private DmxBenchOutput output;
  /**
   * Latest result of output.calculate(). updateVirtualControls and renderPreview both read it, so
   * applyValue refreshes it before calling either.
   */
  private DmxBenchOutput.Snapshot snapshot;
  private DmxBench.Channel selected;
  /**
   * Kept apart from selected so it can be restored from saved state before any channels exist;
   * showMode uses it to reselect the same channel.
   */
  private String selectedId;
  private DmxBench.Readout readout;
  private long value;
  /**
   * True while applyValue writes to the field and slider, so the text watcher's call to typedValue
   * ignores the change it causes.
   */
  private boolean updating;
  private EditText valueField;
  private SeekBar slider;
  private TextView defaultLabel;
  private LinearLayout preview;

  /**
   * Pairs the resolved key with the parsed project, because a library opened from a file only gets
   * its key inside the background step.
   */
  private static final class Loaded {
    final String key;
    final FixtureProject project;

    Loaded(String key, FixtureProject project) {
      this.key = key;
      this.project = project;
    }
  }

  /**
   * Restores the selection and stored values before the screen is built. On a fresh start the
   * project and mode come from intent extras and sourceFile is -1, so a pending file can only come
   * from chooseLibrary or saved state. With neither a key nor a file, the help text is shown and
   * nothing is loaded.
   */
  @Override public void onCreate(Bundle instance) {
    super.onCreate(instance);
    if (instance != null) {
      selectedId = instance.getString("channel");
      Bundle saved = instance.getBundle("values");
      if (saved != null) values.putAll(saved);
    }
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    // Must run before the context view is used below, since buildScreen is what creates it.
    buildScreen();
    projectKey = instance == null ? getIntent().getStringExtra("project_key") : instance.getString("project_key", "");
    modeId = instance == null ? getIntent().getStringExtra("mode_id") : instance.getString("mode_id", "");
    sourceFile = instance == null ? -1 : instance.getLong("source_file", -1);
    // Intent extras may be absent, giving null; both ids are normalised to empty strings because
    // the later code calls isEmpty on them.
    if (projectKey == null) projectKey = "";
    if (modeId == null) modeId = "";
    if (projectKey.isEmpty() && sourceFile <= 0) {
      context.setText(R.string.bench_choose_library_help);
    } else loadLibrary();
  }

  private void chooseLibrary() {
    // A newly picked library discards the mode, the stored values and the selection, because
    // channel ids from the old library mean nothing in the new one.
    UsbSourcePicker.show(this, "Choose test library", true, true, (source, key) -> {
      projectKey = key;
      sourceFile = source;
      modeId = "";
      values.clear();
      selectedId = null;
      loadLibrary();
    });
  }

  /**
   * Tears down and rebuilds the screen with its controls disabled. In the background it turns a
   * file id into a key when needed, reads the project JSON and parses it. Fields are copied into
   * finals first, so the worker sees the request's values even if the fields change meanwhile.
   */
  private void loadLibrary() {
    // Results of older requests are ignored once a newer one has started.
    final int ownRequest = ++generation;
    LibraryWork.detach(loading);
    // With library null, a tap on the context text opens the library picker again, and
    // fitOutputGrid stops early because outputGrid is null.
    library = null;
    outputGrid = null;
    virtualButtons.clear();
    buildScreen();
    context.setText(R.string.bench_loading_library);
    channelPicker.setEnabled(false);
    reset.setEnabled(false);
    final Context applicationContext = getApplicationContext();
    final String usbProject = projectKey;
    final long usbFile = sourceFile;
    loading = LibraryWork.start("bench-library:" + UUID.randomUUID(), () -> {
      String key = usbProject;
      try (LibraryDb database = new LibraryDb(applicationContext)) {
        if (key.isEmpty()) {
          LibraryDb.LocalFile selectedFile = null;
          // Scans every local file; if ids repeat, the last match wins. When none matches, the
          // IOException reaches the listener as result.error.
          for (LibraryDb.LocalFile file : database.allFiles()) if (file.id == usbFile) selectedFile = file;
          if (selectedFile == null) throw new IOException("Library file is unavailable");
          key = BuilderProjects.openFile(applicationContext, database, selectedFile);
        }
        String json = database.builderProject(key);
        // An empty JSON string is treated the same as a missing project.
        if (json.isEmpty()) throw new IOException("Project is unavailable");
        return new Loaded(key, new FixtureProject(new JSONObject(json)));
      }
    }, true).listen(result -> {
      if (ownRequest != generation || isFinishing() || isDestroyed()) return;
      if (result.error != null) {
        context.setText(result.error.getMessage());
        return;
      }
      // From here the key is authoritative. Clearing sourceFile makes saved state and later
      // reloads use the key instead of reopening the file.
      projectKey = result.value.key;
      sourceFile = -1;
      library = result.value.project;
      try {
        // With no modes, a message is shown. With exactly one mode and none chosen, it is taken
        // automatically. With several and none chosen, the user is prompted. A carried-over modeId
        // is looked up first, and any exception from that lookup is shown instead of loading.
        if (library.modes().length() == 0) {
          context.setText(R.string.bench_no_modes);
        } else if (modeId.isEmpty() && library.modes().length() == 1) {
          modeId = library.modes().getJSONObject(0).getString("id");
          loadMode();
        } else if (modeId.isEmpty()) {
          context.setText(getString(R.string.bench_pick_mode, LibraryIdentity.from(library).title()));
          chooseMode();
        } else {
          FixtureProject.find(library.modes(), modeId);
          loadMode();
        }
      } catch (Exception e) {
        context.setText(e.getMessage());
      }
    });
  }

  /**
   * Lists each mode as "name · N ch", where N is its footprint. Picking a different mode clears
   * the stored values and selection; picking the same mode again keeps them and just reloads.
   */
  private void chooseMode() {
    if (library == null) return;
    try {
      final List<JSONObject> modes = FixtureProject.objects(library.modes());
      String[] names = new String[modes.size()];
      for (int index = 0; index < modes.size(); ++index) {
        names[index] = modes.get(index).optString("name") + " · "
            + library.footprint(modes.get(index)) + " ch";
      }
      new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle("Test mode")
          .setItems(names, (dialog, index) -> {
            String selectedMode = modes.get(index).optString("id");
            if (!selectedMode.equals(modeId)) {
              values.clear();
              selectedId = null;
            }
            modeId = selectedMode;
            loadMode();
          }).setNegativeButton("Cancel", null).show();
    } catch (Exception e) {
      context.setText(e.getMessage());
    }
  }

  /**
   * Captures library and modeId so the background step builds a DmxBenchOutput from the mode
   * chosen at request time. The channel list passed on to showMode follows the iteration order of
   * output.channels.
   */
  private void loadMode() {
    final int ownRequest = ++generation;
    LibraryWork.detach(loading);
    final FixtureProject openProject = library;
    final String openMode = modeId;
    outputGrid = null;
    virtualButtons.clear();
    buildScreen();
    context.setText(R.string.bench_loading_mode);
    channelPicker.setEnabled(false);
    reset.setEnabled(false);
    loading = LibraryWork.start("bench-mode:" + UUID.randomUUID(), () -> {
      JSONObject mode = FixtureProject.find(openProject.modes(), openMode);
      return new DmxBenchOutput(mode, DmxBench.channels(mode));
    }, true).listen(result -> {
      if (ownRequest != generation || isFinishing() || isDestroyed()) return;
      if (result.error != null) context.setText(result.error.getMessage());
      else try {
        // The context line joins the library title with the mode's name, looked up again in the
        // captured project.
        showMode(LibraryIdentity.from(openProject).title() + " · "
            + FixtureProject.find(openProject.modes(), openMode).optString("name"),
            new ArrayList<>(result.value.channels.values()), result.value);
      } catch (Exception e) {
        context.setText(e.getMessage());
      }
    });
  }

  @Override protected void onDestroy() {
    // Bumping the counter makes any callback still pending see a mismatch, whatever detach does to
    // the running work.
    ++generation;
    LibraryWork.detach(loading);
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    state.putString("project_key", projectKey);
    state.putString("mode_id", modeId);
    state.putLong("source_file", sourceFile);
    state.putString("channel", selectedId);
    // Stored as a copy, so later edits to values do not reach the saved state.
    state.putBundle("values", new Bundle(values));
    super.onSaveInstanceState(state);
  }

  /**
   * Replaces the whole content view with a fresh root, so every view field is reassigned. The
   * grid, buttons and editor panel added by showMode and select are lost, which is why each load
   * runs showMode again once its result arrives.
   */
  private void buildScreen() {
    root = UiKit.column(this);
    root.setBackgroundColor(UiKit.BG);
    root.setFocusableInTouchMode(true);
    ConsoleLayout.bind(root, this);
    setContentView(root);
    root.requestFocus();
    LinearLayout header = UiKit.row(this);
    root.addView(header);
    Button back = UiKit.icon(this, R.drawable.ic_back, getString(R.string.ui_back_f6dab));
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    back.setOnClickListener(v -> finish());
    TextView title = UiKit.text(this, ModuleNames.title(this, "bench"), 19, UiKit.TEXT);
    UiKit.toolbarTitle(title);
    LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    titleLayout.leftMargin = dp(12);
    header.addView(title, titleLayout);
    Button chooseLibrary = UiKit.icon(this, R.drawable.ic_folder, "Choose test library");
    UiKit.addAction(header, chooseLibrary);
    chooseLibrary.setOnClickListener(v -> chooseLibrary());
    reset = UiKit.icon(this, R.drawable.ic_reset, getString(R.string.bench_reset));
    UiKit.addAction(header, reset);
    reset.setEnabled(false);
    // Clears every stored value and resets the output, then applies the selected channel's
    // default. Because that value equals the default, rememberValue leaves no entry behind. Reset
    // is only enabled from select onward, so output and selected exist here.
    reset.setOnClickListener(v -> {
      values.clear();
      output.reset();
      setValue(initialValue());
    });
    context = UiKit.text(this, getString(R.string.bench_loading), 13, UiKit.MUTED);
    context.setContentDescription("Choose test mode");
    // Before a library is loaded the tap opens the library picker; after that it opens the mode
    // picker.
    context.setOnClickListener(v -> {
      if (library == null) chooseLibrary();
      else chooseMode();
    });
    context.setMinHeight(dp(40));
    add(root, context, 8);
    channelPicker = UiKit.button(this, getString(R.string.bench_choose));
    channelPicker.setMaxLines(2);
    channelPicker.setEnabled(false);
    channelPicker.setAlpha(0.45F);
    channelPicker.setOnClickListener(v -> chooseChannel());
    add(root, channelPicker, 8);
    editor = new ScrollView(this);
    // Zero height with weight 1 gives the editor whatever height the other children leave.
    root.addView(editor, new LinearLayout.LayoutParams(-1, 0, 1));
    panel = UiKit.column(this);
    panel.setPadding(0, dp(8), 0, dp(12));
    editor.addView(panel);
    // The grid height depends on the other children's heights, so it is fitted again after every
    // layout pass.
    root.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> fitOutputGrid());
    paletteRendered();
  }

  /**
   * Applies stored values to the output clamped to 0..maximum and skips ids this mode lacks; for
   * example, 300 stored for a channel whose maximum is 255 is set as 255. Then it inserts the
   * output title, grid and button row, and selects the remembered channel or else the first one.
   */
  private void showMode(String contextText, List<DmxBench.Channel> available,
      DmxBenchOutput loadedOutput) {
    if (isDestroyed() || isFinishing()) return;
    channels = available;
    output = loadedOutput;
    for (String key : values.keySet()) {
      DmxBench.Channel channel = output.channels.get(key);
      if (channel != null) output.set(key, Math.max(0, Math.min(channel.maximum, values.getLong(key))));
    }
    // Inserting at the picker's index places the new views between the context text and the
    // picker, in the order title, grid, buttons.
    int outputIndex = root.indexOfChild(channelPicker);
    TextView title = UiKit.text(this, getString(R.string.bench_output), 12, UiKit.MUTED);
    root.addView(title, outputIndex);
    outputGrid = new DmxOutputGrid(this, output, this::select);
    root.addView(outputGrid, outputIndex + 1, new LinearLayout.LayoutParams(-1, dp(52)));
    outputGrid.post(this::fitOutputGrid);
    // A footprint of zero means no physical channels, so the grid is hidden and its title reports
    // that instead.
    outputGrid.setVisibility(output.footprint == 0 ? View.GONE : View.VISIBLE);
    if (output.footprint == 0) title.setText(R.string.bench_no_physical);
    HorizontalScrollView scroller = new HorizontalScrollView(this);
    scroller.setHorizontalScrollBarEnabled(false);
    virtualControls = UiKit.row(this);
    scroller.addView(virtualControls);
    root.addView(scroller, outputIndex + 2);
    for (DmxBench.Channel channel : channels) {
      // Only channels with no addresses get a button; addressed channels are reached through the
      // grid.
      if (channel.addresses.length != 0) continue;
      Button button = UiKit.button(this, "");
      button.setMaxLines(2);
      button.setEllipsize(TextUtils.TruncateAt.END);
      button.setContentDescription(getString(R.string.bench_virtual_control,
          channel.attribute, channel.part));
      button.setOnClickListener(v -> select(channel));
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(144),
          ViewGroup.LayoutParams.WRAP_CONTENT);
      layout.rightMargin = dp(8);
      virtualControls.addView(button, layout);
      virtualButtons.put(channel.id, button);
    }
    if (virtualButtons.isEmpty()) scroller.setVisibility(View.GONE);
    context.setText(getString(R.string.bench_local_mode, contextText));
    // With no channels the picker stays disabled and nothing is selected, so reset stays disabled
    // too.
    if (channels.isEmpty()) {
      add(panel, UiKit.text(this, getString(R.string.bench_empty), 14, UiKit.MUTED), 8);
      return;
    }
    channelPicker.setEnabled(true);
    channelPicker.setAlpha(1);
    for (DmxBench.Channel channel : channels) {
      if (channel.id.equals(selectedId)) {
        select(channel);
        return;
      }
    }
    select(channels.get(0));
  }

  /**
   * Rebuilds the editor panel for the channel. If the readout throws, the channel is treated as
   * having no default and no ranges. The starting value is the stored one or else the default,
   * capped at the maximum, and it is not stored again.
   */
  private void select(DmxBench.Channel channel) {
    selected = channel;
    selectedId = channel.id;
    channelPicker.setText(label(channel));
    panel.removeAllViews();
    try {
      readout = selected.readout();
    } catch (Exception e) {
      readout = null;
    }
    reset.setEnabled(true);
    LinearLayout input = UiKit.row(this);
    Button minus = UiKit.icon(this, R.drawable.ic_minus, getString(R.string.bench_minus));
    input.addView(minus, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Minus stops at 0 and plus stops at the channel maximum.
    minus.setOnClickListener(v -> setValue(Math.max(0, value - 1)));
    LinearLayout typedValue = UiKit.column(this);
    input.addView(typedValue, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    valueField = UiKit.input(this, getString(R.string.bench_raw_value), "");
    valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
    valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    valueField.setSelectAllOnFocus(true);
    typedValue.addView(valueField, new LinearLayout.LayoutParams(-1,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    Button plus = UiKit.icon(this, R.drawable.ic_plus, getString(R.string.bench_plus));
    UiKit.addAction(input, plus);
    plus.setOnClickListener(v -> setValue(Math.min(selected.maximum, value + 1)));
    add(panel, UiKit.text(this, getString(R.string.bench_raw_value), 12, UiKit.MUTED), 4);
    add(panel, input, 4);
    slider = new SeekBar(this);
    // The slider is capped at 65535 steps and mapped proportionally. For a maximum of 16777215,
    // progress 32768 gives round(32768 × 16777215 / 65535), which is 8388736.
    slider.setMax((int) Math.min(65535L, selected.maximum));
    slider.setContentDescription(getString(R.string.bench_raw_value));
    add(panel, slider, 4);
    defaultLabel = UiKit.text(this, "", 12, UiKit.MUTED);
    add(panel, defaultLabel, 10);
    preview = UiKit.column(this);
    add(panel, preview, 0);
    // The listeners are attached before the first applyValue, and its setText reaches typedValue
    // only while updating is true.
    valueField.addTextChangedListener(watch(this::typedValue));
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean changed) {
        // The third argument is the SeekBar fromUser flag, so progress set by applyValue does not
        // loop back into setValue.
        if (changed) setValue(Math.round(progress * (double) selected.maximum / bar.getMax()));
      }

      @Override public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override public void onStopTrackingTouch(SeekBar bar) {
      }
    });
    applyValue(Math.min(selected.maximum, values.getLong(selectedId, initialValue())), true);
    AppPalette.tintControls(root);
  }

  /**
   * The readout's default when there is one, otherwise 0.
   */
  private long initialValue() {
    return readout != null && readout.defaultValue != null ? readout.defaultValue : 0;
  }

  /**
   * Does nothing until the grid exists, has a footprint and has been laid out. It subtracts every
   * other visible child except the editor from the root height, then takes the smaller of the full
   * grid and 40% of the remainder, but at least 48 dp.
   */
  private void fitOutputGrid() {
    if (outputGrid == null || output.footprint == 0 || outputGrid.getWidth() == 0)
      return;
    int remaining = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
    for (int index = 0; index < root.getChildCount(); ++index) {
      View child = root.getChildAt(index);
      if (child == editor || child == outputGrid || child.getVisibility() == View.GONE) continue;
      LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) child.getLayoutParams();
      remaining -= child.getHeight() + layout.topMargin + layout.bottomMargin;
    }
    int columns = Math.max(1, outputGrid.getNumColumns());
    int rows = (output.footprint + columns - 1) / columns;
    // At 1 px per dp: a footprint of 20 in 8 columns gives 3 rows, so 157. With 600 remaining the
    // cap is 240, so 157 is used.
    int desired = Math.min(rows * dp(51) + dp(4), Math.max(dp(48), Math.round(remaining * 0.4F)));
    LinearLayout.LayoutParams size = (LinearLayout.LayoutParams) outputGrid.getLayoutParams();
    // Layout params are only set when the height changes; setting them every time would request a
    // new layout from inside the layout listener on each pass.
    if (size.height != desired) {
      size.height = desired;
      outputGrid.setLayoutParams(size);
    }
  }

  /**
   * Empty text clears the preview and keeps the current value. ChannelRanges.number parses the
   * text against the maximum, and an IllegalArgumentException shows the bounds error without
   * changing the value. The field is not rewritten here, so typing is not disturbed.
   */
  private void typedValue() {
    if (updating) return;
    String text = valueField.getText().toString();
    if (text.isEmpty()) {
      preview.removeAllViews();
      return;
    }
    try {
      applyValue(ChannelRanges.number(text, selected.maximum), false);
      rememberValue();
    } catch (IllegalArgumentException e) {
      preview.removeAllViews();
      valueField.setError(getString(R.string.bench_bounds, selected.maximum));
    }
  }

  /**
   * Used by the buttons, slider and reset. It rewrites the field and then stores the value.
   */
  private void setValue(long next) {
    applyValue(next, true);
    rememberValue();
  }

  /**
   * Only non-default values are kept, so a channel set back to its default is stored no more.
   */
  private void rememberValue() {
    if (value == initialValue()) values.remove(selectedId);
    else values.putLong(selectedId, value);
  }

  /**
   * Order matters: the output is set and recalculated before the grid, buttons and preview read
   * the new snapshot.
   */
  private void applyValue(long next, boolean updateField) {
    value = next;
    output.set(selectedId, next);
    snapshot = output.calculate();
    outputGrid.update(snapshot, selectedId);
    updateVirtualControls();
    updating = true;
    if (updateField) {
      valueField.setText(String.valueOf(next));
      valueField.setSelection(valueField.length());
    }
    valueField.setError(null);
    // Maps the value back to the slider. For the 16777215 example, 8388736 gives progress 32768.
    slider.setProgress((int) Math.round(next * (double) slider.getMax() / selected.maximum));
    updating = false;
    defaultLabel.setText(readout == null || readout.defaultValue == null
        ? getString(R.string.bench_no_default, selected.maximum)
        : getString(R.string.bench_limits, selected.maximum, readout.defaultValue));
    renderPreview();
  }

  /**
   * Each button shows the channel's input as a percentage with one decimal: an input of 128 out of
   * 255 gives round(128000 / 255), which is 502, shown as 50.2%. The group is the part after the
   * last '/', or the whole part when there is no slash. The selected channel's button is
   * highlighted.
   */
  private void updateVirtualControls() {
    for (Map.Entry<String, Button> entry : virtualButtons.entrySet()) {
      DmxBench.Channel channel = output.channels.get(entry.getKey());
      String percent = BuilderChannelValues.display(
          Math.round(snapshot.results.get(channel.id).input * 1000.0 / channel.maximum) / 10.0);
      String group = channel.part.substring(channel.part.lastIndexOf('/') + 1).trim();
      entry.getValue().setText(channel.attribute + " · " + group + "\n" + percent + "%");
      UiKit.tabState(entry.getValue(), channel.id.equals(selectedId));
    }
  }

  /**
   * Cards appear in this order: issues, input→output when they differ, the active ranges of each
   * logical function with their channel sets, dependencies, and one card per address byte.
   */
  private void renderPreview() {
    preview.removeAllViews();
    DmxBenchOutput.Result result = snapshot.results.get(selectedId);
    if (!result.issues.isEmpty())
      result(getString(R.string.bench_output), String.join("\n", result.issues), "");
    if (result.output != null && result.output != value)
      result(getString(R.string.bench_input_output), value + " → " + result.output, "");
    if (readout == null || readout.logicals.isEmpty()) {
      result(getString(R.string.bench_function), getString(R.string.bench_no_ranges), "");
    } else for (DmxBench.Logical logical : readout.logicals) {
      // A single logical function gets the generic title; with several, each is titled by its
      // attribute.
      String title = readout.logicals.size() == 1
          ? getString(R.string.bench_function) : logical.attribute;
      List<DmxBench.Range> eligible = output.eligibleRanges(selected, logical, snapshot);
      List<DmxBench.Range> active = result.functions.getOrDefault(logical, Collections.emptyList());
      if (active.isEmpty()) {
        result(title, "—", "");
        continue;
      }
      for (DmxBench.Range range : active) {
        // The end of a range is derived from the ranges eligible under the current snapshot,
        // bounded by the maximum. Its channel sets are then bounded by that end.
        long end = DmxBench.end(eligible, range, selected.maximum);
        result(title, range.name, span(range.from, end));
        for (DmxBench.Range choice : DmxBench.active(range.sets, result.input))
          result(getString(R.string.bench_channel_set),
              choice.name.isEmpty() ? "—" : choice.name,
              span(choice.from, DmxBench.end(range.sets, choice, end)));
      }
    }
    if (!result.dependencies.isEmpty()) {
      List<String> labels = new ArrayList<>();
      for (String id : result.dependencies) labels.add(label(output.channels.get(id)));
      result(getString(R.string.bench_depends_on), String.join("\n", labels), "");
    }
    // A null output shows "?" for every byte.
    if (selected.addresses.length != 0) for (int index = 0; index < selected.addresses.length; ++index)
      result(getString(R.string.bench_address, selected.addresses[index]),
          result.output == null ? "?" : String.valueOf(selected.byteValue(result.output, index)),
          getString(BYTE_LABELS[index]));
  }

  /**
   * Adds a card with a title and body to the preview; an empty channelRange leaves out the accent
   * label on the right.
   */
  private void result(String title, String body, String channelRange) {
    LinearLayout card = UiKit.row(this);
    card.setPadding(dp(12), dp(8), dp(12), dp(8));
    card.setBackground(UiKit.surface(this, UiKit.PANEL, UiKit.LINE, 8));
    LinearLayout text = UiKit.column(this);
    card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    text.addView(UiKit.text(this, title, 11, UiKit.MUTED));
    text.addView(UiKit.text(this, body, 15, UiKit.TEXT));
    if (!channelRange.isEmpty()) {
      TextView range = UiKit.text(this, channelRange, 12, UiKit.ACCENT);
      range.setPadding(dp(8), 0, 0, 0);
      card.addView(range);
    }
    add(preview, card, 6);
  }

  /**
   * Opens a searchable dialog. The adapter's backing list is filled in place by update and then
   * notified; update runs once at the start to list every channel. A tap dismisses the dialog and
   * selects the channel.
   */
  private void chooseChannel() {
    LinearLayout body = UiKit.column(this);
    EditText search = UiKit.input(this, getString(R.string.bench_search), "");
    add(body, search, 8);
    ListView list = new ListView(this);
    body.addView(list, new LinearLayout.LayoutParams(-1, dp(280)));
    final Dialog dialog = UiKit.dialog(this, getString(R.string.bench_choose), body);
    final List<DmxBench.Channel> visible = new ArrayList<>();
    ArrayAdapter<DmxBench.Channel> adapter = new ArrayAdapter<DmxBench.Channel>(this,
        android.R.layout.simple_list_item_1, visible) {
      @Override public View getView(int index, View convert, ViewGroup parent) {
        TextView row = (TextView) super.getView(index, convert, parent);
        row.setText(label(getItem(index)));
        row.setTextColor(UiKit.TEXT);
        return row;
      }
    };
    list.setAdapter(adapter);
    final Runnable update = () -> {
      visible.clear();
      String query = search.getText().toString();
      for (DmxBench.Channel channel : channels)
        if (query.isEmpty() || CatalogSearch.containsTerms(query, label(channel)))
          visible.add(channel);
      adapter.notifyDataSetChanged();
    };
    search.addTextChangedListener(watch(update));
    list.setOnItemClickListener((parent, view, index, id) -> {
      DmxBench.Channel channel = visible.get(index);
      dialog.dismiss();
      select(channel);
    });
    update.run();
  }

  /**
   * For example "DMX 1, 2 · Dimmer · Head"; address-less channels use the virtual label, and an
   * empty part is left out.
   */
  private String label(DmxBench.Channel channel) {
    List<String> addresses = new ArrayList<>();
    for (int address : channel.addresses) addresses.add(String.valueOf(address));
    String addressText = addresses.isEmpty()
        ? getString(R.string.builder_virtual) : "DMX " + String.join(", ", addresses);
    return addressText + " · " + channel.attribute + (channel.part.isEmpty() ? "" : " · " + channel.part);
  }

  /**
   * One number when both ends match, otherwise "from–to", such as "0–127".
   */
  private static String span(long from, long to) {
    return from == to ? String.valueOf(from) : from + "–" + to;
  }

  /**
   * Runs the callback on every text change; the other two hooks do nothing.
   */
  private static TextWatcher watch(Runnable update) {
    return new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        update.run();
      }

      @Override public void afterTextChanged(Editable value) {
      }
    };
  }

  /**
   * Adds the view at full width and wrap height, with the bottom margin given in dp.
   */
  private void add(LinearLayout parent, View view, int bottom) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.bottomMargin = dp(bottom);
    parent.addView(view, layout);
  }

  private int dp(int value) {
    return UiKit.dp(this, value);
  }
}
