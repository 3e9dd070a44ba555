/*
 * Downloads a zip into memory on a background thread, checks its SHA-1 against an expected hash,
 * then replaces a file or directory in the app's files directory with the zip's contents. Before
 * the old target is deleted, it is copied to the cache directory. That copy is restored if
 * deletion, extraction or a cancel ends the run, and the backup and buffer are cleared afterwards.
 * The Boolean result means failure, true for any problem, and is passed to the weakly held
 * Callback unless the task was cancelled.
 */
package app.update;

import android.content.Context;
import android.os.AsyncTask;

import app.analytics.UpdateLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tracker.ui.StringUtils;
import storage.FileUtils;

public class UpdateTask extends AsyncTask<URL, Integer, Boolean> {

    public static interface Callback {
        void onFinished(boolean failure);
    }

    private final String hash;
    private WeakReference<Callback> listenerRef = null;
    private WeakReference<Context> contextRef = null;
    /**
     * Holds the whole downloaded body between download and extraction; cleanup drops it.
     */
    private byte buf[] = null;

    private String name = null;
    /**
     * Set by prepareDestination and null before it, in which case deleteTarget reports false and
     * restoreBackup does nothing.
     */
    private File filesDir = null, targetFile = null, backupFile = null;

    public UpdateTask(Context context, Callback listener, String name, String hash) {
        listenerRef = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.name = name;
        this.hash = hash;
    }

    private boolean prepareDestination(Context context) {
        filesDir = context.getFilesDir();
        targetFile = new File(filesDir, name);

        File cacheDir = context.getCacheDir();
        backupFile = new File(cacheDir, name);

        return copyRecursive(targetFile, backupFile);
    }

    private boolean cleanup() {
        boolean deleted = true;
        if (backupFile != null) {
            deleted = FileUtils.deleteRecursively(backupFile);
        }
        buf = null;
        return deleted;
    }

    private void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    private boolean copyRecursive(File srcFile, File dstFile) {
        boolean success = true;

        if (srcFile.isDirectory()) {
            boolean cleared = true;
            if (dstFile.exists()) {
                // An existing destination directory is emptied first so stale children do not
                // survive; if that fails, nothing is copied.
                cleared = FileUtils.clearDirectory(dstFile);
                if (!cleared) {
                    success = false;
                }
            }

            if (cleared) {
                dstFile.mkdir();
                for (String child : srcFile.list()) {
                    File inChild = new File(srcFile, child);
                    File outChild = new File(dstFile, child);

                    // Copying stops at the first child that fails.
                    if (!copyRecursive(inChild, outChild)) {
                        success = false;
                        break;
                    }
                }
            } else {
                success = false;
            }
        } else {
            try {
                copyFile(srcFile, dstFile);
            } catch (Exception e) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns false only when cancelled; connection and read errors propagate as IOException.
     */
    private boolean downloadFile(URL downloadURL) throws IOException {
        boolean success = true;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) downloadURL.openConnection();
            conn.setReadTimeout(10000); //milliseconds
            conn.setConnectTimeout(20000); //milliseconds
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();
            conn.getResponseCode();

            in = conn.getInputStream();
            out = new ByteArrayOutputStream();
            // Read the whole response into memory
            int len;
            byte data[] = new byte[4096];
            long totalLength = 0;
            int contentLength = conn.getContentLength();
            while ((len = in.read(data)) != -1) {
                // A cancel drops the partial body and reports failure.
                if (isCancelled()) {
                    success = false;
                    break;
                }
                out.write(data, 0, len);
                totalLength += len;
                // Progress is sent only when the server gives a length: 2048 of 8192 bytes gives
                // 25. The long product keeps large totals from overflowing int.
                if (contentLength > 0) publishProgress((int) ((totalLength * 100) / contentLength));
            }

            if (success) {
                buf = out.toByteArray();
            }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }

        return success;
    }

