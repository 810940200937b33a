/*
 * Exposes music playback, downloading, duration lookup and trimming to JavaScript as the "MuMusic"
 * module. Playback calls are posted to the main looper and drive the shared MusicPlayer, which
 * calls back into this module as its listener. When a track ends, or when the player is taken
 * away, the module dispatches a "musicTrackEnded" event carrying the track path. Download and trim
 * calls resolve with paths of temporary .m4a files, and fetchMusic cuts any track longer than 15
 * seconds down to its first 15 seconds through AudioTranscoder.
 */
package org.cydera.mustar.music;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.exoplayer2.Player;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.audio.transcode.AudioRequest;
import app.audio.transcode.AudioTranscoder;

import events.params.EventParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import org.cydera.mustar.MainApplication;
import org.cydera.mustar.util.OncePromise;

import rn.js.templates.RnModule;

public class MuMusicModule extends RnModule implements MusicPlayer.MusicPlayerListener {
	/**
	 * Points at the most recently constructed module, and being weak it does not keep a discarded
	 * module alive.
	 */
	public static WeakReference<MuMusicModule> sInstance = new WeakReference<>(null);
	
	/**
	 * Bound to the main looper, so every MusicPlayer call from the playback methods runs on that
	 * one thread.
	 */
	private Handler mHandler;
	
