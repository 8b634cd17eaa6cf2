/*
 * Stand-in for the lock-screen host app, which is not to be had here, and for the GL thread that
 * Robolectric lacks: it creates the effect, plays the gesture given on the command line, and
 * prints what the host sees. Not a test: `mvn test` leaves it out; the README shows how to run it.
 */
package com.obvalix.whitehole.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.obvalix.common.gl.RenderUtil;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.whitehole.R;
import com.obvalix.whitehole.effect.WhiteHoleRenderer;
import com.obvalix.whitehole.effect.WhiteHoleView;
import com.xlocker.core.sdk.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteHoleHostExample implements WhiteHoleRenderer.Listener {
    /**
     * Every callback passed to addFinishCallback is kept here, but removeFinishCallback empties
     * the whole list rather than removing only the callback it is given.
     */
    private final List<LockDragLayerEffect.Callback> finishCallbacks = new ArrayList<>();
    /**
     * Taken when the instance is built, so now() and every printed time count from that moment.
     */
    private final long start = System.currentTimeMillis();
    private WhiteHoleRenderer renderer;
    /**
     * Set by the view's overridden requestRender and cleared by display() when it draws, so
     * several requests between two polls give only one frame.
     */
    private boolean renderRequested = false;
    private int frames = 0;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sound must be switched on here, because GlobalSettings.isSoundEnabled defaults to false
        // when the key is absent.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(GlobalSettings.KEY_SOUND_ENABLED, true).commit();
        // The radii come from system properties, defaulting to 80 and 200, and a value that is not
        // a number makes parseFloat throw.
        renderer = new WhiteHoleRenderer(activity, Float.parseFloat(System.getProperty("targetRadius", "80")),
                Float.parseFloat(System.getProperty("baseRadius", "200")));
        WhiteHoleView view = new WhiteHoleView(activity, renderer) {
            @Override
            public void requestRender() {
                renderRequested = true;
            }
        };
        activity.setContentView(view);
        renderer.setListener(this);
        say("ready: " + renderer.isReady());

        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Null is passed for the GL objects because no GL context exists here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, screen.widthPixels, screen.heightPixels);
        say("surface " + screen.widthPixels + "x" + screen.heightPixels + ", ready: " + renderer.isReady());
        renderer.setLockScreenImage(RenderUtil.createBitmap(screen.widthPixels, screen.heightPixels,
                Bitmap.Config.ARGB_8888, Color.DKGRAY));
        if (System.getProperty("icon") != null) {
            float[] icon = point(System.getProperty("icon"));
            view.setIcon(RenderUtil.createBitmap(64, 64, Bitmap.Config.ARGB_8888, Color.YELLOW), icon[0], icon[1]);
            say("icon at " + icon[0] + "," + icon[1]);
        }

        // The first point is the touch down and the last is the touch up, with every point between
        // them a move; with a single point, down and up both use it and no move is sent.
        String[] gesture = System.getProperty("gesture", "160,120 160,200 160,400").trim().split("\\s+");
        float[] down = point(gesture[0]);
        say("touchDown " + gesture[0]);
        view.touchDown(down[0], down[1], now());
        display(150);
        for (int i = 1; i < gesture.length - 1; i++) {
            float[] move = point(gesture[i]);
            say("touchMove " + gesture[i]);
            view.touchMove(move[0], move[1], now());
            display(150);
        }
        float[] up = point(gesture[gesture.length - 1]);
        say("touchUp " + gesture[gesture.length - 1]);
        view.touchUp(up[0], up[1], now());
        // Frames are polled in 100 ms slices until one slice ends with no frame requested, or
        // until 10 s have passed since start.
        while (display(100) && now() < 10000) {
            // frames go on until the effect comes to rest
        }
        say("frames no longer requested, " + frames + " drawn");
        // Private fields are read by name, so renaming soundPlayer or soundPool in the renderer
        // breaks this line.
        SoundPool soundPool = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "soundPlayer"), "soundPool");
        // Robolectric's shadow records which resources were played, so this works without real
        // audio.
        say("unlock sound played: " + shadowOf(soundPool).wasResourcePlayed(R.raw.whitehole_unlock));

        view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, up[0], up[1], 0));
        say("reset and release");
        renderer.reset();
        renderer.release();
    }

    /**
     * The GL thread's part for ms: a frame every 16 ms while one is requested. Returns whether one
     * still is.
     */
    private boolean display(long ms) throws InterruptedException {
        // For 150 ms this gives about nine polls 16 ms apart, and at most one frame is drawn per
        // poll.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (renderRequested) {
                renderRequested = false;
                renderer.onDrawFrame(null);
                frames++;
            }
            Thread.sleep(16);
        }
        // This is true only if requestRender was called during the last sleep, after the final
        // draw.
        return renderRequested;
    }

    private static float[] point(String xy) {
        String[] parts = xy.split(",");
        // For example, "160,120" gives {160, 120}; text with no comma throws
        // ArrayIndexOutOfBoundsException, and text that is not a number throws
        // NumberFormatException.
        return new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};
    }

    private long now() {
        return System.currentTimeMillis() - start;
    }

    private void say(String line) {
        // The time is padded to five columns, so 42 prints as "   42 ms  " followed by the line.
        System.out.println(String.format("%5d ms  %s", now(), line));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        say("host: hover event at " + event.getX() + "," + event.getY());
        return true;
    }

    /**
     * This host has no lock-screen views of its own to hide or show, so it answers at once.
     */
    @Override
    public void addFinishCallback(LockDragLayerEffect.Callback callback) {
        finishCallbacks.add(callback);
        say("host: addFinishCallback, answered at once: onDone()");
        // onDone runs before this method returns, while the caller is still inside its
        // addFinishCallback call.
        callback.onDone();
    }

    @Override
    public void removeFinishCallback(LockDragLayerEffect.Callback callback) {
        finishCallbacks.clear();
        say("host: removeFinishCallback, finish callbacks dropped");
    }
}
