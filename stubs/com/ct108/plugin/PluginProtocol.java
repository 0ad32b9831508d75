// Stand-in for the host framework's plug-in base class: the methods a channel plug-in overrides.
package com.ct108.plugin;

import android.app.Activity;
import android.content.Context;

import com.ct108.plugin.callback.LogoutCallback;

import java.util.Hashtable;

public abstract class PluginProtocol {
    public interface RealNameRegisterCallback { void onCallback(); }

    public interface AntiQueryCallback { void onCallback(int status); }

    public abstract void InitInActivity(Context context, ConfigInfo configInfo);
    public abstract void InitInStartActivity(Activity context, ConfigInfo configInfo);
    public abstract String getUserId();
    public abstract String getUserName();
    public abstract boolean isLogined();
    public abstract void login();
    public abstract void logout();
    public abstract void waitingForExit(LogoutCallback callback);
    public abstract void accountSwitch();
    public abstract void destroy();
    public abstract void moreGame();
    public abstract String getSessionID();
    public abstract boolean isMusicEnabled();
    public abstract void OnPayOrder(Hashtable<String, String> info);
    public abstract void realNameRegister(RealNameRegisterCallback callback);
    public abstract void antiAddictionQuery(AntiQueryCallback callback);
    public abstract void modifyName();
    public abstract void enterPlatform();
    public abstract void modifySex();
    public abstract void modifyPassword();
    public abstract void bindunbindPhone();
    public abstract void unbindPhone();
}
