// Stand-in for the maker's transport library (com.belrazo.mxtp), which can't be had here:
// the transport settings that MXDSConfConfig carries to the native side.
package com.belrazo.mxtp;

public class TPConfig {
}
