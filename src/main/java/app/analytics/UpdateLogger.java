/*
 * Logs update copy and hash failures as errors through the shared Analytics instance, by way of
 * one static instance.
 */
package app.analytics;

import tracking.Analytics;

public final class UpdateLogger {
    private static final String logName = "updates_log";
    public static final UpdateLogger instance = new UpdateLogger();

    private UpdateLogger() {
    }

    public final void logCopyFailure(Exception exc) {
        // A null exception logs nothing.
        if (exc == null) {
            return;
        }
        Analytics.getInstance().logError("update_copy_fail", new CopyFailureSupplier(exc.toString()));
    }

    public final void logHashFailure(String name, String expectedHash, String calculatedHash) {
        // A null name drops the whole report.
        if (name == null) {
            return;
        }
        // Null hashes are still reported, as the text "null".
        String calculatedText = calculatedHash == null ? "null" : calculatedHash;
        String expectedText = expectedHash == null ? "null" : expectedHash;
        Analytics.getInstance().logError("update_hash_fail", new HashFailureSupplier(name, expectedText, calculatedText));
    }
}
