/*
 * Turns touch input into a timed hole animation drawn by six sprites: the deformed hole mesh that
 * shows the lock screen image, two counter-rotating rings, a coloured overlay, the icon and a glow
 * layer. The touch methods only record the centre, the drag distance and the state. onDrawFrame
 * uploads queued textures, then updateFrame advances the state from wall-clock time and requests
 * another render while the hole is held or animating, and then the sprites draw in a fixed order.
 * onSurfaceCreated must run before onSurfaceChanged, which reads the ring texture size and sets
 * surfaceReady. The Listener and the surface view must be set before touches and frames arrive, as
 * they are used without null checks.
 */
package com.obvalix.whitehole.effect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.device.info.DeviceInfo;
import com.obvalix.common.gl.EffectRenderer;
import com.obvalix.common.gl.EffectSurfaceView;
import com.obvalix.common.gl.ImageSprite;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.RenderUtil;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.Texture;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.whitehole.R;
import com.xlocker.core.sdk.LogUtil;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drag effect: a touch opens a hole at the finger (or on the icon set with setIcon) and the drag
 * widens it. On release the hole either expands past the screen edge or shrinks back. Setters only
 * store bitmaps and raise flags. Textures are uploaded in onDrawFrame, where the GL context is
 * current.
 */
public class WhiteHoleRenderer implements EffectRenderer {
    private Context context;
    /**
     * Finger distance from the centre, set on each move and passed to setDistortRadius.
     * updateFrame lets it follow currentRadius only while it is below baseRadius.
     */
    private float dragRadius = 0.0f;
    private float easedProgress = 0.0f;
    private HoleSprite holeMesh;
    private AlphaSprite ringA;
    private AlphaSprite ringB;
    /**
     * Millisecond time of the last touchDown; the grow ramp, the glow fade and the hole alpha fade
     * are all timed from it.
     */
    private long holdTime;
    // 0: idle, 1: touched, 2: dragging, 3: released, 4: finished
    private int state;
    // while released: 2 shrinking back, 3 expanding, 4 fading the lock screen image
    private int subState;
    /**
     * Start time and radius of the current release animation. startRadius is also overwritten with
     * dragRadius on every held frame, then replaced by currentRadius when touchUp picks a branch.
     */
    private long startTime;
    private float startRadius;
    private Bitmap iconBitmap = null;
    private Bitmap lockScreenBitmap = null;
    private Bitmap glowBitmap = null;
    private float baseRadius = 0.0f;
    /**
     * True from a touch until tickFinishDelay clears it two frames later.
     */
    private boolean animating = false;
    private boolean lockScreenShown = false;
    private float centerX = 0.0f;
    private float centerY = 0.0f;
    private float currentRadius = 0.0f;
    private int frameCounter = 0;
    /**
     * 320 divided by densityDpi, set in onSurfaceChanged; for example 0.667 at 480 dpi, so the
     * ring scale is smaller on denser screens.
     */
    private float pixelScale = 1.0f;
    private ImageSprite iconLayer = null;
    private float iconScale = 0.0f;
    private float iconX = 0.0f;
    private float iconY = 0.0f;
    private boolean dragging = false;
    private AccelerateInterpolator interpolator = new AccelerateInterpolator();
    private boolean redrawPending = false;
    private boolean iconPending = false;
    private boolean iconCentered = false;
    private boolean lockScreenPending = false;
    private boolean surfaceReady = false;
    /**
     * Screen diagonal from onSurfaceCreated, the radius the expansion grows to; a 1080×1920 screen
     * gives about 2203.
     */
    private float maxRadius = 0.0f;
    private ShaderProgram transparentProgram;
    private float targetRadius = 0.0f;
    private float screenDensity = 0.0f;
    private ShaderProgram solidProgram;
    private OverlaySprite overlay = null;
    private float spinAngle = 0.0f;
    private float dragDistance = 0.0f;
    private ShaderProgram holeProgram;
    private boolean autoGlow = true;
    private float holeAlpha = 1.0f;
    private SoundPlayer soundPlayer = null;
    private float glowAlpha = 1.0f;
    /**
     * Defaults are 0.2 per step after 300 ms. setIcon switches them to 0.5 and 0 ms so the glow
     * goes out within two steps right away, and touchUp restores both.
     */
    private float glowFadeStep = 0.2f;
    private boolean glowPending = false;
    private ImageSprite glowLayer = null;
    private long fadeInterval = 300;
    private float glowOffsetX = 0f;
    private float glowOffsetY = 0f;
    private EffectSurfaceView surfaceView;
    private boolean animationFinished = false;
    /**
     * Hold the real hole radius and ring scales while onDrawFrame draws those sprites at zero
     * size, so they can be put back once.
     */
    private float savedHoleRadius;
    private float savedRingScaleA;
    private float savedRingScaleB;
    private boolean scaleSaved;
    private int viewWidth;
    private int viewHeight;
    private Listener listener;
    private String whitePath;
    private String transparentPath;
    private String alphaTestedPath;
    private String solidPath;
    private int deviceFormat;

