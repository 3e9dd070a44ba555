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
        String exc2 = exc.toString();
        Analytics.getInstance().logError("update_copy_fail", new CopyFailureSupplier(exc2));
    }

    public final void logHashFailure(String str, String str2, String str3) {
        // A null name logs nothing. Missing hashes are reported as the text "null".
        if (str == null) {
            return;
        }
        String str4 = str3 == null ? "null" : str3;
        String str5 = str2 == null ? "null" : str2;
        Analytics.getInstance().logError("update_hash_fail", new HashFailureSupplier(str, str5, str4));
    }
}
