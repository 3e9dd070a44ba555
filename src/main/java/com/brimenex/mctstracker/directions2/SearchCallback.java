package com.brimenex.mctstracker.directions2;

/**
 * Callback type passed along with a search.
 */
public interface SearchCallback {
}
