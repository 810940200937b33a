// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.extractor.ExtractorsFactory): the platform
// player parses the container, so this is a type only.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {}
