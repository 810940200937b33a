// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.util.Predicate).
package com.google.android.exoplayer2.util;

public interface Predicate<T> {
    boolean evaluate(T input);
}
