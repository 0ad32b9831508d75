package com.ct108.sdk.qh360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ct108.plugin.ConfigInfo;
import com.ct108.plugin.TcyPlugin;
import com.ct108.plugin.TcyPluginWrapper;
import com.ct108.sdk.usercenter.Ct108UserSdk;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.openapi.UserInfoServer;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host framework's part, in short: run with mvn test -Dtest=QH360PluginExample. */
@RunWith(RobolectricTestRunner.class)
public class QH360PluginExample {
    @Test
    public void run() throws Exception {
        // the game's activity, its signed-in user-center name and the user-info server
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The top activity and the user-center name must be set before the plug-in starts.
        // getUserName reports that name.
        TcyPluginWrapper.setTopContext(game);
        Ct108UserSdk.userName = "player";
        // The server starts once per JVM. The token registered here is the one the login answer
        // below carries, so the quid lookup finds an id.
        UserInfoServer.start();
        UserInfoServer.register("example-token", "example-quid");
        // the quid lookup runs at once, so the steps below read in order
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        QH360Plugin plugin = new QH360Plugin();
        plugin.InitInActivity(game, new ConfigInfo());
        System.out.println("init success: " + plugin.isInitSuccess + ", usePluginExit: " + plugin.usePluginExit);

        plugin.login();
        // the person at the 360 login screen signs in
        Matrix.answer("{\"errno\":0,\"data\":{\"access_token\":\"example-token\"}}");
        // the user center reports its own login
        game.sendBroadcast(new Intent(game.getPackageName() + ".SDK").putExtra("resultCode", 1));
        // Drains the main-thread work that the login answer and the broadcast queued, so the
        // session and user id printed below are set.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("session: " + plugin.getSessionID() + ", user id: " + plugin.getUserId()
                + ", user name: " + plugin.getUserName());
        System.out.println("event: " + Matrix.events);

        Hashtable<String, String> order = new Hashtable<>();
        // The order carries the user id the lookup found. Every payment is answered at once,
        // unpaid unless setPayResult changed it.
        order.put("res_client_qihoo_user_id", plugin.getUserId());
        order.put("res_client_amount", "100");
        order.put("res_client_app_order_id", "example-order");
        plugin.OnPayOrder(order);
        // Unpaid is reported as pay state 2.
        System.out.println("pay state: " + TcyPlugin.getInstance().payState + " (" + TcyPlugin.getInstance().payMessage + ")");
    }
}
