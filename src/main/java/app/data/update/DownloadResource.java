package app.data.update;

import net.ServerUrl;

import java.net.URL;
import java.util.HashMap;

/**
 * Describes a file served from the update host, with a registry of the known data sets.
 */
public class DownloadResource {
    private static final HashMap<String, DownloadResource> registry = new HashMap<>();
    static {
        // Arguments are download file, bundled asset name, minimum version and the name it is
        // installed under in the files folder.
        registry.put("maps", new DownloadResource("map.zip", "map_routes", 43, "maps"));
        registry.put("nearby", new DownloadResource("db.zip", "stop_info.mp3", 43, "stop_info.db"));
    }
    /**
     * The manifest has only a file name, so its asset, target name and version stay unset.
     */
    public static final DownloadResource MANIFEST = new DownloadResource("v2.json");

    private String fileName;
    private String assetName;
    private String targetName;
    private int version;

    public static DownloadResource find(String identifier) {
        return registry.get(identifier);
    }

    public DownloadResource(String fileName_) {
        fileName = fileName_;
    }

    public DownloadResource(String fileName_, String assetName_, int minVersion) {
        this(fileName_);
        assetName = assetName_;
        version = minVersion;
    }

    public DownloadResource(String fileName_, String assetName_, int minVersion, String targetName_) {
        this(fileName_, assetName_, minVersion);
        targetName = targetName_;
    }

    public String getAssetName() {
        return assetName;
    }
    public String getTargetName() {
        return targetName;
    }
    public int getVersion() { return version; }

    public URL getUrl() {
        URL url;
        try {
            // A malformed URL yields null, so callers must check the result.
            url = new URL(ServerUrl.resolve("https://updates.example/app_res/android/" + fileName));
        } catch (Exception e) {
            return null;
        }
        return url;
    }
}
