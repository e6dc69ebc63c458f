/*
 * Plays a raw video resource in a loop on a TextureView that fills the card, with an Overlay view
 * on top that draws a gradient veil, a rounded frame, corner brackets and a badge with a pulsing
 * dot, redrawn on every animation frame. The paused flag gates playback: resume clears it and
 * opens a MediaPlayer once a Surface exists, and the surface-available callback opens one itself
 * if resume came first. Both pause and surface destruction release the player. Video size changes
 * and view size changes both call fit, which center-crops the picture. When built with supported
 * false there is no TextureView and only the overlay shows.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/** Trailer card: a looping raw video on a TextureView, center-cropped to
 *  fill the card, with a frame, corner brackets and a TRAILER badge drawn
 *  on top. */
public class TrailerView extends FrameLayout {

    public interface Listener {
        void onSound(boolean on);
    }

    private static final boolean SOUND_BUTTON = false;

    /**
     * Wraps the current SurfaceTexture; it is set in the available callback and cleared in the
     * destroyed one, and open renders into it.
     */
    private Surface surface;
    private final float density;
    private final int rawId;
    private final TextureView texture;
    private final Overlay overlay;
    /**
     * Set at the start of open and cleared only by release, so a non-null value means a player was
     * created and not yet released.
     */
    private MediaPlayer player;
    /**
     * Stays zero until the player reports a size; fit does nothing while either dimension is zero.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Starts true, so nothing plays until resume; it is read again when the surface arrives and
     * when preparation finishes.
     */
    private boolean paused = true;
    private boolean sound;
    private Listener listener;
    private SurfaceTexture surfaceTexture;

