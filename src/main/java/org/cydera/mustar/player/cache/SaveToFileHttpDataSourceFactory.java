package org.cydera.mustar.player.cache;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.lang.ref.WeakReference;

/**
 * Creates SaveToFileHttpDataSource instances that share this factory's settings, cache path and
 * saved-file listener.
 */
public final class SaveToFileHttpDataSourceFactory extends HttpDataSource.BaseFactory {

  private final TransferListener<? super DataSource> transferListener;
  private final String userAgent;
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;
  private final boolean allowCrossProtocolRedirects;
  /**
   * setListener must be called before any data source is created, because createDataSourceInternal
   * dereferences this reference.
   */
  private WeakReference<SaveToFileHttpDataSourceFactory.FileSavedListener> listenerRef;
  /**
   * Each data source captures the path when it is created, so a change affects only sources
   * created later. A null path disables saving.
   */
  private String cachePath;

  /**
   * @param userAgent The User-Agent string that should be used.
   */
  public SaveToFileHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
    this(userAgent, listener, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
  }

  /**
   * @param userAgent The User-Agent string that should be used.
   * @param connectTimeoutMillis The connection timeout that should be used when requesting remote
   *     data, in milliseconds.
   * @param readTimeoutMillis The read timeout that should be used when requesting remote data, in
   *     milliseconds.
   * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP
   *     to HTTPS and vice versa) are enabled when fetching remote data.
   */
  public SaveToFileHttpDataSourceFactory(
          String userAgent,
          TransferListener<? super DataSource> listener,
          int connectTimeoutMillis,
          int readTimeoutMillis,
          boolean allowCrossProtocolRedirects) {
    this.userAgent = userAgent;
    this.transferListener = listener;
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
    this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
  }

  public void setListener(FileSavedListener fileSavedListener) {
    listenerRef = new WeakReference<>(fileSavedListener);
  }

  public void setCachePath(String cachePath) {
    this.cachePath = cachePath;
  }

  @Override
  protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
    // No content-type predicate is passed, so responses are not filtered by type. Each source gets
    // its own weak reference to the listener as resolved at creation.
    return new SaveToFileHttpDataSource(userAgent, null, transferListener,
            connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties, cachePath, listenerRef.get());
  }

  public interface FileSavedListener {
    void onFileSaved(String filePath);
  }
}
