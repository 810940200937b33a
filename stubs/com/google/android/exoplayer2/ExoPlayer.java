// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ExoPlayer).
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
    /** The 2.5 alias of Player.EventListener. */
    interface EventListener extends Player.EventListener {}
}