    public TrailerView(Context context, int rawId, boolean playSound,
                       boolean supported) {
        super(context);
        this.rawId = rawId;
        sound = false;
        density = context.getResources().getDisplayMetrics().density;
        // With supported false no TextureView exists; fit checks for null, and the constructor
        // returns before installing the surface listener.
        texture = supported ? new TextureView(context) : null;
        if (texture != null) {
            texture.setOpaque(false);
            addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        overlay = new Overlay(context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The outline clips the whole card, video included, to a 12 dp rounded rectangle, the same
        // radius the overlay frame uses.
        final float radius = 12f * density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        radius);
            }
        });
        setClipToOutline(true);
        if (texture == null) return;
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
                    SurfaceTexture amTexture, int width, int height) {
                surfaceTexture = amTexture;
                // Once the Surface exists, a player is opened here if resume already ran, because
                // resume could not open one without a Surface.
                surface = new Surface(amTexture);
                if (!paused) open();
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                    SurfaceTexture amTexture, int width, int height) {
                fit();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(
                    SurfaceTexture amTexture) {
                // The player is released before the Surface it renders into; returning true tells
                // the TextureView to release the SurfaceTexture itself.
                release();
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                surfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(
                    SurfaceTexture amTexture) {}
        });
    }

    public void setListener(Listener value) {
        listener = value;
    }

    /** Extra views draw above the video overlay. */
    public void addContent(View child, LayoutParams params) {
        addView(child, params);
    }

    /**
     * Without a player, one is opened only if a Surface exists, otherwise the surface callback
     * opens it later. An existing player is started, and the IllegalStateException thrown while it
     * is still preparing is ignored because the prepared listener starts it then.
     */
    public void resume() {
        paused = false;
        if (player == null && surface != null) open();
        else if (player != null) try { player.start(); } catch (IllegalStateException ignored) { }
    }

    /**
     * The player is released rather than paused, so the next resume creates and prepares a new one
     * from the start of the video.
     */
    public void pause() {
        paused = true;
        release();
    }

    private void open() {
        // Drops any previous player so that only one exists at a time.
        release();
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            // Assigned at once so the error listener, pause and a failed setup can release it.
            player = mediaPlayer;
            // The descriptor points into the packaged file, so the start offset and length bound
            // the resource; try-with-resources closes the descriptor once the data source is set.
            try (AssetFileDescriptor descriptor = getResources()
                    .openRawResourceFd(rawId)) {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            applyVolume(mediaPlayer);
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                videoWidth = width;
                videoHeight = height;
                fit();
            });
            // Preparation is asynchronous; playback starts only if resume is still in effect when
            // it completes.
            mediaPlayer.setOnPreparedListener(mp -> {
                if (!paused) mp.start();
            });
            // Returning true marks the error as handled; the player is dropped and a later resume
            // opens a fresh one.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.w("naruto", "trailer: error " + what + "/" + extra);
                release();
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("naruto", "trailer: " + e.getMessage());
            release();
        }
    }

    private void release() {
        if (player != null) {
            // stop throws IllegalStateException on a player that has not been prepared yet; it is
            // ignored so the release still happens.
            try { player.stop(); } catch (IllegalStateException ignored) { }
            player.release();
            player = null;
        }
    }

    private void applyVolume(MediaPlayer mediaPlayer) {
        // With sound false, as the constructor sets it, both channels get volume 0.
        float volume = sound ? 1f : 0f;
        mediaPlayer.setVolume(volume, volume);
    }

    /** Center-crop: scale the picture up until it covers the whole card. */
    private void fit() {
        if (texture == null) return;
        int viewWidth = texture.getWidth();
        int viewHeight = texture.getHeight();
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0)
            return;
        // The larger of the two ratios makes the video cover the view. Example: a 400x300 view and
        // 1280x720 video give scale max(0.3125, 0.4167) = 0.4167, so scaleX = 1.333 and scaleY =
        // 1.0. The TextureView already stretches the frame to the view, so this matrix widens it
        // by a third around the center and crops evenly on both sides.
        float scale = Math.max(viewWidth / (float) videoWidth,
                viewHeight / (float) videoHeight);
        float scaleX = videoWidth * scale / viewWidth;
        float scaleY = videoHeight * scale / viewHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        texture.setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A resized card needs a new crop matrix, since fit depends on the texture's size.
        fit();
    }

    /** All custom drawing: gradient veil, frame, corners and badge. */
    private final class Overlay extends View {
        private final Paint shade = new Paint();
        private final Paint vignette = new Paint();
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint badgeEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path corners = new Path();
        private final Path speaker = new Path();
        private final RectF rect = new RectF();
        private float badgeW;
        private float badgeH;
        private float buttonX;
        private float buttonY;
        private float buttonR;
        /**
         * Seconds accumulated across frames; it drives the pulse of the badge dot.
         */
        private float time;
        /**
         * Zero until the first draw, which makes that frame's step zero.
         */
        private long lastFrame;

        Overlay(Context context) {
            super(context);
            frame.setStyle(Paint.Style.STROKE);
            corner.setStyle(Paint.Style.STROKE);
            corner.setStrokeWidth(density * 2.4f);
            badge.setStyle(Paint.Style.FILL);
            badge.setColor(0xB8080610);
            badgeEdge.setStyle(Paint.Style.STROKE);
            badgeEdge.setStrokeWidth(Math.max(1f, density));
            dot.setStyle(Paint.Style.FILL);
            dot.setColor(0xFFFF3B3B);
            text.setTypeface(Typeface.create(
                    "sans-serif-condensed", Typeface.BOLD));
            text.setLetterSpacing(0.18f);
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeCap(Paint.Cap.ROUND);
            icon.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Vertical veil: moderately dark at the top, lightest at a quarter of the height,
            // darkening steeply after 78% of the height and fully opaque at the bottom edge.
            shade.setShader(new LinearGradient(0, 0, 0, height,
                    new int[] {0x8C08060E, 0x1A08060E, 0x3308060E,
                            0xE608060E,
                            0xFF0B0A12},
                    new float[] {0f, 0.25f, 0.5f, 0.78f, 1f},
                    Shader.TileMode.CLAMP));
            // Clear out to half the radius around a point at 40% of the height, then darkening
            // toward the corners; the radius is 0.75 of the larger side.
            vignette.setShader(new RadialGradient(width / 2f, height * 0.4f,
                    Math.max(width, height) * 0.75f,
                    new int[] {0x00000000, 0x00000000, 0xB008060E},
                    new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            // Four L-shaped brackets with 14 dp arms, inset 8 dp; each moveTo starts a separate
            // bracket so no lines join the corners.
            float inset = 8 * density;
            float length = 14 * density;
            corners.reset();
            corners.moveTo(inset, inset + length); corners.lineTo(inset, inset);
            corners.lineTo(inset + length, inset);
            corners.moveTo(width - inset - length, inset); corners.lineTo(width - inset, inset);
            corners.lineTo(width - inset, inset + length);
            corners.moveTo(inset, height - inset - length); corners.lineTo(inset, height - inset);
            corners.lineTo(inset + length, height - inset);
            corners.moveTo(width - inset - length, height - inset); corners.lineTo(width - inset, height - inset);
            corners.lineTo(width - inset, height - inset - length);
            // The text size must be set before measuring. The badge width is the label width plus
            // 30 dp: 19 dp on the left for the dot and gap, 11 dp on the right.
            text.setTextSize(9.5f * density);
            badgeH = 20 * density;
            badgeW = text.measureText("TRAILER") + 30 * density;
            buttonR = 12 * density;
            buttonX = width - 14 * density - buttonR;
            buttonY = 14 * density + buttonR;
            speaker.reset();
            speaker.moveTo(-buttonR * 0.45f, -buttonR * 0.22f);
            speaker.lineTo(-buttonR * 0.15f, -buttonR * 0.22f);
            speaker.lineTo(buttonR * 0.18f, -buttonR * 0.5f);
            speaker.lineTo(buttonR * 0.18f, buttonR * 0.5f);
            speaker.lineTo(-buttonR * 0.15f, buttonR * 0.22f);
            speaker.lineTo(-buttonR * 0.45f, buttonR * 0.22f);
            speaker.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = System.nanoTime();
            // The step is capped at 0.05 s, so after a stall the pulse moves on by at most 50 ms
            // instead of jumping.
            float dt = lastFrame == 0 ? 0f : Math.min((now - lastFrame) / 1e9f, 0.05f);
            lastFrame = now;
            time += dt;
            float width = getWidth();
            float height = getHeight();

            // Veil first, then vignette, so both darken the video underneath before the frame is
            // drawn.
            canvas.drawRect(0, 0, width, height, shade);
            canvas.drawRect(0, 0, width, height, vignette);

            // Frame: dark moat + neon edge + corner brackets
            float radius = 12 * density;
            // The 5 dp dark stroke, centered 2.5 dp in, covers the band from the edge to 5 dp; the
            // 2 dp neon stroke, centered 1 dp in, then covers its outer 2 dp.
            frame.setStrokeWidth(5 * density);
            frame.setColor(0xFF1A1210);
            rect.set(2.5f * density, 2.5f * density, width - 2.5f * density,
                    height - 2.5f * density);
            canvas.drawRoundRect(rect, radius, radius, frame);
            frame.setStrokeWidth(2f * density);
            frame.setColor(NbStyle.NEON);
            rect.set(density, density, width - density, height - density);
            canvas.drawRoundRect(rect, radius, radius, frame);
            corner.setColor(NbStyle.fade(NbStyle.NEON, 0.9f));
            canvas.drawPath(corners, corner);

            // TRAILER badge with a pulsing dot
            float left = 14 * density;
            float top = 14 * density;
            rect.set(left, top, left + badgeW, top + badgeH);
            canvas.drawRoundRect(rect, badgeH / 2, badgeH / 2, badge);
            badgeEdge.setColor(NbStyle.fade(NbStyle.EMBER, 0.55f));
            canvas.drawRoundRect(rect, badgeH / 2, badgeH / 2, badgeEdge);
            // Alpha factor swings between 0.2 and 1.0 with a period of 2π/2.2, about 2.86 s.
            float pulse = 0.6f + 0.4f * (float) Math.sin(time * 2.2f);
            dot.setColor(NbStyle.fade(0xFFFF3B3B, pulse));
            canvas.drawCircle(left + 11 * density, top + badgeH / 2, 3.2f * density, dot);
            text.setColor(NbStyle.EMBER);
            canvas.drawText("TRAILER", left + 19 * density,
                    top + badgeH / 2 - (text.descent() + text.ascent()) / 2, text);

            // Schedules the next frame right away, so the overlay redraws continuously to animate
            // the pulse.
            postInvalidateOnAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Declines every touch, letting events pass on to the other children and the card.
            return false;
        }
    }
}
