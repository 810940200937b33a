// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.extractor.DefaultExtractorsFactory).
package com.google.android.exoplayer2.extractor;

/**
 * Creates no extractors, whereas 2.5 supplies one per container format.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {}
