/*
 * Holds a transport config, an id string that is empty by default, and a start flag, and prints
 * all three in toString for logs.
 */
package com.belrazo.mxds;

import com.belrazo.mxtp.TPConfig;

public class MXDSConfConfig {
    public TPConfig tpConfig = new TPConfig();
    public String dsId = "";
    public boolean isStartDS;

    @Override
    public String toString() {
        return "MXDsConfConfig={tpConfig:" + tpConfig.toString() + "} " + "{" +
                "[dsId=" + dsId + "] " +
                "[isStartDS=" + isStartDS + "]" +
                "}";
    }
}
