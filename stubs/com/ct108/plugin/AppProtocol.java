// Stand-in for the host framework's app data: the signed-in user's sex, set by the host.
package com.ct108.plugin;

public class AppProtocol {
    private static final AppProtocol instance = new AppProtocol();
    private int userSex;

    public static AppProtocol getInstance() {
        return instance;
    }

    public void setUserSex(int sex) {
        userSex = sex;
    }

    public int getUserSex() {
        return userSex;
    }
}
