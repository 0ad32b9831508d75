// Stand-in for the user-center SDK (a sign-in service): the host sets the signed-in name; each screen asked for is recorded.
package com.ct108.sdk.usercenter;

public class Ct108UserSdk {
    public interface Callback {
    }

    public static Callback callback;
    public static String userName;
    public static String shownScreen;

    public static void init(Callback _callback) {
        callback = _callback;
    }

    public static String GetUserName() {
        return userName;
    }

    public static void ShowModifyNameDialog() {
        shownScreen = "ModifyName";
    }

    public static void ShowUserCenter() {
        shownScreen = "UserCenter";
    }

    public static void ShowModifySexDialog() {
        shownScreen = "ModifySex";
    }

    public static void ShowModifyPasswordDialog() {
        shownScreen = "ModifyPassword";
    }

    public static void ShowBindUnbindPhoneDialog() {
        shownScreen = "BindUnbindPhone";
    }

    public static void ShowUnbindPhoneDialog() {
        shownScreen = "UnbindPhone";
    }
}
