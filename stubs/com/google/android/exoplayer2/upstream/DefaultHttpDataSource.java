// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultHttpDataSource): HTTP
// through HttpURLConnection, with Range requests for positions past 0.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener<? super DefaultHttpDataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private boolean opened;
    private long bytesToSkip;
    private long bytesToRead;
    private long bytesSkipped;
    private long bytesRead;

    /** HttpURLConnection never follows a redirect to another protocol, which is what false asks for. */
    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
            TransferListener<? super DefaultHttpDataSource> listener, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties) {
        // defaultRequestProperties is ignored here, whereas 2.5 sets those request properties on
        // every connection it opens.
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /**
     * Returns the bytes left from dataSpec.position, or C.LENGTH_UNSET. A server that ignores the
     * Range header answers 200 with the whole resource; the first position bytes are then skipped.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        bytesRead = 0;
        bytesSkipped = 0;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.position != 0) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            }
            int responseCode = connection.getResponseCode();
            // A plain HttpDataSourceException is thrown here, whereas 2.5 throws
            // InvalidResponseCodeException, which carries the response code and headers.
            if (responseCode < 200 || responseCode > 299) {
                throw new HttpDataSourceException("Response code: " + responseCode);
            }
            String contentType = connection.getContentType();
            if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
                // 2.5 throws the InvalidContentTypeException subclass here, which carries the
                // rejected content type.
                throw new HttpDataSourceException("Invalid content type: " + contentType);
            }
            bytesToSkip = responseCode == 200 ? dataSpec.position : 0;
            // Only Content-Length is read here, whereas 2.5 also consults the Content-Range header
            // to work out the length.
            long contentLength = connection.getContentLengthLong();
            bytesToRead = contentLength == -1 ? C.LENGTH_UNSET : contentLength - bytesToSkip;
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw e instanceof HttpDataSourceException ? (HttpDataSourceException) e : new HttpDataSourceException(e);
        }
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            while (bytesSkipped < bytesToSkip) {
                long skipped = inputStream.skip(bytesToSkip - bytesSkipped);
                if (skipped <= 0) {
                    throw new EOFException();
                }
                bytesSkipped += skipped;
            }
            if (bytesToRead != C.LENGTH_UNSET) {
                if (bytesRead == bytesToRead) {
                    return -1;
                }
                readLength = (int) Math.min(readLength, bytesToRead - bytesRead);
            }
            int read = inputStream.read(buffer, offset, readLength);
            if (read == -1) {
                if (bytesToRead != C.LENGTH_UNSET) {
                    throw new EOFException();
                }
                return -1;
            }
            bytesRead += read;
            if (listener != null) {
                listener.onBytesTransferred(this, read);
            }
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e);
        } finally {
            closeConnection();
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }

    private void closeConnection() {
        inputStream = null;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /** Bytes returned by read since the last open. */
    protected final long bytesRead() {
        return bytesRead;
    }

    /** Bytes skipped since the last open, when the server ignored the Range header. */
    protected final long bytesSkipped() {
        return bytesSkipped;
    }
}
