/*
 * Robolectric tests that drive QH360Plugin through the Matrix SDK class, the user-center SDK and a
 * local HTTPS user-info server. setUp resets the plugin's static login state and the Matrix
 * statics, registers two token-to-quid pairs, makes AsyncTask work run inline, and initialises a
 * fresh plugin on a new activity. Tests stand in for the person at a 360 screen with
 * Matrix.answer, which calls the callback of the last screen opened. They stand in for the user
 * center's login with a broadcast to packageName + ".SDK", then idle the main looper. Opened
 * screens are read back as started intents whose function_code tells them apart.
 */
package com.ct108.sdk.qh360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.ct108.plugin.AppProtocol;
import com.ct108.plugin.ConfigInfo;
import com.ct108.plugin.TcyPlugin;
import com.ct108.plugin.TcyPluginWrapper;
import com.ct108.plugin.callback.LogoutCallback;
import com.ct108.sdk.usercenter.Ct108UserSdk;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.openapi.UserInfoServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class QH360PluginTest {
    private Activity activity;
    private QH360Plugin plugin;
    /**
     * Records each callback outcome in order, so a test can compare the whole sequence, for
     * example List.of("cancel", "true 进入论坛 null").
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // These QH360Plugin fields are static and outlive a single test, so without this reset one
        // test's login would leak into the next.
        QH360Plugin.isLogin = false;
        QH360Plugin.qhuid = null;
        QH360Plugin.sessionId = null;
        // Matrix keeps its events, destroyed flag and pay answer in statics, so they are reset
        // here too; AppProtocol's user sex is not, which is why each gender test sets it.
        Matrix.events.clear();
        Matrix.destroyed = false;
        Matrix.setPayResult(Matrix.UNPAID);
        // start returns at once if the server already runs, and registrations go into a static
        // map, so repeating both for every test is harmless.
        UserInfoServer.start();
        UserInfoServer.register("token-1", "quid-1");
        UserInfoServer.register("token-2", "quid-2");
        Ct108UserSdk.userName = "player";
        // Runs AsyncTask work, such as the quid lookup, on the calling thread, so the user id is
        // known by the time the next step runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same activity is both the top context and the init context, so screen() finds every
        // screen the plugin opens among this activity's started intents.
        TcyPluginWrapper.setTopContext(activity);
        plugin = new QH360Plugin();
        plugin.InitInActivity(activity, new ConfigInfo());
    }

    /**
     * Runs everything queued on the main looper so far, such as delivered broadcasts and runnables
     * posted through TcyPluginWrapper.runOnMainThread.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the last call opened. */
    private Intent screen() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // screen opened. Reading one screen twice gets null and fails at getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A successful 360 login answer carrying the given token; idling afterwards lets posted
     * follow-up work run.
     */
    private void answerLogin(String token) {
        Matrix.answer("{\"errno\":0,\"data\":{\"access_token\":\"" + token + "\"}}");
        idle();
    }

    /**
     * The user center's login report. The tests show that resultCode 1 counts as a login and 2
     * does not.
     */
    private void ctwlLogin(int resultCode) {
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".SDK").putExtra("resultCode", resultCode));
        idle();
    }

    /**
     * onOtherEvent is recorded as "handled event extra", so a null extra appears as the word null.
     */
    private LogoutCallback exitCallback() {
        return new LogoutCallback() {
            public void onConfirm() { answers.add("confirm"); }
            public void onCancel() { answers.add("cancel"); }
            public void onOtherEvent(boolean handled, String event, Hashtable<String, String> extra) {
                answers.add(handled + " " + event + " " + extra);
            }
        };
    }

    @Test
    public void initInActivityInitialisesMatrixAndRegistersTheReceiver() {
        assertTrue(plugin.isInitSuccess);
        assertFalse(plugin.usePluginExit);
        // killAppTag stays null, which shows init never called Matrix.setKillAppTag.
        assertNull(Matrix.killAppTag);
        assertTrue(shadowOf(activity.getApplication())
                .hasReceiverForIntent(new Intent(activity.getPackageName() + ".SDK")));
    }

    @Test
    public void loginOpensTheLoginScreenAndLooksUpTheUserId() {
        plugin.login();
        Intent intent = screen();
        // Function code 257 opens the login screen.
        assertEquals(257, intent.getIntExtra("function_code", 0));
        assertFalse(intent.getBooleanExtra("screen_orientation", true));
        assertEquals("code", intent.getStringExtra("response_type"));
        // The token becomes the session ID, and quid-1 is what the user-info server answers for
        // token-1. The user name comes from Ct108UserSdk.userName ("player").
        answerLogin("token-1");
        assertTrue(plugin.isLogined());
        assertEquals("token-1", plugin.getSessionID());
        assertEquals("quid-1", plugin.getUserId());
        assertEquals("player", plugin.getUserName());
    }

    @Test
    public void closedLoginLogsInNobody() {
        plugin.login();
        // No idle is needed, because QH360LoginResponse handles errno -1 synchronously and calls
        // nothing.
        Matrix.answer("{\"errno\":-1}");
        assertFalse(plugin.isLogined());
        assertNull(plugin.getSessionID());
    }

    @Test
    public void unknownTokenGivesNoUserIdAndNoEvent() {
        plugin.login();
        // "unknown" is not registered, so the server answers 400 and no user id is stored. The
        // plugin still counts as logged in, but even after the user center's login no enterServer
        // event is sent.
        answerLogin("unknown");
        ctwlLogin(1);
        assertTrue(plugin.isLogined());
        assertNull(plugin.getUserId());
        assertTrue(Matrix.events.isEmpty());
    }

    @Test
    public void enterServerIsSentOnceWhenTheQuidLookupEndsLast() {
        // Sex 0 is reported as "男" and 1 as "女", as the next test shows.
        AppProtocol.getInstance().setUserSex(0);
        ctwlLogin(1);
        // A user center login before any 360 login sends nothing.
        assertTrue(Matrix.events.isEmpty());
        plugin.login();
        answerLogin("token-1");
        ctwlLogin(1);
        // Once the quid is known, a further user center login gives exactly one enterServer event.
        // Its roleid is the quid and its rolename is the user-center name.
        assertEquals(1, Matrix.events.size());
        assertEquals("enterServer", Matrix.events.get(0).get("type"));
        assertEquals("quid-1", Matrix.events.get(0).get("roleid"));
        assertEquals("player", Matrix.events.get(0).get("rolename"));
        assertEquals("男", Matrix.events.get(0).get("gender"));
    }

    @Test
    public void enterServerIsSentOnceWhenTheCtwlLoginEndsLast() {
        AppProtocol.getInstance().setUserSex(1);
        plugin.login();
        answerLogin("token-1");
        ctwlLogin(2);
        // resultCode 2 sends no event; only the later resultCode 1 does.
        assertTrue(Matrix.events.isEmpty());
        ctwlLogin(1);
        assertEquals(1, Matrix.events.size());
        assertEquals("enterServer", Matrix.events.get(0).get("type"));
        assertEquals("女", Matrix.events.get(0).get("gender"));
    }

    @Test
    public void accountSwitchLogsInAgain() {
        plugin.login();
        answerLogin("token-1");
        plugin.accountSwitch();
        // Account switching opens screen 258, and a new login answer replaces both the session ID
        // and the quid.
        assertEquals(258, screen().getIntExtra("function_code", 0));
        answerLogin("token-2");
        assertEquals("token-2", plugin.getSessionID());
        assertEquals("quid-2", plugin.getUserId());
        // Sending code 258 to the callback the plugin handed to Matrix.init opens the switch
        // screen as well.
        plugin.matrixCallBack.execute(activity, 258, "");
        assertEquals(258, screen().getIntExtra("function_code", 0));
    }

    @Test
    public void exitSendsExitServerAndConfirmFinishesTheActivity() {
        plugin.login();
        answerLogin("token-1");
        ctwlLogin(1);
        plugin.waitingForExit(exitCallback());
        // Exit opens screen 2050. Idling then adds exitServer as the second event, after the
        // enterServer from the earlier user center login.
        assertEquals(2050, screen().getIntExtra("function_code", 0));
        idle();
        assertEquals("exitServer", Matrix.events.get(1).get("type"));
        // which 2 means confirm. It finishes the activity and kills the process without calling
        // the host's callback, which is why answers stays empty.
        Matrix.answer("{\"which\":2}");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void exitCancelAndForumAnswers() {
        plugin.waitingForExit(exitCallback());
        idle();
        // Without a login, exit sends no exitServer event.
        assertTrue(Matrix.events.isEmpty());
        Matrix.answer("{\"which\":0}");
        assertEquals(List.of("cancel"), answers);
        plugin.waitingForExit(exitCallback());
        Matrix.answer("{\"which\":1}");
        // which 1 reports the forum event only after a 1000 ms delay. At 999 ms nothing has
        // arrived yet; one more millisecond delivers onOtherEvent(true, "进入论坛", null).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, answers.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("cancel", "true 进入论坛 null"), answers);
    }

    @Test
    public void payOpensThePayScreenAndReportsUnpaid() {
        String[] fields = {"qihoo_user_id", "amount", "product_name", "app_order_id", "notify_uri"};
        Hashtable<String, String> info = new Hashtable<>();
        for (String field : fields) {
            // Each field is put as res_client_<field> and must come out as a pay-screen extra
            // under the bare name, for example res_client_amount "amount value" becoming extra
            // amount.
            info.put("res_client_" + field, field + " value");
        }
        plugin.OnPayOrder(info);
        Intent intent = screen();
        assertEquals(1025, intent.getIntExtra("function_code", 0));
        for (String field : fields) {
            assertEquals(field + " value", intent.getStringExtra(field));
        }
        // Code 1025 makes Matrix answer at once with its pay result. The default is error_code 1,
        // which maps to pay state 2.
        assertEquals(Integer.valueOf(2), TcyPlugin.getInstance().payState);
    }

    @Test
    public void payErrorCodesMapToStates() {
        // error_code 0 maps to state 1 with the message passed through; error_code "-1", given
        // here as a string, maps to state 4.
        Matrix.setPayResult("{\"error_code\":0,\"error_msg\":\"paid\"}");
        plugin.OnPayOrder(new Hashtable<String, String>());
        assertEquals(Integer.valueOf(1), TcyPlugin.getInstance().payState);
        assertEquals("paid", TcyPlugin.getInstance().payMessage);
        Matrix.setPayResult("{\"error_code\":\"-1\",\"error_msg\":\"failed\"}");
        plugin.OnPayOrder(new Hashtable<String, String>());
        assertEquals(Integer.valueOf(4), TcyPlugin.getInstance().payState);
    }

    @Test
    public void realNameRegisterAnswersTheCallback() {
        plugin.login();
        answerLogin("token-1");
        // Screen 260 carries the quid, and any answer, even "{}", calls the callback once.
        plugin.realNameRegister(() -> answers.add("registered"));
        Intent intent = screen();
        assertEquals(260, intent.getIntExtra("function_code", 0));
        assertEquals("quid-1", intent.getStringExtra("qihoo_user_id"));
        Matrix.answer("{}");
        assertEquals(List.of("registered"), answers);
    }

    @Test
    public void antiAddictionQueryHandsTheStatusOn() {
        plugin.login();
        answerLogin("token-1");
        plugin.antiAddictionQuery(status -> answers.add("status " + status));
        Intent intent = screen();
        assertEquals(2052, intent.getIntExtra("function_code", 0));
        assertEquals("token-1", intent.getStringExtra("access_token"));
        assertEquals("quid-1", intent.getStringExtra("qihoo_user_id"));
        // Both answers reach the same callback, because Matrix keeps the last screen's callback. A
        // normal answer hands on status 1, and an error hands on -1.
        Matrix.answer("{\"error_code\":0,\"content\":{\"ret\":[{\"qid\":\"quid-1\",\"status\":1}]}}");
        Matrix.answer("{\"error_code\":4009911,\"error_msg\":\"error\"}");
        assertEquals(List.of("status 1", "status -1"), answers);
    }

    @Test
    public void userCenterScreensAreAskedFor() {
        List<String> shown = new ArrayList<>();
        for (Runnable call : new Runnable[] {plugin::modifyName, plugin::enterPlatform, plugin::modifySex,
                plugin::modifyPassword, plugin::bindunbindPhone, plugin::unbindPhone}) {
            call.run();
            // shownScreen holds only the last screen asked for, so it is read after each call.
            shown.add(Ct108UserSdk.shownScreen);
        }
        assertEquals(List.of("ModifyName", "UserCenter", "ModifySex", "ModifyPassword", "BindUnbindPhone",
                "UnbindPhone"), shown);
    }

    @Test
    public void destroyUnregistersTheReceiverOnce() {
        plugin.destroy();
        assertFalse(shadowOf(activity.getApplication())
                .hasReceiverForIntent(new Intent(activity.getPackageName() + ".SDK")));
        assertTrue(Matrix.destroyed);
        // No assertion follows: the test passes as long as a second destroy, after the receiver is
        // gone, does not throw.
        plugin.destroy();
    }

    @Test
    public void isLandscapeOnlyInLandscape() {
        // isLandscape is static and reads the given context's configuration, so switching
        // qualifiers is enough to flip its result.
        RuntimeEnvironment.setQualifiers("port");
        assertFalse(QH360Plugin.isLandscape(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(QH360Plugin.isLandscape(RuntimeEnvironment.getApplication()));
    }
}
