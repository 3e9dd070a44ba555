/*
 * Fetches the JSON manifest from the update server, parses it with Gson into a map and answers
 * per-resource version and SHA-1 queries from that map. One instance is kept per live context. A
 * successful fetch stores the raw JSON and the fetch time in private shared preferences and swaps
 * in the new map. A failed fetch or parse leaves the previous map in place, so queries made before
 * any success return -1 or null.
 */
package app.data.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateChecker {
    private static UpdateChecker instance;

    private Date lastChecked = null;
    private Map<String, Object> manifest = null;
    private WeakReference<Context> contextRef = null;

    public static UpdateChecker getInstance(Context c) {
        // Rebuilt once the stored context has been collected, which drops any manifest already
        // loaded.
        if (instance == null || instance.contextRef.get() == null) {
            instance = new UpdateChecker(c);
        }
        return instance;
    }

    public UpdateChecker(Context c) {
        contextRef = new WeakReference<>(c);
    }

    private SharedPreferences getPreferences() {
        if (contextRef == null) return null;
        final Context ctx = contextRef.get();
        if (ctx == null) return null;
        SharedPreferences prefs = ctx.getSharedPreferences("com.brimenex.mctstracker.updates.prefss", Context.MODE_PRIVATE);
        if (prefs == null) return null;
        return prefs;
    }

    private void saveManifestTime(Date timestamp) {
        lastChecked = timestamp;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            prefs.edit().putLong("ejr.mctstracker.manifestVersion", timestamp.getTime()).apply();
        }
    }

    private void saveCurrentTime() {
        saveManifestTime(new Date());
    }

    private void fetchManifest(final UpdateCallback result) {
        final URL url = DownloadResource.MANIFEST.getUrl();

        new ManifestDownloadTask(new ManifestDownloadTask.FetchListener() {
            @Override
            public void onManifestLoaded(boolean error, String data) {
                if (error || data == null) {
                    result.onResult(true);
                    return;
                }

                Map manifest_ = null;
                try {
                    // Gson returns null for empty input, so the explicit throw sends that case
                    // down the same error path as malformed JSON.
                    manifest_ = (Map) new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {}.getType());
                    if (manifest_ == null) {
                        throw new NullPointerException();
                    }
                } catch (Exception e) {
                    result.onResult(true);
                    return;
                }

                SharedPreferences prefs = getPreferences();
                if (prefs != null) {
                    prefs.edit().putString("ejr.mctstracker.manifest.", data).apply();
                }
                // The raw text and the time are persisted before the map is replaced and the
                // callback reports success.
                saveCurrentTime();
                manifest = manifest_;
                result.onResult(false);
            }
        }).execute(url);
    }

    public String getSha1(String key) {
        String sha1 = null;
        Map<String, Object> manifestData = manifest;
        if (manifestData == null) return sha1;

        // Values are looked up under the key plus a suffix, so "maps" reads "maps_sha1"; a value
        // that is not a string yields null.
        Object value = manifestData.get(key + "_sha1");
        if (value == null) return sha1;

        try {
            sha1 = (String) value;
        } catch (ClassCastException e) {
            sha1 = null;
        }
        return sha1;
    }

    public int getVersionNumber(String key) {
        int ver;
        Map<String, Object> manifestData = manifest;
        if (manifestData == null) return -1;

        Object value = manifestData.get(key);
        if (value == null) return -1;

        // Gson parses untyped JSON numbers as Double, so 43 arrives as 43.0 and intValue gives 43,
        // dropping any fraction; a string or any other type gives -1.
        try {
            Double versionFloat = (Double) value;
            ver = versionFloat.intValue();
        } catch (ClassCastException e) {
            ver = -1;
        }
        return ver;
    }

    public void checkForUpdates(UpdateCallback result) {
        if (result != null) {
            fetchManifest(result);
        }
    }

}
