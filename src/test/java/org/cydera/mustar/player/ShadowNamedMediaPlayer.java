package org.cydera.mustar.player;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Knows media read through a MediaDataSource by the source's name (its URI), not all as one. */
@Implements(MediaPlayer.class)
public class ShadowNamedMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(MediaDataSource mediaDataSource) throws IOException {
        setDataSource(DataSource.toDataSource(mediaDataSource.toString()));
    }
}
