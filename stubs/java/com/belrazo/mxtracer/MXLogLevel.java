// Stand-in for the maker's tracer library (com.belrazo.mxtracer), which can't be had here:
// only the level that this library uses.
package com.belrazo.mxtracer;

public enum MXLogLevel {
    Info
}
