/*
 * Holds one parsed entry: the pt text as label and the converted st text as timestamp.
 */
package com.brimenex.mctstracker.maptrack;

class TrackEntry {
    public String label;
    public String timestamp;
}
