/*
 * Callback through which FileLoadTask gets its files directory and returns parsed route data.
 */
package com.brimenex.mctstracker.maptrack;

import java.io.File;

import bus.map.RouteData;

interface FileLoadCallback {
    void onFileLoaded(RouteData routeData);
    File getFilesDir();
}