    private boolean unzipFiles() throws IOException {
        boolean success = true;

        // There is nothing to extract without a downloaded body or a prepared destination.
        if (buf == null || filesDir == null) return false;

        FileOutputStream out = null;
        ByteArrayInputStream in = null;
        ZipInputStream stream = null;

        try {
            in = new ByteArrayInputStream(buf);
            stream = new ZipInputStream(in);
            // The trailing separator stops a sibling whose name merely starts with the files
            // directory's name from passing the check below.
            String rootPath = filesDir.getCanonicalPath() + File.separator;
            ZipEntry e;
            while ((e = stream.getNextEntry()) != null) {
                File outFileName = new File(filesDir, e.getName());
                // Reject entries that would be written outside the files directory
                if (!outFileName.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("Zip entry outside target directory: " + e.getName());
                }
                // An existing file or directory at an entry's path is removed, so a file entry can
                // replace a directory and the reverse.
                if (outFileName.exists()) {
                    FileUtils.deleteRecursively(outFileName);
                }
                if (!e.isDirectory()) {
                    out = new FileOutputStream(outFileName);
                    byte buf[] = new byte[4096];
                    int len;
                    while ((len = stream.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    stream.closeEntry();
                } else {
                    outFileName.mkdirs();
                }
            }
        } finally {
            if (stream != null)
                stream.close();
            if (out != null)
                out.close();
            if (in != null)
                in.close();
        }

        return success;
    }

    private boolean deleteTarget() {
        if (targetFile == null) return false;
        if (targetFile.isDirectory())
            return FileUtils.deleteDirectory(targetFile);
        else
            return targetFile.delete();
    }

    private void restoreBackup() {
        if (targetFile != null && backupFile != null)
            copyRecursive(backupFile, targetFile);
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        boolean downloadedSuccessfully, verified, copiedNew;

        try {
            // IndexOutOfBoundsException covers execute called with no URL; both it and I/O errors
            // count as failure.
            downloadedSuccessfully = downloadFile(urls[0]);
        } catch (IOException e) {
            return true;
        } catch (IndexOutOfBoundsException ex) {
            return true;
        }

        if (!downloadedSuccessfully) {
            return true;
        }

        WeakReference<Context> cref = contextRef;
        if (cref == null){
            return true;
        }
        Context c = cref.get();
        if (c == null){
            return true;
        }

        String sha = StringUtils.sha1Hex(buf);
        // Hex case is ignored; a null expected hash never matches, so the update fails.
        verified = sha != null && sha.equalsIgnoreCase(hash);

        if (!verified) {
            UpdateLogger.instance.logHashFailure(name, hash, sha);
            return true;
        }

        // Order matters: the backup must exist before the target is deleted, and each later step
        // restores it on failure; a failed backup leaves the target untouched.
        if (!prepareDestination(c) || isCancelled()) { //---MAKE SAFETY COPY---
            cleanup(); //---unsuccessful---
            return true;
        }
        if (!deleteTarget() || isCancelled()) { //---DELETE OLD STUFF---
            restoreBackup();
            cleanup(); //---unsuccessful---
            return true;
        }

        try {
            copiedNew = unzipFiles();
        } catch (Exception e){
            UpdateLogger.instance.logCopyFailure(e);
            copiedNew = false;
        }

        // Extraction errors, including an entry pointing outside the files directory, arrive here
        // through the catch and roll back to the backup.
        if (!copiedNew || isCancelled()) {
            restoreBackup();
            cleanup(); //---unsuccessful---
            return true;
        }

        cleanup();
        return false; //---successful!---
    }

    @Override
    protected void onPostExecute(Boolean failed) {
        super.onPostExecute(failed);
        // Cancelled runs stay silent; otherwise the Callback is told the result, with true meaning
        // failure.
        if (isCancelled()) return;
        if (listenerRef == null) return;
        Callback listener = listenerRef.get();
        if (listener == null) return;
        listener.onFinished(failed);
    }
}
