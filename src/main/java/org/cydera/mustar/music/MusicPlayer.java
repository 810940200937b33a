/*
 * Wraps one ExoPlayer for playing local audio files, shared process-wide through getInstance. load
 * creates the player on first use, then either prepares a new file or rewinds the same one, and
 * records one listener. ExoPlayer state changes and preparation are forwarded to that listener.
 * The class is itself the player's LoadControl: it delegates buffering decisions to a
 * DefaultLoadControl and uses onPrepared as a hook. onPreDetach, also reached through onAppPause,
 * releases the player, abandons audio focus and clears the uri and listener, so the next load
 * starts from scratch.
 */
package org.cydera.mustar.music;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.cydera.mustar.InstanceRegistry;

import java.io.File;
import java.lang.ref.WeakReference;

public class MusicPlayer implements InstanceRegistry.Recyclable, LoadControl, Player.EventListener {
	/**
	 * Callbacks for the one object using the player; onRecycling means that object is about to
	 * lose it, either to a new load or to release.
	 */
	public interface MusicPlayerListener {
		void onPlayerStateChanged(final MusicPlayer player, final boolean playWhenReady, final int playbackState);
		void onPrepared(final MusicPlayer player);
		void onRecycling(final MusicPlayer player);
	}
	
	/**
	 * Every LoadControl method below delegates to this instance.
	 */
	private LoadControl loadControl = new DefaultLoadControl();
	private SimpleExoPlayer player;
	private WeakReference<Context> contextRef;
	/**
	 * Created eagerly; all callers share it, and only contextRef changes between calls.
	 */
	private static MusicPlayer instance = new MusicPlayer();
	private String currentUri;
	// Read by onPrepared, which ExoPlayer calls on its playback thread.
	private volatile MusicPlayerListener listener;
	private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {};
	
	public static MusicPlayer getInstance(Context context) {
		// Each call replaces the stored context, keeping the application context so that no
		// activity is retained.
		instance.contextRef = new WeakReference<>(context.getApplicationContext());
		return instance;
	}
	
	private SimpleExoPlayer createPlayer(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Focus is requested on each player creation with a no-op change listener, so focus
			// changes do not pause playback here. It is abandoned when the player is released.
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		// 1. Create a default TrackSelector
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
				new AdaptiveTrackSelection.Factory(bandwidthMeter);
		DefaultTrackSelector trackSelector =
				new DefaultTrackSelector(videoTrackSelectionFactory);
		
		// 2. Create the player
		return
				ExoPlayerFactory.newSimpleInstance(context, trackSelector, this);
	}
	
	public long getPosition() {
		// Returns 0 while the duration is unknown or zero, so callers never get a position from an
		// unprepared player.
		return player != null && player.getDuration() > 0 ? player.getCurrentPosition() : 0;
	}
	
	public String getCurrentUri() {
		return currentUri;
	}
	
	@Override
	public void onRestore() {
		
	}
	
	@Override
	public void onPreDetach() {
		// With no player there is nothing to release, so a second call returns at once.
		if (player == null)
			return;
		
		// Notified before release, so the listener can still read the current uri.
		if (listener != null)
			listener.onRecycling(this);
		
		if (player.getPlayWhenReady())
			player.setPlayWhenReady(false);
		
		player.release();
		Context context = contextRef.get();
		AudioManager audioManager = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
		if (audioManager != null)
			audioManager.abandonAudioFocus(focusListener);
		// Cleared so that the next load builds a fresh player and re-prepares even the same uri.
		player = null;
		currentUri = null;
		listener = null;
	}
	
	@Override
	public void onDetach() {
		
	}
	
	public void onAppPause() {
		// Pausing the app releases the player completely rather than just pausing it.
		onPreDetach();
	}
	
	public void onAppResume() {
		onRestore();
	}
	
	public void onAppDestroy() {
		onDetach();
	}
	
	public Allocator getAllocator() {
		return loadControl.getAllocator();
	}
	
	public void pause() {
		if (player != null)
			player.setPlayWhenReady(false);
	}
	
	public void play() {
		if (player != null)
			player.setPlayWhenReady(true);
	}
	
	public void load(String uri, MusicPlayerListener listener) {
		Context context = contextRef.get();
		// With the context gone nothing is loaded, and the call returns without error.
		if (context == null)
			return;
		
		if (player == null) {
			player = createPlayer(context);
			player.addListener(this);
			// A new player has nothing prepared, so no stored uri may match and skip preparation.
			currentUri = null;
		}
		
		// The previous listener is told it lost the player, even if the same object is passed
		// again, while currentUri still holds the old uri.
		if (this.listener != null)
			this.listener.onRecycling(this);
		// Stored before prepare, so the onPrepared that prepare causes reaches the new listener.
		this.listener = listener;
		
		// The same uri again only rewinds to the start, without re-preparing, unless an error left
		// the player idle.
		if (!TextUtils.equals(currentUri, uri) || player.getPlaybackState() == Player.STATE_IDLE) {
			// uri is a local file path, turned into a file Uri below.
			currentUri = uri;
			
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
			// Produces DataSource instances through which media data is loaded.
			DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
					Util.getUserAgent(context, "MuStar"), bandwidthMeter);
			// Produces Extractor instances for parsing the media data.
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			// This is the MediaSource representing the media to be played.
			ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.fromFile(new File(uri)),
					dataSourceFactory, extractorsFactory, null, null);
			// Prepare the player with the source.
			player.prepare(mediaSource, true, false);
		} else {
			player.seekTo(0);
		}
	}
	
	public void seekToFraction(double fractionForward) {
		if (player != null && player.getDuration() > 0)
			player.seekTo((long) (player.getDuration() * fractionForward));
	}
	
	@Override
	public void onLoadingChanged(boolean isLoading) {
		
	}
	
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// Forwarded as is; MuMusicModule reacts only to STATE_ENDED.
		if (listener != null)
			listener.onPlayerStateChanged(this, playWhenReady, playbackState);
	}
	
	@Override
	public void onRepeatModeChanged(int repeatMode) {
		
	}
	
	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		
	}
	
	@Override
	public void onPlayerError(ExoPlaybackException error) {
		
	}
	
	@Override
	public void onPositionDiscontinuity() {
		
	}
	
	@Override
	public void onPrepared() {
		// The delegate is told first so its own bookkeeping stays intact, then the listener hears
		// of it.
		loadControl.onPrepared();
		if (listener != null)
			listener.onPrepared(this);
	}
	
	@Override
	public void onReleased() {
		loadControl.onReleased();
	}
	
	@Override
	public void onStopped() {
		loadControl.onStopped();
	}
	
	@Override
	public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		loadControl.onTracksSelected(renderers, trackGroups, trackSelections);
	}
	
	@Override
	public boolean shouldContinueLoading(long bufferedDurationUs) {
		return loadControl.shouldContinueLoading(bufferedDurationUs);
	}
	
	@Override
	public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffer) {
		return loadControl.shouldStartPlayback(bufferedDurationUs, rebuffer);
	}
	
	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
		
	}
	
	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		
	}
}