    /**
     * Sprites are built here, but their programs and bitmaps are set in onSurfaceCreated. Device
     * type OTHER leaves deviceFormat at 0.
     */
    public WhiteHoleRenderer(Context context, float targetRadius, float baseRadius) {
        this.context = context;

        holeMesh = new HoleSprite(context, true, false, RenderTypes.BlendMode.TRANPARENT);
        ringA = new AlphaSprite(context, true, false, RenderTypes.BlendMode.TRANPARENT);
        ringB = new AlphaSprite(context, true, false, RenderTypes.BlendMode.TRANPARENT);

        overlay = new OverlaySprite(context, true, false, RenderTypes.BlendMode.TRANPARENT);
        iconLayer = new ImageSprite(context, true, false, RenderTypes.BlendMode.TRANPARENT);
        glowLayer = new ImageSprite(context, true, false, RenderTypes.BlendMode.TRANPARENT);
        soundPlayer = new SoundPlayer(context);

        switch (DeviceInfo.getType(context)) {
            case MEDIATEK:
                this.deviceFormat = 37168;
                break;
            case SPREADTRUM:
                this.deviceFormat = 35633;
                break;
            case QUALCOMM:
                this.deviceFormat = 34624;
                break;
            default:
                break;
        }
        this.targetRadius = targetRadius;

        this.baseRadius = baseRadius;
        initFileNames();
    }

    /**
     * Rings stay at scale 0 until the radius passes half of targetRadius; after that the scale
     * grows linearly with radius and pixelScale. Example: with targetRadius 100 and pixelScale 1,
     * radius 50 gives 0 and radius 200 gives about 0.475.
     */
    private float computeHoleScale(float radius) {
        if (radius > 0.5f * this.targetRadius) {
            return 0.002374056f * radius * this.pixelScale;
        }
        return 0.0f;
    }

    /**
     * Starts a hold. The centre is the touch point, unless setIcon marked the icon as the centre;
     * in that case overlay and icon are shown at full icon scale. currentRadius restarts at 0 so
     * the next frame's ramp grows from nothing, and the targetRadius given to the mesh here is
     * replaced on that frame.
     */
    private void startHoldAt(float x, float y) {
        overlay.hide();
        iconLayer.hide();
        if (this.autoGlow) {
            glowLayer.show();
        }
        overlay.setScale(1.0f, 1.0f, 1.0f);

        dragging = true;
        this.animating = true;
        holeMesh.show();
        holeMesh.setImageAlpha(1.0f);
        redrawPending = false;
        if (!iconCentered) {
            this.centerX = x;
            this.centerY = y;
        } else {
            this.centerX = iconX;
            this.centerY = iconY;
            overlay.show();
            iconLayer.show();
            iconScale = 1.0f;
        }

        ringA.setPosition(this.centerX, this.centerY);
        ringB.setPosition(this.centerX, this.centerY);
        holeMesh.setPosition(this.centerX, this.centerY);
        holeMesh.setRadius(targetRadius);
        currentRadius = 0.0f;
        ringA.show();
        ringB.show();
    }

