/*
 * Reads a route definition file from the owner's files directory on a background thread, parses it
 * into RouteData, and attaches polylines built by RoutePolylines. The result is passed back to the
 * owner on the UI thread. The owner is held weakly and must be set through create before execute.
 * A missing owner or any exception yields null.
 */
package com.brimenex.mctstracker.maptrack;

import android.os.AsyncTask;

import bus.map.RouteData;
import bus.map.RouteParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class FileLoadTask extends AsyncTask<String, Void, RouteData> {

    private WeakReference<FileLoadCallback> ownerRef;

    public static FileLoadTask create(FileLoadCallback owner) {
        FileLoadTask task = new FileLoadTask();
        task.ownerRef = new WeakReference<>(owner);
        return task;
    }

    @Override
    protected RouteData doInBackground(String... params) {
        if (ownerRef == null || ownerRef.get() == null) {
            return null;
        }
        RouteData routeData;
        InputStream is = null;
        try {
            // params[0] is a file name relative to the owner's files directory; an empty params
            // array throws here and is caught, giving null.
            File definitionFile =  new File(ownerRef.get().getFilesDir(), params[0]);
            is = new FileInputStream(definitionFile);
            routeData = RouteParser.parseRoute(is, "UTF8");
            routeData.setPolylines(RoutePolylines.buildPolylines(routeData));
        } catch (Exception re) {
            return null;
        } finally {
            if (is != null) try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        return routeData;
    }

    @Override
    protected void onPostExecute(RouteData routeData) {
        super.onPostExecute(routeData);
        if (ownerRef != null && ownerRef.get() != null) {
            ownerRef.get().onFileLoaded(routeData);
        }
        // Cleared after delivery so the task no longer refers to the owner.
        ownerRef = null;
    }

}
