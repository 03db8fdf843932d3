/*
 * Builds a decorative stage-light header: a truss drawn behind two touchable lamp cells, a blinder
 * and a strobe, with the strobe optionally drawn as an RGB LED head. A full-screen overlay paints
 * the light spill from both lamps. Touches on the cells change a Session taken from the
 * application object, so lamp state outlives this object; each change calls update(), which
 * advances the session clock, refreshes visibility and accessibility text, invalidates all four
 * views and calls schedule(). schedule() posts frame() after 33 ms only while something is still
 * changing, and frame() calls update() again, so the loop ends by itself once heat settles and
 * flashes fade. Bitmaps come from a static, synchronized Assets cache that builds them from asset
 * images in fixed design coordinate spaces.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class HomeLightRig
        {

    static final int HEIGHT = 104;
    /**
     * Hold thresholds for the RGB strobe, compared against the press duration on ACTION_UP; the
     * longer one is checked first, so a 5 second hold turns colour off rather than advancing the
     * effect.
     */
    private static final long COLOUR_OFF_HOLD_MS = 4_000L;
    private static final long NEXT_EFFECT_HOLD_MS = 2_000L;
    /**
     * Also used as part of the RGB strobe's accessibility description, so it must stay in step
     * with the thresholds handled in Cell.onTouchEvent.
     */
    static final String RGB_STROBE_GESTURES =
            "Tap for a white flash. Hold for 2 seconds and release for the next colour effect. Hold for 4 seconds and release to turn colour off.";
    final Context context;
    final FrameLayout screen;
    final FrameLayout header;

    final DecorPreferences prefs;

    /**
     * Owned by the application, so toggled state, heat and the current flash survive when this rig
     * is rebuilt for a new screen.
     */
    final Session session;
    final Bitmap[] blinderBitmaps;
    final Bitmap[] atomicBitmaps;
    final Bitmap truss;
    final Bitmap clamp;
    final Bitmap clampFace;
    final Bitmap rearYoke;
    final Header decor;
    final Cell blinder;
    final Cell atomic;
    final Spill spill;
    final Runnable frame;
    final Paint paint;
    final RectF box;
    /**
     * Scratch arrays for getLocationInWindow in Spill.onDraw, reused so drawing allocates nothing
     * per frame.
     */
    final int[] position = new int[2];
    final int[] origin = new int[2];
    final RgbStrobeArt rgb;
    /**
     * Scratch HSV triple: RgbEffects.sample fills it for each beam and rgbGlow then overwrites hue
     * and saturation with their quantised values.
     */
    final float[] rgbHsv = new float[3];
    // 72 hue steps of 5 degrees times 11 saturation steps
    final Shader[] colourGlows = new Shader[792];

    final Shader warm;
    final Shader cold;
    /**
     * True while a frame callback is posted; it stops schedule() from queueing a second callback
     * before the first runs.
     */
    boolean scheduled;

    /**
     * Builds the drawables and gradients first, then reads preferences and the shared session; the
     * RGB art is loaded only for the "led" model, and rgb == null selects the classic strobe
     * everywhere else in the class.
     */
    HomeLightRig(Context context, FrameLayout screen, FrameLayout header) {
        frame = this::frame;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        box = new RectF();
        warm = new RadialGradient(0, 0, 1, new int[]{0xFFFFA94C, 0x73FFA94C, 0x00FFA94C},
                new float[]{0.0f, 0.32f, 1.0f}, Shader.TileMode.CLAMP);
        cold = new RadialGradient(0, 0, 1, new int[]{0xFFC8E7FF, 0x73C8E7FF, 0x00C8E7FF},
                new float[]{0.0f, 0.32f, 1.0f}, Shader.TileMode.CLAMP);
        this.context = context;
        this.screen = screen;
        this.header = header;
        this.prefs = DecorPreferences.read(context);
        this.rgb = prefs.model.equals("led")
                ? RgbStrobeArt.load(context) : null;
        session = ((LightingApplication) context.getApplicationContext()).rigSession;
        // Advances the shared session so heat catches up with the time that passed while no rig
        // was showing.
        session.tick(now());
        blinderBitmaps = Assets.blinder(context);
        atomicBitmaps = Assets.atomic(context);
        truss = Assets.read(context, "truss.png");
        Bitmap[] mounted = Assets.mountedClamp(context);
        clamp = mounted[0];
        clampFace = mounted[1];
        rearYoke = Assets.read(context, "blinder-rear-yoke.png");
        // Turning off clipping lets the truss and glows draw past the header's bounds and padding.
        header.setClipChildren(false);
        header.setClipToPadding(false);
        decor = new Header(context);
        header.addView(decor, new FrameLayout.LayoutParams(-1, -1));

        blinder = new Cell(context, false);
        atomic = new Cell(context, true);

        FrameLayout.LayoutParams blinderParams = new FrameLayout.LayoutParams(dp(86), dp(57),
                Gravity.TOP | Gravity.LEFT);
        blinderParams.leftMargin = dp(22);
        blinderParams.topMargin = dp(25);
        header.addView(blinder, blinderParams);

        FrameLayout.LayoutParams atomicParams = new FrameLayout.LayoutParams(dp(124),
                dp(rgb == null ? 83 : 100),
                Gravity.TOP | Gravity.RIGHT);
        atomicParams.rightMargin = dp(6);
        atomicParams.topMargin = dp(6);
        header.addView(atomic, atomicParams);
        spill = new Spill(context);
        spill.setTag("home_rig_spill");
        // The spill covers the whole screen so glows can reach below the header.
        screen.addView(spill, new FrameLayout.LayoutParams(-1, -1));
        header.setTag("home_light_rig");
        update();
    }

    int dp(float value) {
        return UiKit.dp(context, value);
    }

    long now() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Negative margins stretch the decor view past the header's insets so the truss can run edge
     * to edge; the early return skips a relayout when the margins already match, for example
     * edgeToEdge(16, 16) called twice in a row.
     */
    void edgeToEdge(int left, int right) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) decor.getLayoutParams();
        if (params.leftMargin == -left && params.rightMargin == -right) {
            return;
        }
        params.leftMargin = -left;
        params.rightMargin = -right;
        decor.setLayoutParams(params);
    }

    /**
     * Returns false when the system animator duration scale is 0; callers then snap heat to its
     * target, freeze RGB effects at time 0 and skip the repeating flash.
     */
    boolean motion() {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0.0f;
    }

    /**
     * Seconds since the current effect was chosen, scaled by the speed percentage; for example 4
     * seconds at speed 50 gives 2.0.
     */
    double effectTime() {
        return motion() ? (now() - session.rgbAt) / 1_000.0 * prefs.speed / 100.0 : 0.0;
    }

    /**
     * Strobe brightness from 0 to the white percentage. The classic strobe uses Session.flash; the
     * RGB strobe holds full white for 55 ms and then decays with a 65 ms time constant until 480
     * ms, so at 120 ms the value is exp(-1), about 0.37, times white / 100.
     */
    float white() {
        if (rgb == null) {
            return session.flash(now()) * prefs.white / 100.0f;
        }
        long at = now() - session.flashAt;
        float value = at >= 0 && at < 55 ? 1.0f
                : at >= 55 && at < 480 ? (float) Math.exp(-(at - 55) / 65.0) : 0.0f;
        return value * prefs.white / 100.0f;
    }

    /**
     * Central refresh called after every state change and every frame; ticking first makes the
     * visuals and the activity test below read current heat and flash values.
     */
    void update() {
        session.tick(now());
        if (!motion()) {
            session.heat = session.on || session.held ? 1.0f : 0.0f;
        }
        // INVISIBLE rather than GONE keeps the cells laid out, because Header.render and
        // Spill.onDraw read their positions even when a lamp is hidden.
        blinder.setVisibility(prefs.enabled && prefs.blinder ? View.VISIBLE : View.INVISIBLE);
        atomic.setVisibility(prefs.enabled && prefs.strobe ? View.VISIBLE : View.INVISIBLE);
        blinder.setContentDescription("Blinder · " + (session.on ? "on" : "off")
                + ". Tap to toggle; hold for flash");
        blinder.setSelected(session.on);
        atomic.setContentDescription(rgb == null
                ? "Atomic 3000 · tap for flash; hold for 1 Hz series"
                : "RGB strobe · " + prefs.effect.label + ". " + RGB_STROBE_GESTURES);
        blinder.invalidate();
        atomic.invalidate();
        decor.invalidate();
        spill.invalidate();
        schedule();
    }

    /**
     * The blinder is active while heat differs from its 0 or 1 target, and the strobe is active
     * while it is held, still flashing, or running a non-off RGB effect with animations enabled. A
     * frame is posted only when the header is attached and visible and no frame is already
     * pending.
     */
    void schedule() {
        boolean active = (prefs.blinder
                && Math.abs(session.heat - (session.on || session.held ? 1 : 0)) > 0.0001f)
                || prefs.strobe && (session.atomicHeld || white() > 0.0f
                || rgb != null && prefs.effect != RgbEffects.OFF && prefs.brightness > 0
                && motion());
        if (!scheduled && prefs.enabled && header.isAttachedToWindow() && header.isShown()
                && header.getWindowVisibility() == View.VISIBLE && active) {
            scheduled = true;
            header.postDelayed(frame, 33L);
        }
    }

    /**
     * Clears the flag before update() so that update's own schedule() call can post the next
     * frame.
     */
    void frame() {
        scheduled = false;
        if (header.isAttachedToWindow() && header.isShown()
                && header.getWindowVisibility() == View.VISIBLE) {
            update();
        }
    }

    /**
     * Stops the frame loop and drops all hold state; setting flashAt far in the past makes white()
     * return 0 for both strobe kinds, so no stale flash shows on return.
     */
    void stop() {
        header.removeCallbacks(frame);
        scheduled = false;
        session.tick(now());
        session.atomicHeld = false;
        session.held = false;
        session.flashAt = -1_000_000L;
    }

    /**
     * Ticks before flipping on so the heat already gained is integrated against the old target.
     */
    void toggle() {
        session.tick(now());
        session.on = !session.on;
        if (!motion()) {
            session.heat = session.on ? 1.0f : 0.0f;
        }
        update();
    }

    void flash() {
        session.fire(now());
        update();
    }

    void nextEffect() {
        setEffect(prefs.effect.next());
    }

    /**
     * Choosing the same effect again does nothing; a new effect is saved, restarts effect time
     * from zero through rgbAt, gives haptic feedback and redraws.
     */
    private void setEffect(RgbEffects effect) {
        if (prefs.effect == effect) {
            return;
        }
        prefs.effect = effect;
        prefs.save(context);
        session.rgbAt = now();
        ActionHaptics.pulse(atomic, false);
        update();
    }

    /**
     * Smoothstep: clamps value into the range from edge0 to edge1 and eases it with 3x² - 2x³; for
     * example smooth(0.18, 0.95, 0.565) has x = 0.5 and returns 0.5. The edges must differ, or the
     * division is by zero.
     */
    static float smooth(float edge0, float edge1, float value) {
        float x = Math.max(0.0f, Math.min(1.0f, (value - edge0) / (edge1 - edge0)));
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Draws source stretched into the given box at the given opacity; it resets the shader and
     * colour filter because the shared paint may still hold a gradient, and it restores full alpha
     * for the next user.
     */
    void bitmap(Canvas canvas, Bitmap source, float alpha, float left, float top, float right,
            float bottom) {
        if (source == null || alpha <= 0) {
            return;
        }
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setAlpha(Math.min(255, Math.round(alpha * 255)));
        box.set(left, top, right, bottom);
        canvas.drawBitmap(source, null, box, paint);
        paint.setAlpha(255);
    }

    /**
     * Layers the cell's art from the cached arrays, whose index order is set in Assets.blinder and
     * Assets.atomic. The strobe brightens with white and slightly with blinder heat. For the
     * blinder, the bulb layers fade in by smoothstep, so warm bulbs appear first, from about 0.01
     * heat, and hot bulbs take over from about 0.18 up to 0.95.
     */
    void lamp(Canvas canvas, boolean atomicCell, int cellWidth, int cellHeight) {
        float white = prefs.strobe ? white() : 0.0f;
        float heat = prefs.blinder ? session.heat : 0.0f;
        // The RGB head draws itself entirely and skips the bitmap layers.
        if (atomicCell && rgb != null) {
            rgb.draw(canvas, cellWidth, cellHeight, prefs, effectTime(), white);
            return;
        }
        Bitmap[] art = atomicCell ? atomicBitmaps : blinderBitmaps;
        bitmap(canvas, art[0], 1, 0, 0, cellWidth, cellHeight);
        if (atomicCell) {
            bitmap(canvas, art[1], Math.min(1.0f, white * 0.95f + heat * 0.18f),
                    0, 0, cellWidth, cellHeight);
            bitmap(canvas, art[2], white, 0, 0, cellWidth, cellHeight);
        } else {
            bitmap(canvas, art[1], heat * 0.5f, 0, 0, cellWidth, cellHeight);
            bitmap(canvas, art[2], white * 0.85f, 0, 0, cellWidth, cellHeight);
            bitmap(canvas, art[3], smooth(0.01f, 0.2f, heat), 0, 0, cellWidth, cellHeight);
            bitmap(canvas, art[4], smooth(0.18f, 0.95f, heat), 0, 0, cellWidth, cellHeight);
        }
    }

    /**
     * The gradients are built with radius 1 at the origin, so translating and scaling the canvas
     * turns the rect from -1 to 1 into an ellipse of radiusX by radiusY centred on the given
     * point; the save and restore keep that transform from leaking to later draws.
     */
    void glow(Canvas canvas, float centreX, float centreY, float radiusX, float radiusY,
            float alpha, Shader shader) {
        if (alpha <= 0) {
            return;
        }
        int restore = canvas.save();
        canvas.translate(centreX, centreY);
        canvas.scale(radiusX, radiusY);
        paint.setAlpha(Math.min(255, Math.round(alpha * 255)));
        paint.setShader(shader);
        canvas.drawRect(-1, -1, 1, 1, paint);
        paint.setShader(null);
        paint.setAlpha(255);
        canvas.restoreToCount(restore);
    }

    /**
     * Draws a coloured glow for the current contents of rgbHsv, building each gradient once per
     * quantised colour and reusing it afterwards.
     */
    void rgbGlow(Canvas canvas, float centreX, float centreY, float alpha) {
        if (alpha <= 0) {
            return;
        }
        // Glow shaders are cached per quantised hue and saturation
        int hue = Math.round(rgbHsv[0] / 5.0f) % 72;
        int saturation = Math.round(rgbHsv[1] * 10f);
        // Saturation 0 to 1 maps to 11 steps, so the largest index is 10 * 72 + 71 = 791, the last
        // cache slot; hue 212 with saturation 0.43 gives 4 * 72 + 42 = 330.
        int index = saturation * 72 + hue;
        Shader shader = colourGlows[index];
        if (shader == null) {
            rgbHsv[0] = hue * 5;
            rgbHsv[1] = saturation / 10f;
            int colour = Color.HSVToColor(rgbHsv);
            // Only the RGB part is kept so the three gradient stops can set their own alphas:
            // opaque, 0x73 and fully transparent, at the same 0, 0.32 and 1 offsets as the warm
            // and cold gradients.
            colour &= 0x00FFFFFF;
            shader = new RadialGradient(0, 0, 1,
                    new int[]{0xFF000000 | colour, 0x73000000 | colour, colour},
                    new float[]{0.0f, 0.32f, 1.0f}, Shader.TileMode.CLAMP);
            colourGlows[index] = shader;
        }
        glow(canvas, centreX, centreY, dp(52), dp(78), alpha, shader);
    }
    /**
     * A touchable lamp. The blinder toggles on tap and warms while held; the classic strobe
     * flashes on press and repeats once a second while held; the RGB strobe acts on release
     * according to how long it was held.
     */
    final class Cell extends ActionHaptics.Button implements ActiveGlow.OwnIndicator {
        final boolean atomicCell;
        long down;
        float startX;
        float startY;
        /**
         * False once a press has been cancelled by moving away or by detaching, so a later
         * ACTION_UP triggers nothing.
         */
        boolean touching;

        Cell(Context context, boolean atomicCell) {
            super(context);
            this.atomicCell = atomicCell;
            setText("");
            setBackground(null);
            setStateListAnimator(null);
            setElevation(0);
            setTranslationZ(0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            setPadding(0, 0, 0, 0);
            setTag(atomicCell ? "home_atomic" : "home_blinder");
            setOnClickListener(view -> {
                if (atomicCell) {
                    flash();
                } else {
                    toggle();
                }
            });
            // Touch gestures never reach the base class's long-press detection, because
            // ACTION_DOWN is consumed below, so this listener serves callers of performLongClick.
            if (atomicCell && rgb != null) {
                setOnLongClickListener(view -> {
                    nextEffect();
                    return true;
                });
            }
        }

        /**
         * Ticks before clearing the hold flag so the heat gained while held is counted up to now,
         * then lets the parent intercept touches again.
         */
        void release() {
            touching = false;
            session.tick(now());
            if (atomicCell) {
                session.atomicHeld = false;
            } else {
                session.held = false;
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            setPressed(false);
            update();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    down = event.getEventTime();
                    startX = event.getX();
                    startY = event.getY();
                    // Prevents a scrolling parent from taking the gesture during a long hold.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setPressed(true);
                    ActionHaptics.pulse(this, false);
                    if (!atomicCell) {
                        session.tick(now());
                        session.held = true;
                    } else if (rgb == null) {
                        // The classic strobe fires at once; setting atomicHeld lets Session.tick
                        // repeat the flash each second while the finger stays down, except when
                        // animations are off.
                        flash();
                        session.atomicHeld = motion();
                    }
                    update();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    // Leaving the cell ends the press. The RGB strobe also ends it after more than
                    // 22 dp of movement, so a drag cannot count as a timed hold.
                    if (touching && (x < 0 || y < 0 || x > getWidth() || y > getHeight()
                            || atomicCell && rgb != null
                            && Math.hypot(x - startX, y - startY) > dp(22))) {
                        release();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    boolean active = touching;
                    long heldFor = event.getEventTime() - down;
                    release();
                    // If a move already released the press, the finger-up does nothing.
                    if (!active) {
                        return true;
                    }
                    if (atomicCell && rgb != null) {
                        if (heldFor >= COLOUR_OFF_HOLD_MS) {
                            setEffect(RgbEffects.OFF);
                        } else if (heldFor >= NEXT_EFFECT_HOLD_MS) {
                            nextEffect();
                        } else {
                            performClick();
                        }
                    } else if (!atomicCell && heldFor < 240) {
                        performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    release();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            touching = false;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing is delegated to the outer class so both cells share one paint and one bitmap
            // path.
            lamp(canvas, atomicCell, getWidth(), getHeight());
        }
    }
    /**
     * Static, process-wide image cache; every builder is synchronized on the class, and a finished
     * array is returned as is on later calls, even if some of its entries are null.
     */
    static final class Assets {
        static final Map<String, Bitmap> cache = new HashMap<>();
        static Bitmap[] blinderBitmaps;
        static Bitmap[] atomicBitmaps;
        static Bitmap[] mounting;

        /**
         * Loads an image under home/rig/ once. It returns null when the file is missing or fails
         * to decode, and null results are not cached, so the next call tries again.
         */
        static synchronized Bitmap read(Context context, String name) {
            Bitmap bitmap = cache.get(name);
            if (bitmap != null) {
                return bitmap;
            }
            try (InputStream input = context.getAssets().open("home/rig/" + name)) {
                bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    cache.put(name, bitmap);
                }
                return bitmap;
            } catch (IOException exception) {
                return null;
            }
        }

        /**
         * Copies source at its own size through an optional clip; the paths are written in a 1536
         * by 1024 design space, so a 768 by 512 image scales the canvas by 0.5 and the clip still
         * lines up.
         */
        static Bitmap edit(Bitmap source, Path clip) {
            if (source == null) {
                return null;
            }
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.scale(source.getWidth() / 1536f, source.getHeight() / 1024f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (clip != null) {
                canvas.clipPath(clip);
            }
            canvas.drawBitmap(source, null, new RectF(0, 0, 1536, 1024), paint);
            return output;
        }

        /**
         * Builds a closed polygon from x, y pairs; it expects an even count of at least two
         * values.
         */
        static Path polygon(float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2) {
                path.lineTo(points[index], points[index + 1]);
            }
            path.close();
            return path;
        }

        /**
         * Returns the clamp image and a copy of it clipped to the face outline. When the source is
         * missing, it returns an uncached pair of nulls, so a later call retries.
         */
        static synchronized Bitmap[] mountedClamp(Context context) {
            if (mounting != null) {
                return mounting;
            }
            Bitmap source = read(context, "clamp-on-pipe.png");
            if (source == null) {
                return new Bitmap[]{null, null};
            }
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.scale(source.getWidth() / 1254f, source.getHeight() / 933f);
            // The outline is written in a design space that starts 168 units down; drawing the
            // image at y 168 after shifting up by 168 puts it back at the top while the polygon
            // keeps its own coordinates.
            canvas.translate(0, -168);
            // Clip to the clamp's front face outline
            canvas.clipPath(polygon(704, 180, 772, 180, 772, 271, 944, 271, 944, 384, 812, 384,
                    812, 477, 877, 493, 877, 549, 808, 558, 871, 595, 871, 686, 840, 795,
                    867, 837, 861, 929, 721, 945, 791, 1038, 726, 1075, 710, 1090, 640,
                    1090, 638, 1030, 542, 1063, 522, 1033, 562, 974, 578, 941, 507, 903,
                    507, 811, 608, 811, 626, 731, 615, 679, 615, 602, 669, 571, 648, 552,
                    588, 552, 542, 506, 524, 413, 601, 404, 679, 412, 679, 383, 529, 383,
                    529, 271, 704, 271));
            canvas.drawBitmap(source, null, new RectF(0, 168, 1254, 1101),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            mounting = new Bitmap[]{source, output};
            return mounting;
        }

        /**
         * Returns a copy with colour scaled to 45% and alpha kept, then fills the top path with
         * near-black; SRC_ATOP paints only where the copy already has pixels, so transparent areas
         * stay transparent.
         */
        static Bitmap dark(Bitmap source, Path top) {
            if (source == null) {
                return null;
            }
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.scale(source.getWidth() / 1536f, source.getHeight() / 1024f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    0.45f, 0, 0, 0, 0,
                    0, 0.45f, 0, 0, 0,
                    0, 0, 0.45f, 0, 0,
                    0, 0, 0, 1, 0}));
            canvas.drawBitmap(source, null, new RectF(0, 0, 1536, 1024), paint);
            paint.setColorFilter(null);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            paint.setColor(0xF7000000);
            canvas.drawPath(top, paint);
            return output;
        }

        /**
         * Builds the blinder layers in the order lamp() reads them: darkened base, full warm art,
         * plain off art, and warm and hot art clipped to the two bulb ovals.
         */
        static synchronized Bitmap[] blinder(Context context) {
            if (blinderBitmaps != null) {
                return blinderBitmaps;
            }
            Bitmap off = read(context, "blinder-off.png");
            Bitmap warm = read(context, "blinder-warm.png");
            Bitmap hot = read(context, "blinder-hot.png");
            Path bulbs = new Path();
            bulbs.addOval(393, 395, 763, 757, Path.Direction.CW);
            bulbs.addOval(929, 478, 1291, 832, Path.Direction.CW);
            Path shield = polygon(232, 38, 1338, 190, 1486, 298, 1477, 343, 340, 220, 354, 168);
            Bitmap offLens = dark(off, shield);
            blinderBitmaps = new Bitmap[]{offLens, warm, off, edit(warm, bulbs), edit(hot, bulbs)};
            return blinderBitmaps;
        }

        /**
         * Builds the strobe layers in the order lamp() reads them: darkened enclosure, plain art,
         * and a bright bar tinted near white with a white line across it.
         */
        static synchronized Bitmap[] atomic(Context context) {
            if (atomicBitmaps != null) {
                return atomicBitmaps;
            }
            Bitmap source = read(context, "atomic-off.png");
            Path bar = polygon(148, 332, 1030, 217, 1115, 800, 214, 831);
            Bitmap bright = edit(source, bar);
            if (bright != null) {
                Canvas canvas = new Canvas(bright);
                canvas.scale(bright.getWidth() / 1536f, bright.getHeight() / 1024f);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // SRC_ATOP keeps the tint inside the clipped bar instead of filling the whole
                // bitmap.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                paint.setColor(0xE8EFF8FF);
                canvas.drawRect(0, 0, 1536, 1024, paint);
                paint.setColor(0xFFFFFFFF);
                paint.setStrokeWidth(24);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(220, 548, 1085, 480, paint);
            }
            Bitmap enclosure = dark(source,
                    polygon(50, 225, 1140, 76, 1145, 108, 60, 257));
            if (enclosure != null) {
                Canvas canvas = new Canvas(enclosure);
                canvas.scale(enclosure.getWidth() / 1536f, enclosure.getHeight() / 1024f);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                paint.setColor(0x48000000);
                // Dims the bar area on the enclosure so the unlit strobe reads darker than its lit
                // layers.
                canvas.drawPath(bar, paint);
            }
            atomicBitmaps = new Bitmap[]{enclosure, source, bright};
            return atomicBitmaps;
        }
    }
    /**
     * Draws the truss and the clamp hardware behind the cells and drives the frame loop from the
     * header's lifecycle and visibility.
     */
    final class Header extends View {
        Header(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!prefs.enabled || !prefs.truss) {
                return;
            }
            float white = prefs.strobe ? white() : 0.0f;
            float warm = prefs.blinder ? session.heat : 0.0f;
            // The truss brightens with the strobe and the blinder; with full white and full heat
            // the beam alpha is 0.18 + 0.52 + 0.08 = 0.78 and the metal alpha, 0.5 + 0.45 + 0.15,
            // is clamped to 1.
            float beam = 0.18f + 0.52f * white + 0.08f * warm;
            render(canvas, beam, Math.min(1.0f, 0.5f + 0.45f * white + 0.15f * warm));
        }

        void render(Canvas canvas, float beamAlpha, float metalAlpha) {
            if (truss == null) {
                return;
            }
            // The truss is drawn 70 dp wider on each side than this view and keeps its aspect
            // ratio, centred 55 dp down; the clamps sit 9.5/88 of that height below the truss top
            // and are 13/88 of it tall.
            float drawnHeight = (float) (getWidth() + dp(140)) * truss.getHeight() / truss.getWidth();
            float top = dp(55) - drawnHeight / 2;
            float clampTop = top + drawnHeight * 9.5f / 88f;
            float clampHeight = drawnHeight * 13f / 88f;
            // The cells are measured in the header while this view may be shifted by negative
            // margins, so adding -getLeft() converts their coordinates into this view's space.
            float x = -getLeft();
            if (prefs.blinder) {
                bitmap(canvas, rearYoke, metalAlpha,
                        blinder.getLeft() + x + dp(2),
                        clampTop - dp(1),
                        blinder.getRight() + x - dp(9),
                        blinder.getTop() + blinder.getHeight() * 0.66f);
            }
            bitmap(canvas, truss, beamAlpha, -dp(70), top, getWidth() + dp(70), top + drawnHeight);
            if (prefs.blinder) {
                mount(canvas, blinder.getLeft() + x + blinder.getWidth() * 0.54f,
                        clampTop, clampHeight, metalAlpha);
            }
            if (prefs.strobe) {
                mount(canvas, x + atomic.getLeft() + atomic.getWidth() * 0.513f,
                        clampTop, clampHeight, metalAlpha);
            }
        }

        /**
         * Sizes the clamp face from the requested height using a 1254 by 355 design ratio, centres
         * it at 53% of its width on x, and aligns it on the clamp line at about half its drawn
         * height.
         */
        void mount(Canvas canvas, float x, float top, float height, float alpha) {
            if (clamp == null) {
                return;
            }
            float width = height * 1254f / 355f;
            float drawnHeight = width * clamp.getHeight() / clamp.getWidth();
            float left = x - width * 0.53f;
            float drawnTop = top - drawnHeight * 0.49732047f;
            bitmap(canvas, clampFace, alpha,
                    left, drawnTop, left + width, drawnTop + drawnHeight);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            schedule();
        }

        /**
         * Detaching or hiding the header stops the loop and clears held state, while attaching or
         * showing it restarts scheduling.
         */
        @Override
        protected void onDetachedFromWindow() {
            stop();
            super.onDetachedFromWindow();
        }
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == View.VISIBLE) {
                schedule();
            } else {
                stop();
            }
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            if (visible) {
                schedule();
            } else {
                stop();
            }
        }
    }

    /**
     * Full-screen overlay for light spill; it takes no touches or focus, so the controls beneath
     * it keep working.
     */
    final class Spill extends View {
        Spill(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!prefs.enabled) {
                return;
            }
            // Window locations give the header's offset inside the screen, so glows land on the
            // cells even though this view belongs to a different parent.
            header.getLocationInWindow(position);
            screen.getLocationInWindow(origin);
            float x = position[0] - origin[0];
            float y = position[1] - origin[1];
            float white = prefs.strobe ? white() : 0.0f;
            float glow = prefs.glow / 100.0f;
            // Raising heat to the power 1.7 keeps the spill dim until the lamp is well warmed;
            // heat 0.5 at full glow gives about 0.308 * 0.48, or 0.15.
            float warm = prefs.blinder
                    ? (float) Math.pow(session.heat, 1.7) * 0.48f * glow : 0.0f;
            float width = header.getWidth();
            float blinderX = x + blinder.getLeft() + blinder.getWidth() / 2.0f;
            float atomicX = x + atomic.getLeft() + atomic.getWidth() / 2.0f;
            float blinderY = y + blinder.getTop() + blinder.getHeight() * 0.60f;
            float atomicY = y + atomic.getTop() + atomic.getHeight() * 0.65f;
            // A wide ellipse tinted the room, then a tight 65 dp glow at the lamp face.
            glow(canvas, blinderX, blinderY, width * 0.65f, width * 1.10f, warm * 0.28f,
                    HomeLightRig.this.warm);
            glow(canvas, blinderX, blinderY, dp(65), dp(65), warm * 0.30f, HomeLightRig.this.warm);
            if (prefs.strobe && rgb != null
                    && prefs.effect != RgbEffects.OFF
                    && prefs.brightness > 0 && glow > 0) {
                double time = effectTime();
                // Eight beams in two rows of four, across 19%, 35%, 51% and 67% of the cell width,
                // at 58% and 76% of its height; each sample sets rgbHsv to the beam's colour and
                // returns its intensity.
                for (int beam = 0; beam < 8; beam++) {
                    float alpha = prefs.effect.sample(beam, time, rgbHsv)
                            * prefs.brightness / 100f * glow;
                    float glowX = x + atomic.getLeft() + atomic.getWidth()
                            * (0.19f + 0.16f * (beam % 4));
                    float glowY = y + atomic.getTop() + atomic.getHeight()
                            * (beam < 4 ? 0.58f : 0.76f);
                    rgbGlow(canvas, glowX, glowY, alpha * 0.19f);
                }
            }
            if (white > 0 && glow > 0) {
                // A faint cool wash over the whole screen, at most alpha 33, with two cold glows
                // centred on the strobe.
                paint.setColor(Color.argb(Math.min(255, Math.round(33.0f * white * glow)),
                        211, 232, 255));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                glow(canvas, atomicX, atomicY, width * 0.90f, width * 0.90f,
                        white * glow * 0.70f, cold);
                glow(canvas, atomicX, atomicY, dp(78), dp(78), white * glow * 0.95f, cold);
            }
        }
    }

    /**
     * Lamp state shared by every rig through the application. It is advanced lazily by tick() on
     * each interaction or frame, not by a timer.
     */
    static final class Session {
        /**
         * -1 means never ticked, so the first tick only records the time and adds no heat.
         */
        long updated = -1L;
        long flashAt = -1_000_000L;
        /**
         * Time of the next automatic flash while the strobe is held.
         */
        long nextFlash;
        /**
         * Start time of the current RGB effect, the zero point for effectTime().
         */
        long rgbAt;
        boolean on;
        boolean held;
        boolean atomicHeld;
        /**
         * Blinder warmth from 0 to 1, eased towards 1 while on or held and towards 0 otherwise.
         */
        float heat;

        /**
         * Time that does not move forward changes nothing. With the frame loop's 33 ms steps,
         * heating from 0 gives 1 - exp(-0.165), about 0.15, while cooling from 1 only falls to
         * about 0.95; values within 0.001 of the target snap to it so the frame loop can stop.
         */
        void tick(long now) {
            if (updated >= 0 && now > updated) {
                float seconds = (now - updated) / 1_000.0f;
                float target = on || held ? 1.0f : 0.0f;
                // Ease towards the target: faster when heating up than when cooling down
                heat += (target - heat) * (1.0f - (float)
                        Math.exp(-seconds * (target > heat ? 5.0 : 1.6)));
                if (Math.abs(target - heat) < 0.001f) {
                    heat = target;
                }
            }
            updated = now;
            // While the classic strobe is held, it re-fires every 1000 ms, measured from the last
            // flash.
            if (atomicHeld && now >= nextFlash) {
                flashAt = now;
                nextFlash = now + 1_000;
            }
        }

        /**
         * Full brightness for the first 35 ms, then exponential decay until 110 ms, then 0; at 75
         * ms the value is exp(-3.4), about 0.033.
         */
        float flash(long now) {
            long at = now - flashAt;
            if (at < 0) {
                return 0.0f;
            }
            return at < 35 ? 1.0f
                    : at < 110 ? (float) Math.exp(-(at - 35) * 0.085) : 0.0f;
        }

        /**
         * Also pushes the automatic repeat one second out, so a held press does not double-flash
         * straight after this one.
         */
        void fire(long now) {
            flashAt = now;
            nextFlash = now + 1_000;
        }

        /**
         * True while the strobe is held, a flash is still fading, or heat has not reached its
         * target, matching the tests schedule() uses for the classic strobe and the blinder.
         */
        boolean active(long now) {
            return atomicHeld || flash(now) > 0
                    || Math.abs(heat - (on || held ? 1 : 0)) > 0.0001f;
        }
    }
}
