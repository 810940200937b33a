/*
 * Static diagnostic hooks with empty bodies; the engine calls flush during cleanup.
 */
package app.transcode;

public class Diagnostics {
    public static void logEvent(String event, String format) {
    }

    public static void flush() {
    }
}
