// Stand-in for the maker's transport library (com.belrazo.mxtp), which can't be had here:
// the proxy that is passed through to the native side.
package com.belrazo.mxtp;

public class NetworkProxy {
}
