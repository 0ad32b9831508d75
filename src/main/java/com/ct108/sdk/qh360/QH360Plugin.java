/*
 * Connects the Matrix game-center SDK to the plugin protocol. It initializes the SDK and a
 * broadcast receiver, then launches the SDK's login, switch, exit, payment, real-name and
 * anti-addiction screens through ContainerActivity intents, and sends the account dialogs to
 * Ct108UserSdk. After a login, the token becomes the session id, and a background HTTP request
 * turns it into the user id kept in qhuid. A separate broadcast marks the ctwl login; once both
 * the lookup and that broadcast have arrived, in either order, one "enterServer" stat event is
 * sent on the main thread. InitInActivity must run first, because later calls use the context it
 * stores.
 */
package com.ct108.sdk.qh360;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ct108.plugin.AppProtocol;
import com.ct108.plugin.ConfigInfo;
import com.ct108.plugin.PluginProtocol;
import com.ct108.plugin.TcyPlugin;
import com.ct108.plugin.TcyPluginWrapper;
import com.ct108.plugin.callback.LogoutCallback;
import com.ct108.sdk.usercenter.Ct108UserSdk;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class QH360Plugin extends PluginProtocol 
{
	/**
	 * Static, like qhuid and sessionId, so login state and ids are shared by every instance of the
	 * plugin; only a login success sets them, and this class never clears them.
	 */
	static boolean isLogin = false;
	boolean isInitSuccess = false;
	/**
	 * Written by the lookup's background thread and read by the receiver, hence volatile; true
	 * once the user id lookup for the current login has finished.
	 */
	volatile boolean isCompleted = false;
	/**
	 * Set when the ctwl login broadcast carries resultCode 1; nothing in this class clears it, so
	 * later logins reuse it.
	 */
	volatile boolean isCtwlLogin = false;
	/**
	 * Checked and set inside main-thread runnables, so the two paths that can report enterServer
	 * send it only once per login.
	 */
	boolean isEnterServer = false;
	boolean usePluginExit = false;
	static String qhuid;
	static String sessionId;
	Context context;
	/**
	 * Lets destroy skip unregistering a receiver that was never registered.
	 */
	private boolean isRegisterReceiver;
	
	@Override
	public void InitInActivity(final Context con, ConfigInfo configInfo) 
	{
		// Kept for SDK calls, receiver unregistering and finishing the activity on exit; the cast
		// below requires it to be an Activity.
		context = con;
		Ct108UserSdk.init(new UserSdkCallback());
		Matrix.init((Activity) con, matrixCallBack);
        // The action is the package name plus ".SDK", and onReceive checks the same string, so a
        // broadcaster must use exactly this action.
        IntentFilter mFilter = new IntentFilter(con.getPackageName()+".SDK");
        con.registerReceiver(mLoginSuccessReceiver, mFilter);
        isRegisterReceiver = true;
        Log.i("qh360", JsonUtils.getValue(context, "usePluginExit"));
        // Only the value "1" turns on plugin-managed exit; it also sets the SDK's kill-app tag,
        // and waitingForExit then passes the confirm to the callback instead of killing the
        // process itself.
        if(JsonUtils.getValue(context, "usePluginExit").equals("1")) {
        	Log.i("qh360","true");
        	usePluginExit = true;
        	Matrix.setKillAppTag(true);
        } else {
        	Log.i("qh360","false");
        	usePluginExit = false;
        }
	}

	@Override
	public void InitInStartActivity(Activity context, ConfigInfo configInfo) 
	{
	}

	@Override
	public String getUserId() 
	{
		return qhuid;
	}

	@Override
	public String getUserName() 
	{
		return Ct108UserSdk.GetUserName();
	}

	@Override
	public boolean isLogined() 
	{
		return isLogin;
	}
	
	/**
	 * Any orientation other than landscape or portrait is treated as portrait, so an undefined
	 * orientation returns false.
	 */
	public static boolean isLandscape(Context ctx) {
 	  Configuration config = ctx.getResources().getConfiguration();
 	  int orientation = config.orientation;
 	  if (orientation != Configuration.ORIENTATION_LANDSCAPE
 	        && orientation != Configuration.ORIENTATION_PORTRAIT) {
 	    orientation = Configuration.ORIENTATION_PORTRAIT;
 	  }

 	  return orientation == Configuration.ORIENTATION_LANDSCAPE;
 	}
	
	/**
	 * Login and account switch build the same intent; only function_code differs, 258 for a switch
	 * and 257 otherwise.
	 */
	private Intent getAccountIntent(boolean isSwitch) 
    {
		Intent intent = new Intent(TcyPluginWrapper.getTopContext(), ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandscape(TcyPluginWrapper.getTopContext()));
        intent.putExtra("login_bg_transparent", true);

        intent.putExtra("response_type", "code");
        intent.putExtra("hide_wellcom", true);
        intent.putExtra("show_dlg_on_failed_autologin", true);
        intent.putExtra("autologin_noui", true);
        intent.putExtra("ui_background_pictrue", "");
        intent.putExtra("ui_background_picture_in_assets", "");
        
        if(isSwitch) {
        	intent.putExtra("function_code", 258);
        } else {
        	intent.putExtra("function_code", 257);
        }
        return intent;
    }
	
	/**
	 * Shared by login and accountSwitch. It stores the token as the session id, then starts the
	 * user id lookup, whose callback runs on the AsyncTask's background thread; that is why the
	 * enterServer report is posted to the main thread.
	 */
	OnLoginSuccessedListener loginSuccessedListener = new OnLoginSuccessedListener() 
	{
        @Override
        public synchronized void OnLoginSuccessed(String token) 
        {
            sessionId = token;
            isLogin = true;
            // A new login resets isEnterServer and isCompleted so the next completed quid lookup
            // and ctwl login report "enterServer" again, with the new user's id.
            isEnterServer = false;
            isCompleted = false;
            HttpRequestQuid request = new HttpRequestQuid(token, new GetQuidCallback() 
            {
				public void onCompleted(String quid) 
				{
					qhuid = quid;
					isCompleted = true;
					Log.d("360SDK", "onCompleted");
					// If the ctwl broadcast came first, this lookup is the second event and sends
					// enterServer; otherwise the receiver sends it when the broadcast arrives.
					if(isCtwlLogin) {
						TcyPluginWrapper.runOnMainThread(new Runnable() 
				  		{
				              @Override
				              public void run() 
				              {
				            	  if(!isEnterServer) {
				              		doSdkGetUserInfoByCP("enterServer");
				              		isEnterServer = true;
				            	  }
				              }

				        });
					}
				}
			});
            // Runs asynchronously; until it completes, getUserId returns the previous user's id,
            // or null before any lookup.
            request.execute();
        }

    };

	@Override
	public void login() 
	{
		Intent intent = getAccountIntent(false);
		// Uses the context stored at init, while accountSwitch launches from the top context.
		Matrix.execute(context, intent, new QH360LoginResponse(loginSuccessedListener));
	}

	@Override
	public void logout() 
	{
		
	}
	
	@Override
	public void waitingForExit(final LogoutCallback callback) 
	{
		// The exitServer event is only queued on the main thread here, while the exit screen
		// launches at once; it is sent only if a ctwl login was reported.
		TcyPluginWrapper.runOnMainThread(new Runnable() 
  		{
              @Override
              public void run() 
              {
              		if(isCtwlLogin) {
            	  		doSdkGetUserInfoByCP("exitServer");
              		}
              }

        });
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape(TcyPluginWrapper.getTopContext()));
		bundle.putString("ui_background_pictrue","");
		bundle.putInt("function_code", 2050);

		Intent mIntent = new Intent(TcyPluginWrapper.getTopContext(), ContainerActivity.class);
		mIntent.putExtras(bundle);
		Matrix.invokeActivity(TcyPluginWrapper
				.getTopContext(), mIntent, new IDispatcherCallback() {
			public void onFinished(final String data) {
				try {
					JSONObject json = new JSONObject(data);
					// A which of 0 cancels, 1 reports an other-event after a one-second delay, and
					// 2 confirms exit; any other value does nothing.
					int which = json.getInt("which");
					if (which == 0) {
						callback.onCancel();
					} else if (which == 1) {
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							public void run() {
								callback.onOtherEvent(true, "进入论坛", null);
							}
						}, 1000);
					} else if (which == 2) {
						if(usePluginExit) {
							Log.i("qh360","usePluginExit");
							callback.onConfirm();
						} else {
							Log.i("qh360","no usePluginExit");
							((Activity)context).finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						
					}
				} catch (Exception e) {
					// A result that is not JSON, or that lacks "which", ends the process.
					System.exit(0);
				}
			}
		});
	}

	@Override
	public void accountSwitch() 
	{
		Intent intent = getAccountIntent(true);
		// The same listener handles the new token, so a switch resets the enterServer state just
		// as a login does.
		Matrix.invokeActivity(TcyPluginWrapper.getTopContext(), intent, new QH360LoginResponse(loginSuccessedListener));
	}
	
	 @Override
	 public void destroy() 
	 {
		 // Unregister errors are swallowed so the SDK teardown below still runs.
		 try {
			 if(isRegisterReceiver) {
				 context.unregisterReceiver(mLoginSuccessReceiver);
			 }
		 }catch(Exception e) {
			 
		 }
		 // Matrix.destroy is called only after the SDK has reported function code 2091 through
		 // matrixCallBack.
		 if(isInitSuccess) {
			 Log.i("qh360", "destroy");
			 Matrix.destroy(context);
		 }
	 }

	@Override
	public void moreGame() 
	{
		
	}
	
	@Override
	public String getSessionID()
	{
		return sessionId;
	}
	
	@Override
	public boolean isMusicEnabled()
	{
		return true;
	}
	
	/**
	 * Handles SDK-initiated events: 258 starts an account switch as if the app had asked for one,
	 * 2091 marks init success, and other codes are ignored.
	 */
	protected CPCallBackMgr.MatrixCallBack matrixCallBack = new CPCallBackMgr.MatrixCallBack() 
	{
		public void execute(Context context, int functionCode, String resultMsg) 
		{
			if(functionCode == 258) {
				accountSwitch();
			} else if(functionCode == 2091) {
				isInitSuccess = true;
				Log.i("qh360", "isInitSuccess");
				//初始化成功
			}
		}
	};

	@Override
	public void OnPayOrder(Hashtable<String, String> info) 
	{
		Log.d("360SDK", "PAY");
		// Copies order fields from info into the SDK's bundle keys; each source key but App_name
		// has a res_client_ prefix, and a missing key is put as null.
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandscape(TcyPluginWrapper.getTopContext()));
		bundle.putString("qihoo_user_id",
				info.get("res_client_qihoo_user_id"));
		bundle.putString("amount",
				info.get("res_client_amount"));
		bundle.putString("rate",
				info.get("res_client_rate"));
		bundle.putString("product_name",
				info.get("res_client_product_name"));
		bundle.putString("product_id",
				info.get("res_client_product_id"));
		bundle.putString("notify_uri", info.get("res_client_notify_uri"));
		bundle.putString("app_name",
				info.get("App_name"));
		bundle.putString("app_user_name",
				info.get("res_client_app_user_name"));
		bundle.putString("app_user_id",
				info.get("res_client_app_user_id"));
		bundle.putString("app_order_id", info.get("res_client_app_order_id"));
		bundle.putInt("function_code", 1025);
		Intent mIntent = new Intent(TcyPluginWrapper.getTopContext(), ContainerActivity.class);
		mIntent.putExtras(bundle);
		Matrix.invokeActivity(TcyPluginWrapper
				.getTopContext(), mIntent, new IDispatcherCallback() {
			public void onFinished(String result) {
				// state starts at 2, so unknown codes and parse failures report 2. Example:
				// error_code 0 gives 1, 1 gives 2, -1 gives 4, and 5 stays 2.
				int state = 2;
				// Stays empty if parsing fails before error_msg is read.
				String errmsg = "";
				try {
					JSONObject json = new JSONObject(result);
					int error_code = Integer.parseInt(json.get("error_code").toString());
					errmsg = json.getString("error_msg");
					switch (error_code) {
						case 0:
							state = 1;
							break;
						case 1:
							state = 2;
							break;
						case -1:
							state = 4;
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reported for every result, failures included.
				TcyPlugin.getInstance().onChannelPayed(state, errmsg, null);
			}
		});
	}

	@Override
	public void realNameRegister(final RealNameRegisterCallback callback) 
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape(TcyPluginWrapper.getTopContext()));
		bundle.putString("qihoo_user_id", qhuid);
		bundle.putString("ui_background_pictrue","");
		bundle.putInt("function_code", 260);

		Intent mIntent = new Intent(TcyPluginWrapper.getTopContext(), ContainerActivity.class);
		mIntent.putExtras(bundle);
		Matrix.invokeActivity(TcyPluginWrapper.getTopContext(), mIntent, new IDispatcherCallback() {

			public void onFinished(String response) {
				// Fires for any response; its content is not read.
				callback.onCallback();
			}
		});
	}

	@Override
	public void antiAddictionQuery(final AntiQueryCallback callback) 
	{
		Bundle bundle = new Bundle();
		// Passes the stored token and user id, either of which is null until a login and its
		// lookup have finished.
		bundle.putString("access_token", sessionId);
		bundle.putString("qihoo_user_id", qhuid);
		bundle.putInt("function_code", 2052);
		Intent mIntent = new Intent(TcyPluginWrapper.getTopContext(), ContainerActivity.class);
		mIntent.putExtras(bundle);
		Matrix.execute(context, mIntent,
				new AntiAddictionQueryCallback(callback));
	}

	@Override
	public void modifyName() 
	{
		// This and the following account dialogs go to Ct108UserSdk, not the Matrix SDK.
		Ct108UserSdk.ShowModifyNameDialog();
	}
	
	@Override
	public void enterPlatform() 
	{
		Ct108UserSdk.ShowUserCenter();
	}
	
	@Override
	public void modifySex() 
	{
		Ct108UserSdk.ShowModifySexDialog();
	}
	
	@Override
	public void modifyPassword() 
	{
		Ct108UserSdk.ShowModifyPasswordDialog();
	}
	
	@Override
	public void bindunbindPhone() 
	{
		Ct108UserSdk.ShowBindUnbindPhoneDialog();
	}
	
	@Override
	public void unbindPhone() 
	{
		Ct108UserSdk.ShowUnbindPhoneDialog();
	}
	
	/**
	 * Sends a stat event for the current user; type is "enterServer" or "exitServer".
	 */
	protected void doSdkGetUserInfoByCP(String type) 
	{
		Log.d("360SDK",type);
		Log.d("360SDK",qhuid+"");
		Log.d("360SDK",System.currentTimeMillis()/1000+"");
		Log.d("360SDK",context.getPackageName());
		Log.d("360SDK",AppProtocol.getInstance().getUserSex()+"");
		String sex = null;
		// User sex 0 maps to the first label, and any other value maps to the second.
		if(AppProtocol.getInstance().getUserSex() == 0) {
			sex = "男"; 
		} else {
			sex = "女";
		}

		
        HashMap<String, String> eventParams = new HashMap<String, String>();  
        // Zone, profession, level, power and vip are fixed values; only role id, role name, type
        // and gender vary.
        eventParams.put("zoneid", "0");
        eventParams.put("zonename", "无");
        eventParams.put("roleid", getUserId());
        eventParams.put("rolename", getUserName());
        eventParams.put("type", type);
        eventParams.put("professionid", "0");
        eventParams.put("profession", "无");
        eventParams.put("gender", sex);
        eventParams.put("rolelevel", "0");
        eventParams.put("power", "无帮派");
        eventParams.put("vip", "0");
        Matrix.statEventInfo(context, eventParams);
	}
	
	 /**
	  * Registered in InitInActivity and unregistered in destroy; it receives the ctwl login
	  * result.
	  */
	 BroadcastReceiver mLoginSuccessReceiver = new BroadcastReceiver() 
	 {
         @Override
         public void onReceive(Context context, Intent intent) 
         {
        	 Log.d("360SDK","onReceive");
        	 // Intents with any other action are ignored.
        	 if (intent.getAction().equals(context.getPackageName() + ".SDK"))
        	 {
        		// resultCode defaults to 2 when absent, so only an explicit 1 counts as a successful
        		// ctwl login.
        		int resultCode = intent.getIntExtra("resultCode", 2);
        		
        		if (resultCode == 1)
                {
        			//ctwl登陆成功
        			Log.d("360SDK", "ctwl login success");
        			isCtwlLogin = true;
                	// If the id lookup already finished, this broadcast is the second event and
                	// sends enterServer; otherwise the lookup's callback sends it.
                	if(isCompleted) {
                   	  TcyPluginWrapper.runOnMainThread(new Runnable() 
                   	  	{
                              @Override
                              public void run() 
                              {
                            	  if(!isEnterServer) {
                            		  doSdkGetUserInfoByCP("enterServer");
                            		  isEnterServer = true;
                            	  }
                              }

                        });
                	}
                }
        	 }
         }
     };
     /**
      * A static nested class holds no reference to the plugin; its result goes out only through
      * the callback.
      */
     private static class HttpRequestQuid extends AsyncTask<Void, Void, Void> 
 	 {
     	String qToken;
     	GetQuidCallback qcallback;
     	
     	public HttpRequestQuid(String _qToken, GetQuidCallback _qcallback) 
     	{
     		qToken = _qToken;
     		qcallback = _qcallback;
     	}
     	
     	protected Void doInBackground(Void... params) 
     	{
     		// Asks the account service for the user's profile, passing the login token as
     		// access_token.
     		String url = "https://openapi.360.cn/user/me.json?access_token="+ qToken;
     		HttpGet getMethod = new HttpGet(url);
     		HttpClient httpClient = new DefaultHttpClient();
     		try {
     			HttpResponse response = httpClient.execute(getMethod);
     			String result = EntityUtils.toString(response.getEntity(), "utf-8");
     			JSONObject json = new JSONObject(result);
     			// The callback runs only when the JSON has an id; errors and responses without one
     			// leave it uncalled, so isCompleted stays false for this login.
     			if(json.has("id"))
     			{
     				qcallback.onCompleted(json.getString("id"));
     			}
     		} 
     		catch (Exception e) 
     		{
     			e.printStackTrace();
     		}
     		finally
     		{
     			// Shuts down the client on every path, success or failure.
     			httpClient.getConnectionManager().shutdown();
     		}
     		return null;
     	}
  	 }
     /**
      * Receives the user id from HttpRequestQuid on that task's background thread.
      */
     public interface GetQuidCallback 
  	 {
		 void onCompleted(String quid);
      }
}
