// Stand-in for the host framework's plug-in hub: keeps the last pay result a plug-in reported.
package com.ct108.plugin;

import java.util.Hashtable;

public class TcyPlugin {
    private static final TcyPlugin instance = new TcyPlugin();
    public Integer payState;
    public String payMessage;

    public static TcyPlugin getInstance() {
        return instance;
    }

    public void onChannelPayed(int state, String msg, Hashtable<String, String> extra) {
        payState = state;
        payMessage = msg;
    }
}
