// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.Renderer): the platform player renders,
// so no renderer objects exist and LoadControl.onTracksSelected gets an empty array.
package com.google.android.exoplayer2;

public interface Renderer {}