	public MuMusicModule(ReactApplicationContext reactContext) {
		super(reactContext);
		sInstance = new WeakReference<>(this);
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	protected List<String> supportedEvents() {
		// The only event name this module dispatches, through musicTrackEnded.
		return Collections.singletonList("musicTrackEnded");
	}
	
	@Override
	public String getName() {
		return "MuMusic";
	}
	
	@ReactMethod
	public void openInternetSettings() {
		// Without a current activity there is nothing to launch from, so the call does nothing.
		Activity activity = mReactContext.getCurrentActivity();
		if (activity == null)
			return;
		
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
	
	@ReactMethod
	public void playMusic(String path, Promise promise) {
		mHandler.post(() -> {
			try {
				MusicPlayer player = MusicPlayer.getInstance(mReactContext);
				// Passing this module as listener routes state changes and recycling back here;
				// the promise resolves once play is requested, not when sound starts.
				player.load(path, MuMusicModule.this);
				player.play();
				promise.resolve(null);
			} catch (Throwable e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				promise.reject(e);
			}
		});
	}
	
	@ReactMethod
	public void windMusic(String path, double fractionForward, Promise promise) {
		mHandler.post(() -> {
			try {
				MusicPlayer player = MusicPlayer.getInstance(mReactContext);
				player.seekToFraction(fractionForward);
				promise.resolve(null);
			} catch (Throwable e) {
				promise.reject(e);
			}
		});
	}
	
	@ReactMethod
	public void fetchOptional(String sourcePath, String localPath, final Promise promise) {
		// A copy already at localPath is returned as is; otherwise the result is whatever path
		// fetchMusic produces.
		File grabbedOptional = new File(localPath);
		if (grabbedOptional.exists()) {
			promise.resolve(localPath);
		} else {
			fetchMusic(sourcePath, promise);
		}
	}

	@ReactMethod
	public void fetchMusic(String url, final Promise promise) {
		// download the file
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... voids) {
				// Wrapped because this method can settle the promise from several places,
				// including transcoder callbacks that run after doInBackground returns; later
				// calls are dropped and logged.
				final OncePromise oncePromise = new OncePromise(promise);
				try {
					URL source = new URL(url);
					
					HttpURLConnection connection = (HttpURLConnection) source.openConnection();
					connection.connect();
					
					final File file = MainApplication.createTempFileSafely("track", ".m4a");
					if (file.exists()) {
						try (FileOutputStream out = new FileOutputStream(file);
								InputStream in = connection.getInputStream()) {
							byte[] buffer = new byte[1024];
							int length = 0;
							// read returns -1 at the end of the stream, which ends the copy.
							while ((length = in.read(buffer)) > 0) {
								out.write(buffer, 0, length);
							}
							out.flush();
						} finally {
							connection.disconnect();
						}
						MediaMetadataRetriever retriever = null;
						try {
							retriever = new MediaMetadataRetriever();
							retriever.setDataSource(mReactContext, Uri.fromFile(file));
							// Milliseconds, so 15000 is the same 15 seconds as setEndUs(15000000)
							// below; a 12000 ms track is returned untrimmed.
							final long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
							if (duration <= 15000) {
								oncePromise.resolve(file.getAbsolutePath());
								return null;
							}
						} catch (RuntimeException e) {
							// The duration could not be read; the track is trimmed anyway
							FirebaseCrashlytics.getInstance().recordException(e);
						} finally {
							if (retriever != null) {
								retriever.release();
							}
						}
						// Trim to 15 seconds
						final File track = MainApplication.createTempFileSafely("track_trimmed", ".m4a");
						AudioRequest.Builder builder = new AudioRequest.Builder(track.getAbsolutePath(), MediaFormatStrategyPresets.a());
						builder.addTrack(file.getAbsolutePath(), 0, 0, AudioRequest.Channel.Left, 1D);
						// 15000000 microseconds is 15 seconds, so only the start of the track is
						// kept.
						builder.setEndUs(15000000);
						AudioRequest request = builder.build();
						AudioTranscoder.getInstance().transcode(request, mReactContext, new AudioTranscoder.Listener() {
							@Override
							public void onProgress(double progress) {
								
							}
							
							@Override
							public void onCancel() {
								
							}
							
							@Override
							public void onError(Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								oncePromise.reject(e);
							}

							@Override
							public void onComplete() {
								oncePromise.resolve(track.getAbsolutePath());
							}
						});
					} else {
						oncePromise.reject("Can't create file");
					}
				} catch (final Exception e) {
					// Any failure before the transcode starts, such as a malformed URL or a failed
					// connection, rejects here.
					FirebaseCrashlytics.getInstance().recordException(e);
					oncePromise.reject(e);
				}
				
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	@ReactMethod
	public void getTrackInfo(String path, Promise promise) throws IOException {
		File file = new File(path);
		
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(mReactContext, Uri.fromFile(file));
			// extractMetadata can return null, and Long.parseLong then throws
			// NumberFormatException, a RuntimeException caught below.
			final long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// Duration is reported in seconds as a double; for example, 95500 ms becomes 95.5.
			promise.resolve(EventParams.create().putDouble("duration", duration / 1000D).build());
		} catch (RuntimeException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			promise.reject(e);
		} finally {
			if (retriever != null) {
				retriever.release();
			}
		}
	}
	
	@ReactMethod
	public void trimMusic(String path, double trimFrom, double trimTo, Promise promise) {
		try {
			File file = new File(path);
			
			final File track = MainApplication.createTempFileSafely("track_trimmed", ".m4a");
			AudioRequest.Builder builder = new AudioRequest.Builder(track.getAbsolutePath(), MediaFormatStrategyPresets.a());
			// Start and end are scaled by a million, so trimFrom 2.5 becomes 2500000 and trimTo 10
			// becomes 10000000, the unit setEndUs takes.
			builder.addTrack(file.getAbsolutePath(), (long) (trimFrom * 1000 * 1000), 0, AudioRequest.Channel.Left, 1D);
			builder.setEndUs((long) (trimTo * 1000 * 1000));
			AudioRequest request = builder.build();
			AudioTranscoder.getInstance().transcode(request, mReactContext, new AudioTranscoder.Listener() {
				@Override
				public void onProgress(double progress) {
					
				}
				
				@Override
				public void onCancel() {
					
				}
				
				@Override
				public void onError(Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					promise.reject(e);
				}

				@Override
				public void onComplete() {
					promise.resolve(track.getAbsolutePath());
				}
			});
		} catch (Throwable e) {
			// Covers synchronous failures such as temp file creation or building the request;
			// errors during transcoding arrive through onError instead.
			promise.reject(e);
		}
	}
	
	@ReactMethod
	public void pauseMusic(String path, Promise promise) {
		mHandler.post(() -> {
			try {
				MusicPlayer player = MusicPlayer.getInstance(mReactContext);
				player.pause();
				promise.resolve(null);
			} catch (Throwable e) {
				promise.reject(e);
			}
		});
	}
	
	/**
	 * The event's trackId is the path given to MusicPlayer.load, not a separate identifier.
	 */
	private void musicTrackEnded(String url) {
		dispatchEvent("musicTrackEnded", EventParams.create()
				.putString("trackId", url)
		);
	}
	
	@Override
	public void onPlayerStateChanged(MusicPlayer player, boolean playWhenReady, int playbackState) {
		// Only the ended state is reported; every other transition is ignored.
		if (playbackState == Player.STATE_ENDED)
			musicTrackEnded(MusicPlayer.getInstance(mReactContext).getCurrentUri());
	}
	
	@Override
	public void onPrepared(MusicPlayer player) {
		// do nothing
	}
	
	@Override
	public void onRecycling(MusicPlayer player) {
		// Called before the player clears currentUri, so the track that was playing is reported as
		// ended.
		musicTrackEnded(player.getCurrentUri());
	}
}
