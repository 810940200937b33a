// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ui.SimpleExoPlayerView): a SurfaceView
// in an AspectRatioFrameLayout that shows the player's video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public final class SimpleExoPlayerView extends FrameLayout implements SurfaceHolder.Callback, SimpleExoPlayer.VideoListener {
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setPlayer(SimpleExoPlayer player) {
        // The old player keeps this view as its video listener here, whereas 2.5 also removes the
        // view's listeners from the old player.
        if (this.player != null) {
            this.player.setVideoSurface(null);
        }
        this.player = player;
        if (player != null) {
            player.addVideoListener(this);
            Surface surface = surfaceView.getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                player.setVideoSurface(surface);
            }
        }
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setVideoSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.setVideoSurface(null);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        contentFrame.setAspectRatio(height == 0 ? 0 : width * pixelWidthHeightRatio / height);
    }

    @Override
    public void onRenderedFirstFrame() {
    }
}
