package com.solsarex.port;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shared backdrop for the Pro wizard screens: an optional muted, looping video in a
 * slice of the width at the left, under a scrim that darkens toward the right, with
 * content added above both.
 */
final class ProBackdrop extends FrameLayout {

    private final int rawId;
    /** Fraction of the width the video occupies (the rest is darkened by the scrim). */
    private final float videoShare;
    private final TextureView texture;
    private final Scrim scrim;

    private MediaPlayer player;
    private Surface surface;
    private int videoWidth, videoHeight;
    /**
     * Starts paused, so a surface becoming available doesn't start playback before resume().
     */
    private boolean paused = true;

    ProBackdrop(Context context, int rawVideo, boolean playVideo, float rightShare) {
        super(context);
        rawId = rawVideo;
        videoShare = rightShare;
        // Near-black under everything, so a layer that paints less of itself doesn't show white.
        setBackgroundColor(0xFF07090D);
        setClipChildren(true);
        texture = playVideo ? new TextureView(context) : null;
        if (texture != null) {
            // Translucent, so the video stays a dim presence behind the scrim.
            texture.setOpaque(false);
            texture.setAlpha(0.62f);
            // Stays 1 px wide until onSizeChanged applies the video's share of the width.
            addView(texture, new FrameLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    surface = new Surface(s);
                    // Opens only if resume() has already run. Otherwise resume() opens once it is
                    // called.
                    if (!paused) open();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
                    fit();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    // Release the player before the surface it draws on.
                    release();
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {
                }
            });
        }
        // Scrim rides above the video, below the content.
        scrim = new Scrim(context, rightShare);
        addView(scrim, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Content goes ABOVE the scrim. */
    void addContent(View view, FrameLayout.LayoutParams lp) {
        addView(view, lp);
    }

    void resume() {
        paused = false;
        if (player == null) {
            // Without a surface yet, onSurfaceTextureAvailable opens the player later, since
            // paused is now false.
            if (surface != null) open();
            return;
        }
        try {
            // start() throws while the player is still preparing. The prepared listener starts it
            // instead, because paused is false.
            player.start();
        } catch (IllegalStateException ignored) {
        }
    }

    void pause() {
        paused = true;
        // Pausing frees the player completely, so the next resume() reopens the video from the
        // beginning.
        release();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (texture == null || w <= 0 || h <= 0) return;
        // Posted so the layout params change outside the current layout pass.
        post(() -> {
            // The video takes its share of the width; the scrim darkens the rest.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) texture.getLayoutParams();
            // At least 8 px. For example, w = 1200 with share 0.5 gives 600.
            lp.width = Math.max(8, Math.round(w * videoShare));
            lp.height = h;
            texture.setLayoutParams(lp);
            // The transform is computed against the VIEW, so it must follow the view.
            post(this::fit);
        });
    }

    /** Opens the raw video, muted and looping, onto the texture's surface. */
    private void open() {
        // Keeps at most one player alive.
        release();
        try {
            MediaPlayer mp = player = new MediaPlayer();
            // The descriptor may be closed once setDataSource returns. The offset and length
            // select the raw resource inside the package file.
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(rawId)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            mp.setSurface(surface);
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            mp.setOnVideoSizeChangedListener((mediaPlayer, w, h) -> {
                videoWidth = w;
                videoHeight = h;
                fit();
            });
            mp.setOnPreparedListener(mediaPlayer -> {
                // pause() may have run during preparation, in which case playback must not start.
                if (!paused) mediaPlayer.start();
            });
            // On a player error, drop the video and keep the backdrop.
            mp.setOnErrorListener((mediaPlayer, what, extra) -> {
                release();
                return true;
            });
            mp.prepareAsync();
        } catch (Exception gone) {
            Log.w("naruto", "background: " + gone.getMessage());
            release();
        }
    }

    /** Stops and releases the player, if any. */
    private void release() {
        MediaPlayer mp = player;
        if (mp == null) return;
        try {
            mp.stop();
        } catch (IllegalStateException ignored) {}   // stop() is the throwing call, not release()
        mp.release();
        player = null;
    }

    /** CENTER_CROP into the texture's own box. */
    private void fit() {
        if (texture == null) return;
        int vw = texture.getWidth(), vh = texture.getHeight();
        if (vw == 0 || vh == 0 || videoWidth == 0 || videoHeight == 0) return;
        // For example, a 600×1000 view with a 1920×1080 video gives scale = max(0.3125, 0.926) =
        // 0.926.
        float scale = Math.max(vw / (float) videoWidth, vh / (float) videoHeight);
        Matrix m = new Matrix();
        // TextureView stretches the video to the view by default, so the factors are relative to
        // the view. Continuing the example, x = 2.96 and y = 1.0, and the overflow is cropped
        // evenly around the centre.
        m.setScale(videoWidth * scale / vw, videoHeight * scale / vh, vw / 2f, vh / 2f);
        texture.setTransform(m);
    }

    /** Layered over the video: darkens toward the right and at top and bottom, with a
     *  warm glow on the left. */
    private static final class Scrim extends View {

        private final Paint horizontal = new Paint();
        private final Paint vertical = new Paint();
        /** Warm radial glow, placed by fractions of the bounds. */
        private final Paint glow = new Paint();
        private final float share;

        Scrim(Context context, float videoShare) {
            super(context);
            share = videoShare;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // Shaders are built on size change, not per frame in onDraw.
            horizontal.setShader(new LinearGradient(0, 0, w, 0,
                new int[]{0x2207090D, 0x5507090D, 0xF207090D, 0xF207090D},
                new float[]{0f, share * 0.5f, share * 0.94f, 1f},
                Shader.TileMode.CLAMP));
            vertical.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x66000000, 0x00000000, 0x00000000, 0xAA000000},
                new float[]{0f, 0.18f, 0.60f, 1f},
                Shader.TileMode.CLAMP));
            // Centred at 17% across and 42% down, with a radius of 38% of the longer side.
            glow.setShader(new RadialGradient(w * 0.17f, h * 0.42f, Math.max(w, h) * 0.38f,
                new int[]{0x40FF7A1A, 0x14FF7A1A, 0x00FF7A1A},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPaint(horizontal);
            canvas.drawPaint(vertical);
            canvas.drawPaint(glow);
        }
    }
}
