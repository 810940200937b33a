// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.Allocator): the platform player
// allocates its own buffers, so this is a type only.
package com.google.android.exoplayer2.upstream;

public interface Allocator {}
