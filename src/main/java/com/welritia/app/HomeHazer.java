/*
 * Overlays a decorative haze machine on a screen's root FrameLayout. It adds four views: a floor
 * strip, a tappable device sprite, a full-screen haze layer and a full-screen LED layer. Emitting
 * state, haze density, settled mass and animation phase come from the application-wide
 * HazerSession; pullSession copies them into fields before each draw. While the layer can animate
 * and the haze is alive, a self-reposting frame runnable ticks the session about every 33 ms and
 * redraws. The owner must call insets whenever system bars change so the views line up with the
 * screen edges.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class HomeHazer {
    static final float NOZZLE_X = 38f;
    static final float NOZZLE_Y = 20f;
    static final float LED_X = 18f;
    static final float LED_Y = 48f;
    static final int DEVICE_WIDTH = 96;
    static final int DEVICE_HEIGHT = 80;
    static final int CROP = 36;
    static final int BOTTOM = -12;
    static final int SMOKE_BOTTOM = 66;
    /**
     * Static bitmap cache shared by every instance, keyed by asset name or by the fixed baked-body
     * key; all access holds its lock.
     */
    private static final Map<String, Bitmap> IMAGES = new HashMap<>();

    final Context context;
    final HazerPreferences prefs;
    final HazerSession session;
    final Bitmap haze;
    final Bitmap body;
    final Layer layer;
    final Device device;
    final Beacon beacon;
    final Floor floor;
    int rightInset;
    int bottomInset;
    boolean visible;
    boolean scheduled;
    long lastFrame;
    boolean emitting;
    float density;
    float mass;
    float phase = 9f;
    Dialog settingsDialog;

    /**
     * Ticks the session to the current time before the first pullSession, so the fields include
     * time that passed while no hazer view existed.
     */
    HomeHazer(Context context, FrameLayout content, View actionBar) {
        this.context = context;
        prefs = HazerPreferences.read(context);
        LightingApplication application = (LightingApplication) context.getApplicationContext();
        session = application.hazerSession;
        session.tick(SystemClock.uptimeMillis(), prefs);
        pullSession();
        boolean effects = enabled(context);
        // With the hazer effect off, only the optional floor is built and every other view field
        // stays null; methods that touch layer, device or beacon depend on this path never wiring
        // up clicks or frames.
        if (!effects) {
            body = haze = null;
            layer = null;
            device = null;
            beacon = null;
            DecorPreferences decor = DecorPreferences.read(context);
            if (decor.enabled && decor.floor) {
                floor = new Floor(context);
                floor.setTag("home_hazer_floor");
                // Inserting at the action bar's index puts the view under the action bar in
                // z-order; with no action bar it is appended on top.
                content.addView(floor, actionBar == null ? content.getChildCount() : content.indexOfChild(actionBar),
                        new FrameLayout.LayoutParams(-1, dp(64), Gravity.BOTTOM));
            } else {
                floor = null;
            }
            return;
        }
        body = ambientBody(read("hz500-device.webp"));
        haze = read("haze-wisp.webp");
        floor = new Floor(context);
        floor.setTag("home_hazer_floor");
        content.addView(floor, actionBar == null ? content.getChildCount() : content.indexOfChild(actionBar),
                new FrameLayout.LayoutParams(
                        -1, dp(64), Gravity.BOTTOM));
        // The floor is always added here but becomes INVISIBLE rather than GONE, so it still takes
        // part in layout and insets.
        floor.setVisibility(
                DecorPreferences.read(context).floor ? View.VISIBLE : View.INVISIBLE);

        device = new Device(context);
        device.setTag("home_hazer");
        device.setText("");
        device.setBackground(null);
        device.setPadding(0, 0, 0, 0);
        device.setMinWidth(0);
        device.setMinimumWidth(0);
        device.setMinHeight(0);
        device.setMinimumHeight(0);
        device.setFocusable(true);
        device.setContentDescription("Home hazer \u00b7 off. Hold 3 seconds for settings");
        // The device sits under the action bar, while the haze layer and beacon below are appended
        // last, so the haze draws over the device and the LED draws over the haze.
        content.addView(device, actionBar == null ? content.getChildCount() : content.indexOfChild(actionBar),
                new FrameLayout.LayoutParams(dp(DEVICE_WIDTH), dp(DEVICE_HEIGHT),
                        Gravity.RIGHT | Gravity.BOTTOM));

        layer = new Layer(context);
        layer.setTag("home_haze_layer");
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(layer, new FrameLayout.LayoutParams(-1, -1));

        beacon = new Beacon(context);
        beacon.setTag("home_hazer_led");
        content.addView(beacon, new FrameLayout.LayoutParams(-1, -1));

        // A tap toggles emission; the long click fires only from Device's own 3-second hold timer.
        device.setOnClickListener(view -> setEmitting(!emitting));
        device.setOnLongClickListener(view -> {
            showSettings();
            return true;
        });
        updateDevice();
    }

    static boolean enabled(Context context) {
        DecorPreferences preferences = DecorPreferences.read(context);
        return preferences.enabled && preferences.hazer;
    }

    /**
     * Returns null for a null source. Otherwise it returns the cached baked copy on every later
     * call, whatever source is passed.
     */
    static Bitmap ambientBody(Bitmap source) {
        if (source == null) {
            return null;
        }
        synchronized (IMAGES) {
            Bitmap existing = IMAGES.get("hz500-ambient-body-v1");
            if (existing != null) {
                return existing;
            }
            // The colour matrix scales R, G and B by 0.86 and leaves alpha unchanged, so the
            // outline of the sprite is kept.
            Bitmap baked = Bitmap.createBitmap(
                    source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bakedCanvas = new Canvas(baked);
            Paint bakedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Darken the body slightly, then tint it with a diagonal shading gradient.
            bakedPaint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    0.86f, 0, 0, 0, 0,
                    0, 0.86f, 0, 0, 0,
                    0, 0, 0.86f, 0, 0,
                    0, 0, 0, 1, 0
            }));
            bakedCanvas.drawBitmap(source, 0, 0, bakedPaint);
            bakedPaint.setColorFilter(null);
            bakedPaint.setShader(new LinearGradient(source.getWidth() * 0.45f, 0,
                    source.getWidth() * 0.15f, source.getHeight() * 0.86f,
                    new int[] { 0x3D03070B, 0x2403070B, 0x0003070B },
                    new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
            // SRC_ATOP draws the gradient only over pixels the body already covers, so the
            // transparent area around the device stays transparent.
            bakedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            bakedCanvas.drawRect(0, 0, source.getWidth(), source.getHeight(), bakedPaint);
            IMAGES.put("hz500-ambient-body-v1", baked);
            return baked;
        }
    }

    /**
     * Checks the cache under the lock but decodes outside it, so two threads may decode the same
     * asset and the later put wins. A failed decode or missing asset returns null and is not
     * cached, so it is retried on the next call.
     */
    Bitmap read(String name) {
        synchronized (IMAGES) {
            Bitmap cached = IMAGES.get(name);
            if (cached != null) {
                return cached;
            }
        }
        try (InputStream input = context.getAssets().open("home/" + name)) {
            Bitmap decoded = BitmapFactory.decodeStream(input);
            if (decoded != null) {
                synchronized (IMAGES) { IMAGES.put(name, decoded); }
            }
            return decoded;
        } catch (IOException missing) {
            return null;
        }
    }

    int dp(float value) {
        return UiKit.dp(context, value);
    }

    /**
     * Stores the right and bottom insets for the draw code and updates layout params only when a
     * value differs, which avoids extra layout passes.
     */
    void insets(ConsoleLayout.Edges edges) {
        rightInset = edges.right;
        bottomInset = edges.bottom;
        if (floor != null) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) floor.getLayoutParams();
            // The floor grows by the bottom inset so its gradient reaches under the navigation bar
            // instead of stopping above it.
            int height = dp(64) + edges.bottom;
            if (params.height != height || params.bottomMargin != 0) {
                params.height = height;
                params.bottomMargin = 0;
                floor.setLayoutParams(params);
            }
        }
        // With effects off only the floor exists, so the device and beacon steps are skipped.
        if (layer == null) { return; }
        FrameLayout.LayoutParams beaconParams =
                (FrameLayout.LayoutParams) beacon.getLayoutParams();
        if (beaconParams.bottomMargin != edges.bottom) {
            beaconParams.bottomMargin = edges.bottom;
            beacon.setLayoutParams(beaconParams);
        }
        FrameLayout.LayoutParams deviceParams =
                (FrameLayout.LayoutParams) device.getLayoutParams();
        // CROP and BOTTOM are negative offsets: with no insets the right margin is -dp(36) and the
        // bottom margin is -dp(12), so part of the device hangs off the screen's right and bottom
        // edges.
        int rightMargin = edges.right - dp(CROP);
        int bottomMargin = edges.bottom + dp(BOTTOM);
        if (deviceParams.rightMargin != rightMargin
                || deviceParams.bottomMargin != bottomMargin) {
            deviceParams.rightMargin = rightMargin;
            deviceParams.bottomMargin = bottomMargin;
            device.setLayoutParams(deviceParams);
        }
    }

    /**
     * An animator duration scale of 0 means the user turned animations off. The default of 1
     * treats a missing setting as motion allowed.
     */
    boolean motion() {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    boolean canAnimate() {
        return layer != null && visible && layer.isAttachedToWindow()
                && layer.getWindowVisibility() == View.VISIBLE && motion();
    }

    /**
     * Frames continue after emission stops while density or settled mass is above zero, so the
     * haze can fade out.
     */
    boolean alive() {
        return emitting || density > 0f || mass > 0f;
    }

    void pullSession() {
        emitting = session.emitting;
        density = session.density;
        mass = session.mass;
        phase = session.phase;
    }

    /**
     * The selected state mirrors emission for drawables and glow. State description exists only
     * from API 30, so older devices get it only through the content description.
     */
    void updateDevice() {
        device.setSelected(emitting);
        device.setContentDescription("HZ-500 \u00b7 " + (emitting ? "on" : "off")
                + ". Hold 3 seconds for settings");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            device.setStateDescription(emitting ? "On" : "Off");
        }
    }

    void setEmitting(boolean next) {
        // Ticking before the toggle credits the elapsed time to the old state.
        session.tick(SystemClock.uptimeMillis(), prefs);
        session.emitting(next);
        pullSession();
        updateDevice();
        if (!motion()) {
            // Without animations, jump straight to a settled haze state.
            stopFrames();
            // These fixed values stand in for an animated build-up: on gives density 0.8, mass
            // 0.30 and age 54; off clears all three.
            session.density = next ? 0.8f : 0f;
            session.mass = next ? 0.30f : 0f;
            session.age = next ? 54f : 0f;
            pullSession();
            layer.invalidate();
        } else if (alive()) {
            schedule();
        }
        device.invalidate();
        beacon.invalidate();
    }

    /**
     * Steps the session by the given seconds with the current preferences, records the current
     * uptime with the session, then refreshes the fields.
     */
    void advance(float seconds) {
        session.advance(seconds, prefs);
        session.mark(SystemClock.uptimeMillis());
        pullSession();
    }

    /**
     * Kept in one field so removeCallbacks in stopFrames can find and cancel the exact runnable
     * that postDelayed queued.
     */
    final Runnable frame = this::renderFrame;

    void renderFrame() {
        // Clearing the flag first lets schedule at the end of this method post the next frame.
        // Without this, the loop would stop after one frame.
        scheduled = false;
        if (!canAnimate()) { return; }
        session.tick(SystemClock.uptimeMillis(), prefs);
        pullSession();
        layer.invalidate();
        beacon.invalidate();
        if (alive()) { schedule(); }
    }

    void schedule() {
        if (!scheduled && canAnimate()) {
            scheduled = true;
            // A 33 ms delay gives about 30 frames per second. The scheduled flag ensures at most
            // one frame is pending.
            layer.postDelayed(frame, 33L);
        }
    }

    /**
     * With effects off there is no layer and nothing can be pending.
     */
    void stopFrames() {
        if (layer == null) { return; }
        layer.removeCallbacks(frame);
        scheduled = false;
        lastFrame = 0L;
    }

    /**
     * Called back by the settings dialog: it saves the preferences, redraws both layers and
     * restarts frames if the haze is still alive.
     */
    void changed() {
        prefs.save(context);
        layer.invalidate();
        beacon.invalidate();
        if (alive()) { schedule(); }
    }

    /**
     * The dialog needs an Activity context. The isShowing check stops a second hold from opening a
     * duplicate dialog.
     */
    void showSettings() {
        if (!(context instanceof Activity)) { return; }
        if (settingsDialog != null && settingsDialog.isShowing()) { return; }
        // The first callback brings the session up to the current time and refreshes the fields;
        // the second runs changed.
        settingsDialog = HazerSettingsDialog.show((Activity) context, prefs,
                () -> {
                    session.tick(SystemClock.uptimeMillis(), prefs);
                    pullSession();
                },
                this::changed);
    }

    /**
     * Returns a brightness factor: 0 in mode off, 0.10 standby glow when not emitting, and 1 when
     * emitting without motion or in any mode other than blink or pulse.
     */
    float ledLevel(long time) {
        if (prefs.mode.equals("off")) { return 0f; }
        float level = emitting ? 1f : 0.10f;
        if (emitting && motion()) {
            // The period is in seconds and becomes milliseconds, clamped to at least 1 so the
            // modulo below never divides by zero.
            int period = Math.max(1, Math.round(prefs.period * 1000f));
            double phase = (time % period) / (double) period;
            if (prefs.mode.equals("blink")) {
                // Blink is full brightness for the first 16% of each period and 0.12 for the rest;
                // a 1 s period is on for 160 ms.
                return phase < 0.16 ? 1f : 0.12f;
            }
            if (prefs.mode.equals("pulse")) {
                // Pulse follows a raised cosine from 0.18 at the start of a period to 0.18 + 0.82
                // = 1.0 at mid-period.
                return 0.18f
                        + (0.5f - (float) Math.cos(phase * Math.PI * 2.0) * 0.5f) * 0.82f;
            }
        }
        return level;
    }

    void drawLed(Canvas canvas, int width, int height) {
        // The level is scaled by brightness percent and by haze attenuation exp(-0.85 × mass),
        // floored at 0.08. At brightness 100 and mass 0.30, a steady LED reaches about 0.775.
        float level = ledLevel(SystemClock.uptimeMillis())
                * (prefs.brightness / 100f
                * Math.max(0.08f, (float) Math.exp(-mass * 0.85)));
        if (level <= 0f) { return; }
        // Position is 42 dp in from the right inset and 20 dp above the bottom of the given area.
        // The beacon's bottom margin supplies the bottom inset.
        float x = width - rightInset - dp(42);
        float y = height - dp(20);
        Paint paint = beacon.paint;
        paint.setAlpha(255);
        // A 3.5 dp halo that fades from alpha 65 × level to transparent, then a solid 1.5 dp core
        // at alpha 255 × level. It always uses the beacon's paint.
        paint.setShader(new RadialGradient(x, y, dp(3.5f),
                new int[] { AppPalette.alpha(prefs.led, Math.round(65f * level)), 0 },
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, dp(3.5f), paint);
        paint.setShader(null);
        paint.setColor(AppPalette.alpha(prefs.led, Math.round(255f * level)));
        canvas.drawCircle(x, y, dp(1.5f), paint);
    }

    /**
     * Only built on API 33 and later, where RuntimeShader exists. It compiles the AGSL source from
     * assets once and reuses one paint for every frame.
     */
    final class ShaderApi {
        final RuntimeShader effect;
        final Paint shaderPaint = new Paint();

        ShaderApi(Context context) throws IOException {
            StringBuilder source = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.getAssets().open("home/haze-flow.agsl"),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    source.append(buffer, 0, read);
                }
            }
            // An AGSL source that does not compile makes this throw, which Layer's catch turns
            // into the sprite fallback.
            effect = new RuntimeShader(source.toString());
            shaderPaint.setShader(effect);
        }

        void draw(Canvas canvas, int width, int height, float x, float y) {
            // Uniform names must match those the AGSL source declares, since RuntimeShader rejects
            // unknown uniforms. Percent preferences become 0–1, and the smoke colour is passed as
            // 0–1 RGB without alpha.
            effect.setFloatUniform("size", width, height);
            effect.setFloatUniform("origin", x, y);
            effect.setFloatUniform("time", phase);
            effect.setFloatUniform("mass", mass);
            effect.setFloatUniform("curl", prefs.curl / 100f);
            effect.setFloatUniform("strength", density);
            effect.setFloatUniform("reach", session.reach());
            effect.setFloatUniform("amount", prefs.output / 100f);
            effect.setFloatUniform("smokeColor", Color.red(prefs.smoke) / 255f,
                    Color.green(prefs.smoke) / 255f, Color.blue(prefs.smoke) / 255f);
            canvas.drawRect(0, 0, width, height, shaderPaint);
        }
    }

    // Rendered at a third of the resolution and scaled back up by 3x.
    final class Layer extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF target = new RectF();
        ShaderApi shader;
        /**
         * The layer measures itself at a third of the parent size, then a 3x scale about pivot
         * (0,0) stretches it back over the whole parent. A 1080×2400 parent gives a 360×800 view
         * shown at 1080×2400.
         */
        Layer(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setPivotX(0f);
            setPivotY(0f);
            setScaleX(3f);
            setScaleY(3f);
            // A hardware layer renders the view into an offscreen texture at its small measured
            // size, which keeps the per-frame cost low.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (Build.VERSION.SDK_INT >= 33) {
                try { shader = new ShaderApi(context); }
                catch (Exception e) {
                    Log.w("HomeHazer", "Flow shader unavailable; using sprite fallback", e);
                }
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Integer division drops the remainder, so 1081 px measures 360 and fullWidth reports
            // 1080. The floor of 1 avoids a zero-size layer.
            setMeasuredDimension(Math.max(1, View.MeasureSpec.getSize(widthSpec) / 3),
                    Math.max(1, View.MeasureSpec.getSize(heightSpec) / 3));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // isShown seeds visibility at attach, because onVisibilityAggregated may not have run
            // yet.
            visible = isShown();
            if (alive()) { schedule(); }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Visible is cleared before stopFrames so nothing scheduled later passes canAnimate.
            // Detaching also cancels a pending device hold and closes the settings dialog.
            visible = false;
            stopFrames();
            device.cancelHold();
            if (settingsDialog != null) { settingsDialog.dismiss(); }
            super.onDetachedFromWindow();
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            HomeHazer.this.visible = visible;
            if (visible && alive()) { schedule(); }
            else if (!visible) { stopFrames(); }
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Another activity or the screen turning off hides the window without detaching the
            // view, so frames stop here too.
            if (visibility != View.VISIBLE) { stopFrames(); }
            else if (alive()) { schedule(); }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int checkpoint = canvas.save();
            // Scaling by 1/3 lets all drawing below use full-screen pixel coordinates that fit the
            // smaller view.
            canvas.scale(1f / 3f, 1f / 3f);
            // The nozzle is 22 dp in from the right inset and SMOKE_BOTTOM dp above the bottom
            // inset.
            float nozzleX = fullWidth() - rightInset - dp(22);
            float nozzleY = fullHeight() - bottomInset - dp(SMOKE_BOTTOM);
            if (density > 0f || mass > 0f) {
                // RuntimeShader only draws on a hardware canvas, so a software canvas such as one
                // used for a snapshot takes the sprite path.
                if (shader != null && canvas.isHardwareAccelerated()) {
                    shader.draw(canvas, fullWidth(), fullHeight(), nozzleX, nozzleY);
                } else {
                    fallback(canvas, nozzleX, nozzleY);
                }
            }
            canvas.restoreToCount(checkpoint);
        }

        int fullWidth() { return getWidth() * 3; }
        int fullHeight() { return getHeight() * 3; }

        void fallback(Canvas canvas, float nozzleX, float nozzleY) {
            paint.setShader(null);
            // SRC_IN replaces the sprite's colours with the smoke colour and keeps the sprite's
            // alpha as the puff shape.
            paint.setColorFilter(new PorterDuffColorFilter(
                    prefs.smoke, PorterDuff.Mode.SRC_IN));
            int clip = canvas.save();
            // The clip keeps puffs between reach × full width left of the nozzle and 8 dp right of
            // it.
            canvas.clipRect(nozzleX - fullWidth() * session.reach(), 0,
                    nozzleX + dp(8), fullHeight());
            if (haze != null && density > 0f) {
                for (int index = 0; index < 6; index++) {
                    // Each of the six puffs cycles life from 0 to 1 at a slightly different rate,
                    // offset by 0.19 per index. At phase 9, puff 0 has life 0.9 and is dp(336)
                    // wide.
                    float life = (phase * (0.10f + index * 0.006f) + index * 0.19f) % 1f;
                    float size = dp(120f + life * 240f);
                    float depth = 0.48f * size;
                    float x = nozzleX - dp(life * 160f);
                    float y = nozzleY - dp(life * 12f);
                    // Alpha follows sin(life × π), peaking at mid-life. At density 0.8 and output
                    // 100 the peak is 0.8 × 46 ≈ 36.
                    paint.setAlpha((int) (density * (18f + prefs.output * 0.28f)
                            * Math.sin(life * Math.PI)));
                    int mirror = canvas.save();
                    // The horizontal flip about (x, y) makes the rectangle from x to x + size land
                    // to the left of x, so puffs spread away from the nozzle toward the screen.
                    canvas.scale(-1f, 1f, x, y);
                    // The puff is 0.48 × size tall, with 55% above y and 45% below.
                    target.set(x, y - 0.55f * depth, size + x, y + depth * 0.45f);
                    canvas.drawBitmap(haze, null, target, paint);
                    canvas.restoreToCount(mirror);
                }
            }
            canvas.restoreToCount(clip);
            paint.setColorFilter(null);
            if (mass > 0f) {
                // Settled haze rises from the bottom as mass grows. At mass 0.30, top is 0.859 of
                // the height and the alpha is 255 × (1 − e^−0.375) ≈ 79.
                float top = fullHeight() * (1f - mass * 0.47f);
                int color = AppPalette.alpha(prefs.smoke,
                        (int) (255 * (1 - Math.exp(-mass * 1.25))));
                paint.setAlpha(255);
                // The gradient is transparent from 0.18 height above top and reaches full colour
                // 0.30 height below it. The clamp keeps the rows beneath fully coloured.
                paint.setShader(new LinearGradient(0, Math.max(0, top - fullHeight() * 0.18f),
                        0, Math.max(1, top + fullHeight() * 0.30f),
                        new int[] { 0, color }, null, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, fullWidth(), fullHeight(), paint);
                paint.setShader(null);
            }
        }

        /**
         * Draws the LED at full-screen size through the beacon's paint.
         */
        void led(Canvas canvas) {
            drawLed(canvas, fullWidth(), fullHeight());
        }
    }

    /**
     * Non-interactive full-screen view that draws only the LED at full resolution. It sits above
     * the haze layer, so the haze dims the LED only through drawLed's mass attenuation.
     */
    final class Beacon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Beacon(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawLed(canvas, getWidth(), getHeight());
        }
    }

    final class Floor extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Floor(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The floor fades from transparent at the top to this colour at 48% of its 64 dp base
            // height, then stays solid down through the inset area.
            int aluminium = AppPalette.mix(UiKit.BG, UiKit.PANEL2, 0.75f);
            paint.setShader(new LinearGradient(0, 0, 0, dp(64) * 0.48f,
                    new int[] { 0, aluminium }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            if (device == null) { return; }
            // Flattened contact shadow under the device.
            float shadowX = getWidth() - rightInset - dp(20);
            float shadowY = getHeight() - bottomInset - dp(22);
            // Shadow centre is 20 dp in from the right inset and 22 dp above the bottom inset,
            // with a 32 dp radius.
            paint.setShader(new RadialGradient(shadowX, shadowY, dp(32),
                    new int[] { 0x88000000, 0 }, null, Shader.TileMode.CLAMP));
            int checkpoint = canvas.save();
            // A vertical scale of 0.16 about the shadow centre squashes the circle into an ellipse
            // about 64 dp wide and 10 dp tall.
            canvas.scale(1f, 0.16f,
                    getWidth() - rightInset - dp(20), shadowY);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            canvas.restoreToCount(checkpoint);
            paint.setShader(null);
        }
    }

    /**
     * Button subclass that replaces normal click handling with its own timer: release before 3
     * seconds clicks, and holding 3 seconds long-clicks.
     */
    final class Device extends ActionHaptics.Button implements ActiveGlow.OwnIndicator {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF box = new RectF();
        boolean holding;
        float downX;
        float downY;
        /**
         * Clearing holding before performLongClick means the later ACTION_UP will not also send a
         * click.
         */
        final Runnable held = () -> {
            if (holding) {
                holding = false;
                setPressed(false);
                performLongClick();
            }
        };

        Device(Context context) {
            super(context);
            // Removing the state animator and elevation drops the button's raised shadow and press
            // lift, so only the sprite shows.
            setStateListAnimator(null);
            setElevation(0f);
            setTranslationZ(0f);
        }

        void cancelHold() {
            holding = false;
            removeCallbacks(held);
            setPressed(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    holding = true;
                    downX = event.getX();
                    downY = event.getY();
                    setPressed(true);
                    // Stops a scrolling parent from taking the gesture during the 3-second hold.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    postDelayed(held, 3000L);
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Moving beyond the touch slop cancels the hold, and the later release then
                    // does not click.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY)
                            > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        cancelHold();
                    }
                }
                case MotionEvent.ACTION_UP -> {
                    boolean shouldClick = holding;
                    cancelHold();
                    if (shouldClick) { performClick(); }
                }
                case MotionEvent.ACTION_CANCEL -> cancelHold();
                // Every event is consumed, including unhandled actions, so the view keeps
                // receiving the rest of the gesture.
                default -> { return true; }
            }
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelHold();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (body == null) { return; }
            // The sprite fills 76 dp of the 80 dp-tall view. super.onDraw is not called, so no
            // button text is drawn.
            box.set(0, 0, dp(DEVICE_WIDTH), dp(76));
            canvas.drawBitmap(body, null, box, paint);
        }
    }
}
