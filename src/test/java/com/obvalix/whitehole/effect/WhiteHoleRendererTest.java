/*
 * Drives a WhiteHoleRenderer directly as the host and as the GL thread would. The view's
 * requestRender is replaced by a counter, so play() can run frames only while the renderer keeps
 * asking for them. Assertions read the uniforms, lookups and drawn textures recorded by
 * RecordingGLES20, private renderer fields through reflection, and the shadowed SoundPool. Touches
 * are in view pixels, so a y of 200 lies 35 pixels above the centre at 235.
 */
package com.obvalix.whitehole.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.obvalix.common.gl.ImageSprite;
import com.obvalix.common.gl.RenderUtil;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.whitehole.R;
import com.xlocker.core.sdk.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the host and the GL thread around a WhiteHoleView and its WhiteHoleRenderer, as the
 * example does, on a 320x470 view at 160 dpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class WhiteHoleRendererTest {
    /**
     * These match the renderer's constructor arguments: a target radius of 64 and a base radius of
     * 256, giving a growth factor of (256 - 64) / 256 = 0.75 per pixel of drag.
     */
    private static final float TARGET_RADIUS = 64.0f;
    private static final float BASE_RADIUS = 256.0f;
    private final List<LockDragLayerEffect.Callback> added = new ArrayList<>();
    private final List<LockDragLayerEffect.Callback> removed = new ArrayList<>();
    private final List<MotionEvent> hovered = new ArrayList<>();
    /**
     * When this is true, the listener calls onDone at once, as if the host had already finished.
     */
    private boolean hostConfirms = true;
    /**
     * requestRender counts frames here instead of scheduling them, so frames are drawn only
     * through play() or direct onDrawFrame calls.
     */
    private int renderRequests = 0;
    private Activity activity;
    private WhiteHoleRenderer renderer;
    private WhiteHoleView view;

    @Before
    public void setUp() {
        RecordingGLES20.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        renderer = new WhiteHoleRenderer(activity, TARGET_RADIUS, BASE_RADIUS);
        view = new WhiteHoleView(activity, renderer) {
            @Override
            public void requestRender() {
                renderRequests++;
            }
        };
        activity.setContentView(view);
        // The listener records every call, so tests can count finish callbacks and see hover
        // events.
        renderer.setListener(new WhiteHoleRenderer.Listener() {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                return hovered.add(event);
            }

            @Override
            public void addFinishCallback(LockDragLayerEffect.Callback callback) {
                added.add(callback);
                if (hostConfirms) {
                    callback.onDone();
                }
            }

            @Override
            public void removeFinishCallback(LockDragLayerEffect.Callback callback) {
                removed.add(callback);
            }
        });
    }

    /**
     * This gives the surface the test's size of 320x470. Both calls must run before isReady()
     * turns true.
     */
    private void surfaceReady() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
    }

    /**
     * The GL thread: a frame every 16 ms for up to ms, while frames are requested. Returns whether
     * the last frame asked for another.
     */
    private boolean play(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        boolean requested = true;
        // The loop stops at the first frame that requests nothing more, or when time runs out. A
        // false result therefore means the animation has stopped.
        while (requested && System.currentTimeMillis() < end) {
            renderRequests = 0;
            renderer.onDrawFrame(null);
            requested = renderRequests > 0;
            Thread.sleep(16);
        }
        return requested;
    }

    /**
     * Down at (160, fromY), grown for 200 ms, a move to (160, toY), and the release there.
     */
    private void drag(float fromY, float toY) throws InterruptedException {
        // The move and the release both happen at toY, so the drag distance is toY - fromY; for
        // example, drag(100, 400) covers 300 pixels.
        view.touchDown(160, fromY, 0);
        play(200);
        view.touchMove(160, toY, 0);
        play(50);
        view.touchUp(160, toY, 0);
    }

    /**
     * An icon anchored at (50, 60), then a touch at (x, y) and 100 ms of frames.
     */
    private void touchWithIcon(float x, float y) throws InterruptedException {
        // The icon is a fully transparent 32x32 bitmap; its anchor, not the touch, is expected to
        // place the hole.
        view.setIcon(RenderUtil.createBitmap(32, 32, Bitmap.Config.ARGB_8888, 0), 50, 60);
        view.touchDown(x, y, 0);
        play(100);
    }

    private static float[] hole(String uniform) {
        return RecordingGLES20.uniform("uRadius", uniform);
    }

    /**
     * The field is read by its private name, so renaming a renderer field breaks the tests that
     * use it.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(renderer, name);
    }

    private ShadowSoundPool soundPool() {
        SoundPool pool = ReflectionHelpers.getField(field("soundPlayer"), "soundPool");
        return shadowOf(pool);
    }

    private void setSound(boolean enabled) {
        // commit() writes synchronously, so the renderer reads the new value straight away. The
        // volume is set to 0.5, which the unlock test expects on playback.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(GlobalSettings.KEY_SOUND_ENABLED, enabled)
                .putFloat(GlobalSettings.KEY_SOUND_VOLUME, 0.5f).commit();
    }

    private String raw(int id) throws IOException {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readyOnceTheSurfaceIsCreatedAndChanged() throws Exception {
        // One file with another effect's name and one with this effect's name are planted in the
        // app's data directory before setup.
        File dataDir = new File(Environment.getDataDirectory(), "data/" + activity.getPackageName());
        dataDir.mkdirs();
        File leftover = new File(dataDir, "ripple_1.0.dat");
        File kept = new File(dataDir, "whitehole_1.0.dat");
        leftover.createNewFile();
        kept.createNewFile();
        // The renderer is not ready before its surface exists.
        assertFalse(renderer.isReady());

        surfaceReady();

        assertTrue(renderer.isReady());
        // Setup deletes the other effect's file but keeps this effect's own, which the test then
        // removes to tidy up.
        assertFalse(leftover.exists());
        assertTrue(kept.delete());
        // All five raw shader sources must have been handed to GL.
        assertTrue(RecordingGLES20.shaderSources.values().containsAll(List.of(raw(R.raw.whitehole_vs),
                raw(R.raw.whitehole_fs), raw(R.raw.overlay_vs), raw(R.raw.transparent_fs), raw(R.raw.solid_fs))));
        AlphaSprite ring = field("ringA");
        // The ring texture is uploaded at its full width of 842 pixels.
        assertEquals(842, ring.getTexture().getWidth());
    }

    @Test
    public void touchesBeforeTheSurfaceIsReadyAreIgnored() throws Exception {
        view.touchDown(160, 200, 0);
        view.touchMove(160, 300, 0);
        surfaceReady();

        // Touches given before readiness leave nothing to animate, so the first frame requests no
        // other and no finish callback is added.
        assertFalse(play(100));
        assertTrue(added.isEmpty());
    }

    @Test
    public void dragOpensAHoleAtTheFingerThatGrowsWithTheDrag() throws Exception {
        surfaceReady();
        view.touchDown(160, 200, 0);
        assertTrue(play(50));
        // This sample is taken early in growth and should still be below the target radius.
        float early = hole("uRadius")[0];
        view.touchMove(160, 300, 0);

        // After the move, the hole keeps growing for the whole 500 ms. A drag of 100 pixels gives
        // 64 + 75 = 139 pixels, which is 1.39 GL units.
        assertTrue(play(500));
        assertTrue(early < RenderUtil.toGL(TARGET_RADIUS));
        // fully grown: target + (base - target) / base * drag
        assertEquals(RenderUtil.toGL(64 + 0.75f * 100), hole("uRadius")[0], 1e-4f);
        // The centre stays at the touch-down point (160, 200), which is (0, 35) pixels from the
        // view's centre, and not at the point the finger moved to.
        assertArrayEquals(new float[] {0, RenderUtil.toGL(35)}, hole("uCenter"), 1e-4f);
        // eased toward 0.8 until the last frame within its 200 ms
        assertTrue(hole("uAlpha")[0] >= 0.8f && hole("uAlpha")[0] < 0.9f);
    }

    @Test
    public void releasePastBaseRadiusUnlocksWithTheSound() throws Exception {
        setSound(true);
        surfaceReady();
        drag(100, 400);
        long released = System.currentTimeMillis();

        // A release 300 pixels from the start is beyond 256, so the hole keeps expanding for at
        // least 400 ms and then the frames stop.
        assertFalse(play(2000));
        assertTrue(System.currentTimeMillis() - released >= 400);
        // The expanding hole ends up more than 300 pixels wide in radius.
        assertTrue(hole("uRadius")[0] > RenderUtil.toGL(300));
        assertEquals(0.5f, soundPool().getResourcePlaybacks(R.raw.whitehole_unlock).get(0).leftVolume, 0);
        RecordingGLES20.drawnTextures.clear();
        // Once the unlock is over, a frame draws nothing at all.
        renderer.onDrawFrame(null);
        assertTrue(RecordingGLES20.drawnTextures.isEmpty());
    }

    @Test
    public void releaseWithinBaseRadiusShrinksBackThenFadesOnceTheHostConfirms() throws Exception {
        setSound(true);
        surfaceReady();
        drag(200, 250);
        // A drag of 50 pixels grew the hole to 64 + 37.5 = 101.5 pixels; after the release it
        // shrinks below that.
        play(250);
        assertEquals(1, added.size());
        assertTrue(hole("uRadius")[0] < RenderUtil.toGL(64 + 0.75f * 50));
        long shrunk = System.currentTimeMillis();

        // Shrinking and fading take at least 700 ms. They end with a second finish callback, a
        // zero radius, an image alpha under 0.5 and no unlock sound.
        assertFalse(play(2000));
        assertTrue(System.currentTimeMillis() - shrunk >= 700);
        assertEquals(2, added.size());
        assertEquals(0, hole("uRadius")[0], 0);
        assertTrue(hole("uImageAlpha")[0] < 0.5f);
        assertFalse(soundPool().wasResourcePlayed(R.raw.whitehole_unlock));
    }

    @Test
    public void releaseAtExactlyBaseRadiusCancels() throws Exception {
        setSound(true);
        surfaceReady();
        // The distance is exactly 256, which does not count as past the base radius, so the
        // release cancels.
        drag(100, 100 + BASE_RADIUS);
        play(100);

        assertTrue(hole("uRadius")[0] < RenderUtil.toGL(BASE_RADIUS));
        assertFalse(soundPool().wasResourcePlayed(R.raw.whitehole_unlock));
    }

    @Test
    public void unlockIsSilentWithTheSoundSettingOff() throws Exception {
        setSound(false);
        surfaceReady();
        drag(100, 400);

        // The animation still runs to its end; only the sound is skipped.
        assertFalse(play(2000));
        assertFalse(soundPool().wasResourcePlayed(R.raw.whitehole_unlock));
    }

    @Test
    public void oneFinishCallbackTwoFramesAfterATouchAndZeroSizeUntilTheHostIsDone() throws Exception {
        // With this false, the host never confirms on its own, so the renderer waits until the
        // test calls onDone.
        hostConfirms = false;
        surfaceReady();
        view.touchDown(160, 200, 0);
        // The first frame after the touch adds no finish callback yet.
        renderer.onDrawFrame(null);
        assertTrue(added.isEmpty());
        play(200);

        assertEquals(1, added.size());
        assertEquals(0, hole("uRadius")[0], 0);
        // Confirming lets the very next frame show the hole at the 64-pixel target, which is 0.64
        // GL units.
        added.get(0).onDone();
        renderer.onDrawFrame(null);
        assertEquals(RenderUtil.toGL(TARGET_RADIUS), hole("uRadius")[0], 1e-4f);
    }

    @Test
    public void iconAnchorsTheNextHoleAndShowsWithIt() throws Exception {
        surfaceReady();
        touchWithIcon(200, 300);

        // The hole is placed at the icon's anchor (50, 60), which is (-110, 175) pixels from the
        // centre, not at the touch (200, 300).
        assertArrayEquals(new float[] {RenderUtil.toGL(50 - 160), RenderUtil.toGL(235 - 60)}, hole("uCenter"), 1e-4f);
        ImageSprite icon = field("iconLayer");
        OverlaySprite overlay = field("overlay");
        assertEquals(32, icon.getTexture().getWidth());
        // Both the icon's texture and the overlay's texture were bound for draws during the touch.
        assertTrue(RecordingGLES20.drawnTextures.contains(icon.getTexture().getId()));
        assertTrue(RecordingGLES20.drawnTextures.contains(overlay.getTexture().getId()));
    }

    @Test
    public void lockScreenImageIsTheHoleTextureFromTheNextFrame() throws Exception {
        surfaceReady();
        HoleSprite holeMesh = field("holeMesh");
        renderer.setLockScreenImage(RenderUtil.createBitmap(320, 470, Bitmap.Config.ARGB_8888, 0));
        // Setting the image does not upload it, so the texture is still the 16-pixel-wide one from
        // setup.
        assertEquals(16, holeMesh.getTexture().getWidth());

        // The upload happens on the next frame, which is the GL thread.
        renderer.onDrawFrame(null);
        assertEquals(320, holeMesh.getTexture().getWidth());
        assertEquals(470, holeMesh.getTexture().getHeight());
    }

    @Test
    public void nullBitmapsAreIgnored() throws Exception {
        surfaceReady();
        HoleSprite holeMesh = field("holeMesh");
        renderer.setLockScreenImage(null);
        view.setIcon(null, 50, 60);
        view.touchDown(200, 300, 0);
        play(50);

        // A null image keeps the old texture, and a null icon leaves the hole at the touch (200,
        // 300), which is (40, -65) pixels from the centre.
        assertEquals(16, holeMesh.getTexture().getWidth());
        assertArrayEquals(new float[] {RenderUtil.toGL(200 - 160), RenderUtil.toGL(235 - 300)}, hole("uCenter"), 1e-4f);
    }

    @Test
    public void hoverEventsGoToTheHost() {
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 20, 0);
        // The hover event reaches the listener's dispatchTouchEvent, and the view returns that
        // method's result, which is true here.
        assertTrue(view.dispatchGenericMotionEvent(hover));
        assertEquals(List.of(hover), hovered);
    }

    @Test
    public void resetDropsTheIconAndFinishCallbacksAndReleaseFreesTheSoundPool() throws Exception {
        surfaceReady();
        touchWithIcon(160, 200);
        // reset() calls removeFinishCallback once, with null as its argument.
        renderer.reset();
        assertEquals(1, removed.size());
        assertNull(removed.get(0));

        // After the reset the icon's anchor no longer applies, so the hole follows the touch
        // again.
        view.touchDown(200, 300, 0);
        play(50);
        assertArrayEquals(new float[] {RenderUtil.toGL(200 - 160), RenderUtil.toGL(235 - 300)}, hole("uCenter"), 1e-4f);
        renderer.release();
        SoundPool pool = ReflectionHelpers.getField(field("soundPlayer"), "soundPool");
        // PlayerBase's state after release(): AudioPlaybackConfiguration.PLAYER_STATE_RELEASED
        assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState"));
    }

    @Test
    public void shadersDeclareExactlyTheNamesTheCodeLooksUp() throws Exception {
        surfaceReady();
        touchWithIcon(160, 200);

        // A touch with an icon uses all three programs.
        assertEquals(3, RecordingGLES20.programSources.size());
        // The pattern captures the name after the type in each uniform or attribute declaration.
        Pattern declaration = Pattern.compile("(?:uniform|attribute)\\s+\\w+\\s+(\\w+)");
        for (Map.Entry<Integer, String> program : RecordingGLES20.programSources.entrySet()) {
            Set<String> declared = new TreeSet<>();
            Matcher matcher = declaration.matcher(program.getValue());
            while (matcher.find()) {
                declared.add(matcher.group(1));
            }
            // The sets must be equal both ways: every declared name is looked up, and no lookup
            // asks for an undeclared name.
            assertEquals(declared, RecordingGLES20.lookedUp.get(program.getKey()));
        }
    }
}