    private void setSubState(int subState) {
        this.subState = subState;
    }

    /**
     * Lowers glow alpha by glowFadeStep per call once fadeInterval ms have passed since the touch;
     * now == 0 skips the wait, which the expansion uses. Alpha is clamped at 0; with step 0.5 it
     * goes 1.0, 0.5, then 0.
     */
    private void fadeGlow(long now) {
        if (now - holdTime > fadeInterval || now == 0) {
            if (glowAlpha > glowFadeStep) {
                glowAlpha = glowAlpha - glowFadeStep;
                glowLayer.setAlpha(glowAlpha);
            } else {
                glowAlpha = 0.0f;
                glowLayer.setAlpha(glowAlpha);
            }
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Shrink-back branch: state 3 and sub-state 2, timed from now and starting at the current
     * radius so the hole does not jump.
     */
    private void beginSuckIn() {
        setState(3);
        setSubState(2);
        startTime = System.currentTimeMillis();
        startRadius = currentRadius;
    }

    /**
     * Runs at the start of each frame with the GL context current. Each flag is cleared before its
     * upload, so one set call uploads only once. The lock screen texture clamps to edge so the
     * mesh does not wrap at its borders.
     */
    private void applyPendingTextures() {
        if (lockScreenPending) {
            lockScreenPending = false;
            Texture texture = new Texture(lockScreenBitmap, GLES20.GL_CLAMP_TO_EDGE, false);
            holeMesh.setTexture(texture);
        }

        if (iconPending) {
            iconPending = false;
            iconLayer.updateBitmap(iconBitmap);
        }

        if (glowPending) {
            glowPending = false;
            glowLayer.updateBitmap(glowBitmap);
        }
    }

    /**
     * On the second frame after a touch, registers a host callback and clears animationFinished
     * until the host calls onDone; until then onDrawFrame keeps the hole and rings at zero size.
     * It also clears lockScreenShown so the image-fade branch can register its own callback again.
     */
    private void tickFinishDelay() {
        if (animating) {
            frameCounter = frameCounter + 1;
            if (frameCounter >= 2) {
                animationFinished = false;
                listener.addFinishCallback(new LockDragLayerEffect.Callback() {
                    @Override
                    public void onDone() {
                        WhiteHoleRenderer.this.animationFinished = true;
                    }
                });
                frameCounter = 0;
                this.animating = false;
                lockScreenShown = false;
            }
        }
    }

    /**
     * Builds the app's /data/data/<package>/ path and gives the four path fields that prefix plus
     * a version suffix. It then deletes ripple*.dat files there and compiles the three shader
     * programs from raw resources. initFileNames at the end sets the path fields back to their
     * base names.
     */
    private void loadShaders() {
        StringBuilder sBuilder = new StringBuilder(Environment.getDataDirectory().getAbsolutePath());
        sBuilder.append(File.separatorChar);
        sBuilder.append("data");
        sBuilder.append(File.separatorChar);
        sBuilder.append(context.getPackageName());
        sBuilder.append(File.separatorChar);

        try {
            // If the package info lookup throws, the exception is swallowed and the paths keep
            // their base names.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String extension = "_" + pInfo.versionName + ".dat";
            whitePath = sBuilder + whitePath + extension;
            transparentPath = sBuilder + transparentPath + extension;
            alphaTestedPath = sBuilder + alphaTestedPath + extension;
            solidPath = sBuilder + solidPath + extension;
        } catch (Exception exception) {
        }

        // remove leftover "ripple*.dat" files from the app's data directory
        File f = new File(new String(sBuilder));
        if (f.exists() && f.listFiles() != null && f.listFiles().length > 0) {
            for (File file : f.listFiles()) {
                String name = file.getName();
                String postfix = name.substring(name.length() - 3);
                if (name.startsWith("ripple") && postfix.matches("dat")) {
                    file.delete();
                }
            }
        }

        // Compiled here because loadShaders runs from onSurfaceCreated with the GL context
        // current. transparentProgram is shared by both rings, the icon and the glow layer.
        holeProgram = new ShaderProgram(context, false);
        holeProgram.load(R.raw.whitehole_vs, R.raw.whitehole_fs);
        transparentProgram = new ShaderProgram(context, false);
        transparentProgram.load(R.raw.overlay_vs, R.raw.transparent_fs);
        solidProgram = new ShaderProgram(context, false);
        solidProgram.load(R.raw.overlay_vs, R.raw.solid_fs);
        initFileNames();
    }

    /**
     * Expansion step: the icon shrinks and the overlay grows with the radius. For example, radius
     * 400 gives icon scale 0.7 and overlay scale 101.
     */
    private void updateIconShrink() {
        iconScale = 0.8f - 0.00025f * currentRadius;
        iconLayer.setScale(iconScale, iconScale, 1.0f);
        float overlayScale = 0.25f * currentRadius + 1.0f;
        overlay.setScale(overlayScale, overlayScale, 1.0f);
    }

    /**
     * Shrink-back step: grows the icon toward 1 by 0.00035 × currentRadius per frame, so growth
     * slows as the hole closes. Past 1 the scale is clamped and the icon hidden.
     */
    private void updateIconScale() {
        if (iconScale < 1.0f) {
            iconScale = iconScale + 0.00035f * currentRadius;
            if (iconScale > 1.0f) {
                iconLayer.hide();
                iconScale = 1.0f;
                iconLayer.setScale(iconScale, iconScale, 1.0f);
            } else {
                iconLayer.setScale(iconScale, iconScale, 1.0f);
            }
        }
    }

    /**
     * Raises glow alpha by 0.1 per frame during shrink-back and snaps it to 1 once it reaches 0.9;
     * from 0 this takes about ten frames.
     */
    private void updateGlowFade() {
        iconLayer.hide();
        if (glowAlpha < 0.9f) {
            glowAlpha = glowAlpha + 0.1f;
            glowLayer.setAlpha(glowAlpha);
        } else {
            glowAlpha = 1.0f;
            glowLayer.setAlpha(glowAlpha);
        }
    }

    /**
     * Base names only; loadShaders prepends the data directory and appends the version suffix.
     */
    private void initFileNames() {
        whitePath = "whitehole";
        solidPath = "whitehole_solid";
        transparentPath = "whitehole_transparent";
        alphaTestedPath = "whitehole_alpha_tested";
    }

    /**
     * Unlock branch: the same bookkeeping as beginSuckIn with sub-state 3, plus the unlock sound,
     * which plays only if refreshSoundSetting found sound enabled.
     */
    private void beginExplosion() {
        setState(3);
        setSubState(3);
        startTime = System.currentTimeMillis();
        startRadius = currentRadius;
        soundPlayer.playSound(SoundPlayer.SOUND_UNLOCK);
    }

    /**
     * Durations are measured in wall-clock milliseconds against holdTime or startTime, so they do
     * not depend on frame rate. Only the spin, the hole alpha recovery and the icon and glow steps
     * advance per frame.
     */
    private void updateFrame() {
        long time = System.currentTimeMillis();
        switch (state) {
            case 1:
            case 2: {
                // Grow ramp: 150 ms, clamped to 1 and eased by AccelerateInterpolator, which is t²
                // at its default factor.
                float progress = (time - holdTime) / 150.0f;
                float clamped = progress > 1.0f ? 1.0f : progress;
                easedProgress = interpolator.getInterpolation(clamped);

                // Below baseRadius the radius mixes the eased target with the drag; past it, the
                // radius follows the finger. Example: with baseRadius 200, targetRadius 100 and
                // the ramp done, drag 50 gives 100 + 0.5 × 50 = 125 and drag 200 gives 200, so
                // both branches meet at the boundary.
                currentRadius = dragDistance > baseRadius ? dragDistance : easedProgress *
                        targetRadius + (baseRadius - targetRadius) / baseRadius * dragDistance;

                if (dragRadius < baseRadius) {
                    dragRadius = currentRadius;
                }

                holeMesh.setRadius(currentRadius);
                holeMesh.setDistortRadius(dragRadius);

                startRadius = dragRadius;
                // Turns 0.12 degrees per frame and wraps to 0 after passing 360; ringB turns the
                // opposite way.
                if (spinAngle > 360.0F) {
                    spinAngle = 0.0F;
                } else {
                    spinAngle = 0.12F + spinAngle;
                }

                ringA.setRotation(0.0F, 0.0F, spinAngle);
                ringB.setRotation(0.0F, 0.0F, -spinAngle);

                float holeScale = computeHoleScale(currentRadius);

                ringA.setScale(holeScale, holeScale, 1.0F);
                ringB.setScale(holeScale, holeScale, 1.0F);

                fadeGlow(time);

                // From 200 ms to 400 ms after the touch, hole alpha eases from 1 down to 0.8.
                long endTime = 200L + holdTime;
                if (time > endTime) {
                    float fadeProgress = (time - endTime) / 200.0f;
                    if (fadeProgress <= 1.0f) {
                        easedProgress = interpolator.getInterpolation(fadeProgress) * 0.2f;
                        holeAlpha = 1.0f - easedProgress;
                        holeMesh.setAlpha(holeAlpha);
                    }
                }
                // Schedules the next frame so the timed animation keeps advancing without new
                // touches.
                surfaceView.requestRender();
                break;
            }
            case 3:
                switch (subState) {
                    case 2: {
                        // Shrinks from startRadius to 0 over 300 ms with an accelerating ease, so
                        // the hole closes fastest at the end.
                        float progress = (time - startTime) / 300.0f;
                        if (progress <= 1.0f) {

                            easedProgress = interpolator.getInterpolation(progress);

                            currentRadius = startRadius * (1.0f - easedProgress);
                            float holeScale = computeHoleScale(currentRadius);

                            ringA.setScale(holeScale, holeScale, 1.0F);
                            ringB.setScale(holeScale, holeScale, 1.0F);

                            holeMesh.setRadius(currentRadius);//用圆的半径重绘圆的范围
                            holeMesh.setDistortRadius(currentRadius);

                            updateIconScale();
                            updateGlowFade();

                            // Undoes the hold fade in steps of 0.01 per frame, about 20 frames
                            // from 0.8.
                            if (holeAlpha < 1.0f) {
                                holeAlpha = holeAlpha + 0.01f;
                                holeMesh.setAlpha(holeAlpha);
                            }
                            break;
                        }
                        // After 300 ms the hole closes fully, the overlay, icon and rings hide,
                        // and the image fade of sub-state 4 starts its own clock.
                        currentRadius = 0.0f;

                        holeMesh.setRadius(currentRadius);
                        holeMesh.setDistortRadius(currentRadius);
                        iconLayer.hide();
                        overlay.hide();
                        ringA.hide();
                        ringB.hide();
                        setSubState(4);
                        startTime = System.currentTimeMillis();
                        break;
                    }
                    case 3: {
                        // Expands from startRadius to maxRadius over 400 ms. At progress 0.5 the
                        // ease gives 0.25, so with 300 and 2200 the radius is 300 + 1900 × 0.25 =
                        // 775.
                        float progress = (time - startTime) / 400.0f;
                        if (progress <= 1.0f) {

                            easedProgress = interpolator.getInterpolation(progress);
                            currentRadius = startRadius + (maxRadius - startRadius) * easedProgress;

                            holeMesh.setRadius(currentRadius);//用圆的半径重绘圆的范围

                            float holeScale = computeHoleScale(currentRadius);

                            ringA.setScale(holeScale, holeScale, 1.0F);
                            ringB.setScale(holeScale, holeScale, 1.0F);

                            updateIconShrink();//激活状态小圈变小
                            fadeGlow(0);
                        } else {
                            // After 400 ms the effect ends in state 4 with every sprite hidden.
                            setSubState(0);
                            setState(4);
                            hideAll();
                        }

                        // Icon and overlay disappear once the hole is eight times baseRadius.
                        if (currentRadius > 8.0f * baseRadius) {
                            iconLayer.hide();
                            overlay.hide();
                        }
                        break;
                    }
                    case 4:
                        // Fade the image inside the hole over 800 ms. While lockScreenShown is
                        // false, the alpha is forced back to 1 after the fade value is set, and a
                        // finish callback sets lockScreenShown once the host is done.
                        if ((time - startTime) / 800.0f <= 1.0f) {
                            float progress = (time - startTime) / 800.0f;
                            if (progress <= 1.0f) {
                                float imageAlpha = 1.0f - interpolator.getInterpolation(progress);
                                holeMesh.setImageAlpha(imageAlpha);
                            }
                            if (!lockScreenShown) {
                                holeMesh.setImageAlpha(1.0f);
                                listener.addFinishCallback(new LockDragLayerEffect.Callback() {
                                    @Override
                                    public void onDone() {
                                        WhiteHoleRenderer.this.lockScreenShown = true;
                                    }
                                });
                            }
                            break;
                        }
                        // After 800 ms the image fade ends and the effect is finished.
                        setState(4);
                        break;
                    default:
                        break;
                }
                surfaceView.requestRender();
                break;
            // Finished state: re-hides everything and restores hole alpha on each frame, but
            // requests no render, so frames stop until the next touch or an outside request.
            case 4:
                setState(4);
                holeMesh.setAlpha(1.0f);
                hideAll();
                break;
            default:
                break;
        }
    }

    @Override
    public void hideAll() {
        if (holeMesh != null) {
            holeMesh.hide();
        }
        if (ringA != null) {
            ringA.hide();
        }
        if (ringB != null) {
            ringB.hide();
        }
        if (glowLayer != null) {
            glowLayer.hide();
        }
        if (iconLayer != null) {
            iconLayer.hide();
        }
        if (overlay != null) {
            overlay.hide();
        }
    }

    /**
     * Unlike setIcon, this works before the surface is ready; the upload waits for the next
     * frame. A null bitmap is logged and ignored.
     */
    public void setLockScreenImage(Bitmap bitmap) {
        if (bitmap == null) {
            LogUtil.e("WhiteHole", "setLockScreenImage() Bitmap is null");
            return;
        }

        this.lockScreenBitmap = bitmap;
        lockScreenPending = true;
    }

    public void setIcon(Bitmap bitmap, float x, float y) {
        // The whole call, including the null check, is ignored before onSurfaceChanged has set
        // surfaceReady. After it, the next touchDown centres on (x, y) and the glow fades faster.
        if (surfaceReady) {
            if (bitmap == null) {
                LogUtil.e("WhiteHole", "setIcon() Bitmap is null");
                return;
            }

            iconX = x;
            iconY = y;
            iconLayer.setPosition(iconX, iconY);
            overlay.setPosition(iconX, iconY);
            iconBitmap = bitmap;
            iconPending = true;
            iconCentered = true;
            fadeInterval = 0;
            glowFadeStep = 0.5f;
        }
    }

    @Override
    public void setSurfaceView(EffectSurfaceView surfaceView) {
        if (surfaceView == null) {
            LogUtil.e("WhiteHole", "setSurfaceView() surfaceView is null");
            return;
        }
        this.surfaceView = surfaceView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean touchDown(float rawX, float rawY, float timestamp) {
        LogUtil.i("WhiteHole", "touchDown().");
        // Touches before surfaceReady are dropped but still reported as handled; a later touchMove
        // can then start the hold.
        if (surfaceReady) {
            setState(1);
            holdTime = System.currentTimeMillis();//最开始按下的时间
            startHoldAt(rawX, rawY);
        }
        return true;
    }

    @Override
    public boolean handleHoverEvent(MotionEvent event) {
        return listener.dispatchTouchEvent(event);
    }

    @Override
    public void reset() {
        listener.removeFinishCallback(null);
        setState(0);
        setSubState(0);
        currentRadius = 0.0f;
        centerX = 0.0f;
        centerY = 0.0f;
        iconX = 0.0f;
        iconY = 0.0f;
        iconCentered = false;
        dragging = false;
        overlay.setPosition(iconX, iconY);
        iconLayer.setPosition(iconX, iconY);
        holeMesh.setRadius(currentRadius);
    }

    @Override
    public boolean touchMove(float rawX, float rawY, float timestamp) {
        LogUtil.i("WhiteHole", "touchMove().");
        // A move while not dragging starts a hold at the move point, which covers a touchDown
        // dropped before the surface was ready.
        if (surfaceReady && !dragging) {
            touchDown(rawX, rawY, timestamp);
        } else if (dragging) {
            setState(2);
            // Distance from the hold centre; updateFrame turns it into the radius on the next
            // frame.
            dragDistance = (float) Math.hypot(rawX - centerX, rawY - centerY);
            dragRadius = dragDistance;
            // Uses the previous frame's radius. Icon and overlay scale only between targetRadius
            // and 256; for example, radius 150 gives icon 0.85 and overlay 16.
            if (currentRadius < 256.0f && currentRadius > targetRadius) {
                iconScale = 1.0f - 0.001f * currentRadius;
                float overlayScale = 0.1f * currentRadius + 1.0f;
                iconLayer.setScale(iconScale, iconScale, 1.0f);
                overlay.setScale(overlayScale, overlayScale, 1.0f);
            }
        }
        return true;
    }

    public void release() {
        soundPlayer.release();
    }

    /**
     * Releasing beyond baseRadius unlocks (expand); otherwise the hole shrinks back. The glow
     * settings from setIcon are restored afterwards.
     */
    @Override
    public void touchUp(float rawX, float rawY, float timestamp) {
        LogUtil.i("WhiteHole", "touchUp().");
        if (dragging) {
            iconCentered = false;
            dragDistance = (float) Math.sqrt((rawX - centerX) * (rawX - centerX) + (rawY - centerY) *
                    (rawY - centerY));

            // Past baseRadius the radius jumps to the finger distance, so the unlock decision
            // below matches where the finger let go, even if no frame ran since the last move.
            if (dragDistance > baseRadius) {
                currentRadius = dragDistance;
            }

            if (currentRadius > baseRadius) {
                beginExplosion();
            } else {
                beginSuckIn();
            }

            // Cleared so the next hold's radius formula starts without a stale drag term.
            dragDistance = 0.0f;
            fadeInterval = 300;
            glowFadeStep = 0.2f;
        }
    }

    public boolean isReady() {
        return surfaceReady;
    }

    public void refresh() {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Order matters: queued bitmaps upload before drawing, and the state advances before the
        // sprites draw. The overlay draws first and the icon and glow last.
        applyPendingTextures();
        tickFinishDelay();
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

        updateFrame();

        overlay.draw();
        // While a touch is starting, or the host has not called onDone, the hole and rings keep
        // being updated but are drawn at zero size. Their values are saved on each such frame and
        // put back on the first frame after both conditions clear.
        if (animating || !animationFinished) {
            LogUtil.i("scale", "set scale to 0");
            savedHoleRadius = holeMesh.getRadius();
            savedRingScaleA = ringA.getScaleX();
            savedRingScaleB = ringB.getScaleX();
            holeMesh.setRadius(0.0f);
            ringA.setScale(0.0f, 0.0f, 1.0F);
            ringB.setScale(0.0f, 0.0f, 1.0F);
            scaleSaved = true;
        } else {
            if (scaleSaved) {
                LogUtil.i("scale", "restore scale, " + savedHoleRadius + ", " + savedRingScaleA +
                        ", " + savedRingScaleB);
                holeMesh.setRadius(savedHoleRadius);
                ringA.setScale(savedRingScaleA, savedRingScaleA, 1.0F);
                ringB.setScale(savedRingScaleB, savedRingScaleB, 1.0F);
                scaleSaved = false;
            }
        }
        holeMesh.draw();
        ringA.draw();
        ringB.draw();
        iconLayer.draw();
        glowLayer.draw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        holeMesh.setProjection(RenderTypes.Projection.FRUSTUM, viewWidth, viewHeight);
        holeMesh.setShape(RenderTypes.Shape.PLANE_MESH, 0.0f, 0.0f, viewWidth, viewHeight, 100);
        holeMesh.show();
        ringA.setProjection(RenderTypes.Projection.ORTHO, viewWidth, viewHeight);
        Texture ringTexture = ringA.getTexture();
        // Both rings are sized from ringA's texture, so onSurfaceCreated must already have set it.
        ringA.setShape(RenderTypes.Shape.PLANE, 0.0f, 0.0f, ringTexture.getWidth(), ringTexture.getHeight(), 100);
        ringA.show();
        ringB.setProjection(RenderTypes.Projection.ORTHO, viewWidth, viewHeight);
        ringB.setShape(RenderTypes.Shape.PLANE, 0.0f, 0.0f, ringTexture.getWidth(), ringTexture.getHeight(), 100);
        ringB.show();
        overlay.setProjection(RenderTypes.Projection.ORTHO, viewWidth, viewHeight);
        overlay.setShape(RenderTypes.Shape.PLANE, 0.0f, 0.0f, 64.0f, 64.0f, -1);
        overlay.setDepth(RenderTypes.Depth.LOW_LEVEL_DEPTH);
        iconLayer.setProjection(RenderTypes.Projection.ORTHO, viewWidth, viewHeight);
        iconLayer.setShape(RenderTypes.Shape.PLANE, 0.0f, 0.0f, 64.0f, 64.0f, -1);
        glowLayer.setProjection(RenderTypes.Projection.ORTHO, viewWidth, viewHeight);
        glowLayer.setShape(RenderTypes.Shape.PLANE, 0.0f, 0.0f, 64.0f, 64.0f, -1);
        glowLayer.setPosition(glowOffsetX, glowOffsetY);
        screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        pixelScale = 320.0f / screenDensity;
        soundPlayer.refreshSoundSetting();
        // Touches and setIcon are accepted from here on; hideAll below keeps everything invisible
        // until the first touch.
        surfaceReady = true;
        redrawPending = true;

        hideAll();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Blocks touches until onSurfaceChanged has the new size.
        surfaceReady = false;
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        loadShaders();

        holeMesh.setProgram(holeProgram);
        // Each sprite first gets a 16×16 placeholder bitmap so it has a texture; the lock screen
        // and icon images replace theirs later through applyPendingTextures.
        Bitmap textureBitmap = RenderUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
        holeMesh.setBitmap(textureBitmap, true);

        ringA.setProgram(transparentProgram);
        textureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sparkle);
        ringA.setBitmap(textureBitmap, true);

        ringB.setProgram(transparentProgram);
        textureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sparkle_01);
        ringB.setBitmap(textureBitmap, true);

        overlay.setProgram(solidProgram);
        // Color.argb takes alpha first, so RGBA index 3 is passed as the alpha.
        int overlayColor = Color.argb(OverlayColor.RGBA[3], OverlayColor.RGBA[0], OverlayColor.RGBA[1], OverlayColor.RGBA[2]);
        textureBitmap = RenderUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, overlayColor);
        overlay.setBitmap(textureBitmap, true);

        iconLayer.setProgram(transparentProgram);
        textureBitmap = RenderUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
        iconLayer.setBitmap(textureBitmap, true);

        glowLayer.setProgram(transparentProgram);
        textureBitmap = RenderUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
        glowLayer.setBitmap(textureBitmap, true);

        maxRadius = (float) Math.hypot(RenderUtil.getScreenWidth(context), RenderUtil.getScreenHeight(context));

        holeMesh.setBaseRadius(baseRadius);
    }

    /**
     * Host hooks: hover events are passed on through dispatchTouchEvent, and finish callbacks let
     * the host tell the renderer when its own work is done.
     */
    public interface Listener {
        boolean dispatchTouchEvent(MotionEvent event);

        void addFinishCallback(LockDragLayerEffect.Callback callback);

        void removeFinishCallback(LockDragLayerEffect.Callback callback);
    }
}
