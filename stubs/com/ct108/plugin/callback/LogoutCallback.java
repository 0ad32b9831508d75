// Stand-in for the host framework's exit callback.
package com.ct108.plugin.callback;

import java.util.Hashtable;

public interface LogoutCallback {
    void onConfirm();

    void onCancel();

    void onOtherEvent(boolean handled, String event, Hashtable<String, String> extra);
}
