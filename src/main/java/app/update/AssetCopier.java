/*
 * Copies an asset path from the app's assets into the files directory under a given name. It
 * copies a single file, or a flat directory of entries when the asset path lists any.
 * installForced chooses between the two by listing the asset path, and it skips the work when the
 * target already exists unless forced. isInstalled only checks that the target exists. The context
 * is held weakly, so every public method returns false once it has been collected.
 */
package app.update;

import android.content.Context;

import storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Copies assets (files or directory contents) to internal storage.
 */
public class AssetCopier {

    private WeakReference<Context> contextRef;
    private String assetPath;
    private String targetName;   // destination name under the files dir

    public AssetCopier(Context context, String assetPath, String targetName) {
        this.assetPath = assetPath;
        this.targetName = targetName;
        contextRef = new WeakReference<>(context);
    }

    private void copyAsset(Context context, String assetName, File outFile) throws IOException {
        // Streams the asset into outFile in 4096-byte chunks, truncating any existing file; both
        // streams are closed in the finally block, and any open or read error propagates to the
        // caller.
        java.io.InputStream in = null; java.io.OutputStream out = null; try { in = context.getAssets().open(assetName); out = new FileOutputStream(outFile); byte[] buf = new byte[4096]; int r; while ((r=in.read(buf)) != -1) { out.write(buf,0,r);} } finally { if (in != null) in.close(); if (out != null) out.close(); }
    }

    /**
     * Any existing destination is removed first. A file that fails to copy makes this report
     * failure.
     */
    private boolean copyAssetDir(Context context, String[] filesInDir, File outDir) {
        if (outDir.exists()) FileUtils.deleteRecursively(outDir);
        outDir.mkdir();
        boolean success = true;
        // Each listed name is copied even after an earlier one fails, so one bad entry still
        // leaves the rest in place while the result reports false.
        for (String file : filesInDir) {
            File outFile = new File(outDir, file);
            String assetSubPath = assetPath + "/" + file;
            try { copyAsset(context, assetSubPath, outFile); } catch(Exception e) { success = false; }
        }
        return success;
    }

    private Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public boolean installForced(boolean forceReplace) {
        Context context = getContext();
        if (context == null) return false;
        File targetFile = new File(context.getFilesDir(), targetName);
        boolean targetExists = targetFile.exists();
        // Without forcing, an existing target counts as installed and nothing is copied.
        if (targetExists && !forceReplace) return true;
        String[] assets = listAssets(context);
        boolean success;
        // An empty or failed listing makes the asset path be treated as one file copied straight
        // to the target.
        if (assets != null && assets.length > 0) {
            success = copyAssetDir(context, assets, targetFile);
        } else {
            success = copySingleAsset(context, targetFile);
        }
        return success;
    }

    private String[] listAssets(Context context) {
        try {
            return context.getAssets().list(assetPath);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean copySingleAsset(Context context, File targetFile) {
        try {
            copyAsset(context, assetPath, targetFile);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean install() {
        return installForced(false);
    }

    public boolean isInstalled() {
        Context context = getContext();
        if (context == null) return false;
        File target = new File(context.getFilesDir(), targetName);
        return target.exists();
    }
}
