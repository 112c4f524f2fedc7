/*
 * Bridges push notifications between Firebase Cloud Messaging and the JavaScript layer of a
 * Cordova app. Each call to execute stores the web view, activity and application context in
 * static fields, and then runs the action. The static entry points used by PushIntentService
 * (store*, handleMessage, forceProcessNotification) depend on those fields. Registration turns a
 * bitmask into sound and badge preferences, checks Google Play Services, fetches the FCM token and
 * reports the outcome by injecting JavaScript. Incoming payloads wait in one static FIFO list
 * until initPush supplies a long-lived callback, which receives the queued entries oldest first.
 * executeJavaScript and checkPlayServices need execute to have run first, because they use the
 * activity it records.
 */
package com.sap.mp.push;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPlugin extends SMPBasePlugin {

	public static final String TAG = "GCM PushPlugin";
	/**
	 * Read and written only through the static accessors. registerForNotificationTypes takes its
	 * sender id as an argument and does not read this field.
	 */
	private static String senderIdString = "";

	/**
	 * Set by every execute call and cleared by onDestroy. isActive reports whether it is set.
	 */
	private static CordovaWebView cordovaWebView;

	private static Context context;	
	private static Activity activity;
	
	/**
	 * Bit values tested against the type mask passed to registerForNotificationTypes. For example,
	 * type 3 (BADGE|SOUND) turns both flags on, and type 4 turns both off.
	 */
	private static final int BADGE = 1;
	private static final int SOUND = 2;
	private static final int ALERT = 4;
	private static final int NONE = 0;
	
	private static final String PLUGIN_LOGGER_ID = "SMP_PUSH_PLUGIN";
	static ClientLogger clientLogger;
	private static CallbackContext pushCallbackContext;

	/**
	 * Set true once JavaScript calls initPush or checkForNotification. initialize and onReset set
	 * it back to false.
	 */
	public static boolean isApplicationReadyForNotificaiton = false;
	/**
	 * Created lazily by getNotificationList. The foreground and background store/read pairs share
	 * this one list.
	 */
	private static ArrayList<String> notificationList;
	
	/**
	 * In-memory copies of the last values set. They serve only as defaults when the preference key
	 * was never written.
	 */
	private static boolean badgeEnabled;
	private static boolean soundEnabled;
	
	private static final String KEY_BADGE_ENABLED  = "key_badge_enabled";
	private static final String KEY_SOUND_ENABLED  = "key_sound_enabled";
	
	private static final int PUSH_PERMISSION_CODE = 100;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Holds the registration task while the POST_NOTIFICATIONS request is pending. The task itself
	 * clears it after running, and a denial clears it too.
	 */
	private Runnable deferredRegistration = null;
	
	/**
	 * The stored preference wins over the field. After a process restart the field is false, so a
	 * value written earlier is still returned.
	 */
	public static boolean getBadgeEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_BADGE_ENABLED, badgeEnabled);
	}

	public static void setBadgeEnabled(Context context, boolean flag) {
		badgeEnabled = flag;		
		// commit writes to disk synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_BADGE_ENABLED, badgeEnabled).commit();
	}

	public static boolean getSoundEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SOUND_ENABLED, soundEnabled);
	}

	public static void setSoundEnabled(Context context, boolean flag) {
		soundEnabled = flag;		
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SOUND_ENABLED, soundEnabled).commit();
	}
	
	public static Context getApplicationContext() {
		return PushPlugin.context;
	}

	private static Activity getActivity() {
		return activity;
	}

	public static void setSenderIdString(String senderIdString) {
		PushPlugin.senderIdString = senderIdString;
	}

	public static String getSenderIdString() {
		return senderIdString;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// clientLogger is static, so the instance initialized most recently supplies the logger
		// for every static method here.
		clientLogger = this.getLogger(PLUGIN_LOGGER_ID);
		isApplicationReadyForNotificaiton  = false;
	}

	private static ArrayList<String> getNotificationList() {
		
		if (notificationList == null) {
			notificationList = new ArrayList < String >();		
		}		
		return notificationList;		
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// The statics are refreshed before dispatch on every action, so the service-side helpers
		// see the current activity and web view.
		cordovaWebView = webView;
		activity = cordova.getActivity();
		context = activity.getApplicationContext();
		
		if (action.equalsIgnoreCase("registerForNotificationTypes")) {
			String sType = data.getString(0);
			String senderID = data.getString(1);
			// A non-numeric first argument makes Integer.parseInt throw NumberFormatException,
			// which is not a JSONException.
			registerForNotificationTypes(Integer.parseInt(sType), senderID, callbackContext);
			return true;
		} else if (action.equalsIgnoreCase("unregisterForNotification")) {
			unregisterForNotification( data.length() > 0  ? data.getString(0) : null , callbackContext);
			return true;
		} else if (action.equalsIgnoreCase("updateWithDeviceToken")) {
			updateWithDeviceToken(data.length() > 0  ? data.getString(0) : null );
			return true;			
		} else if (action.equalsIgnoreCase("initPlugin")) {
			initPlugin(data.length() > 0  ? data.getString(0) : null );
			return true;			
		} else if (action.equalsIgnoreCase("checkForNotification")) {
			checkForNotification( data.length() > 0  ? data.getString(0) : null, callbackContext);
			return true;	
		} else if (action.equalsIgnoreCase("initPush")) {			
						
			// The plugin version defaults to 1 when JavaScript passes no argument.
			initPush(data.length() > 0  ? data.getInt(0) : 1, callbackContext);
			return true;	
		}
		// Actions not matched above are handled by SMPBasePlugin.
		return super.execute(action, data, callbackContext);
	}

	@Override
	public void onReset(){		
		// Dropping the push callback stops delivery until initPush runs again, and later entries
		// stay queued.
		isApplicationReadyForNotificaiton = false;
		pushCallbackContext = null;
	}


	/**
	 * Records the version on PushIntentService and keeps the callback for repeated results. It
	 * then drains the queue. readBackgroundNotification removes the oldest entry, or returns an
	 * empty string when the queue is empty, and sendNotfication ignores that. The loop then sends
	 * the remaining entries in arrival order.
	 */
	public void initPush(int pluginVersion, CallbackContext callbackContext) {
		clientLogger.logDebug("PUSH: InitPush Called");
		PushIntentService.pluginVersion = pluginVersion;
		isApplicationReadyForNotificaiton = true;
		pushCallbackContext = callbackContext;
		sendNotfication(readBackgroundNotification());
		while (!getNotificationList().isEmpty()){
			sendNotfication(readNotification());
		}
	}
	
	
	/**
	 * Null or empty input sends nothing. A payload that parses as a JSON object goes out as an
	 * object, and any other text goes out as a plain string. keepCallback lets the same callback
	 * receive later notifications.
	 */
	public static void sendNotfication(String data) {
		if ((data != null) && (data.length() > 0)) {
			try {
				clientLogger.logDebug("PUSH: Sending Notification to Javascript");
				if (pushCallbackContext != null) {
					JSONObject msg = new JSONObject(data);
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
					pluginResult.setKeepCallback(true);
					pushCallbackContext.sendPluginResult(pluginResult);
				}
			} catch (JSONException e) {			
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
				pluginResult.setKeepCallback(true);
				pushCallbackContext.sendPluginResult(pluginResult);
			}
	
		} 
	}
	
	public void initPlugin(String alertMsg) {}

	public void checkForNotification(String alertMsg, CallbackContext callbackContext) {
	    isApplicationReadyForNotificaiton  = true;
		// The oldest entry goes back through this one-shot callback. Any others go through the
		// push callback, which is only set by initPush; until then they stay queued.
		callbackContext.success(readBackgroundNotification());
		while (pushCallbackContext != null && !getNotificationList().isEmpty()){
			sendNotfication(readNotification());
		}		
	}

	/**
	 * Does nothing until initPush has set the push callback. After that it sends everything
	 * queued, oldest first.
	 */
	public static void forceProcessNotification() {		
		while (pushCallbackContext != null && !getNotificationList().isEmpty()){			
			sendNotfication(readNotification());
		}
	}

	public void updateWithDeviceToken(String deviceToken) {
		onBoardDevice(deviceToken, context);
	}

	/**
	 * Wraps registration in a Runnable. Below Android 13 it runs at once on the UI thread. On 13
	 * and later it runs immediately only if POST_NOTIFICATIONS is already granted. Otherwise it
	 * waits for onRequestPermissionResult.
	 */
	public void registerForNotificationTypes(final int type, final String senderID, final CallbackContext callbackContext) {
		
		Runnable registrationTask = new Runnable() {
			
			@Override
			public void run() {
				
				Log.d(TAG, "Processing Notification");
				clientLogger.logDebug("Processing Notification");
				// For example, type 2 enables sound and disables badges. Both preferences are
				// rewritten on every registration.
				if ((type & SOUND) != 0) {				
					setSoundEnabled(context, true);
				} else {
					setSoundEnabled(context, false);
				}
				
				if ((type & BADGE) != 0) {
					setBadgeEnabled(context, true);
				} else {
					setBadgeEnabled(context, false);
				}
				
				try {	
				
					// The sender id is only null-checked. getToken uses the app's default Firebase
					// configuration.
					if(senderID != null) {
						
						if(checkPlayServices()) {	// Check Google Play Services before requesting the FCM token.
						
							// The token arrives asynchronously, after run has returned and cleared
							// deferredRegistration. When checkPlayServices returns false, no
							// success or failure call reaches JavaScript from this path.
							FirebaseMessaging.getInstance().getToken()
					        .addOnCompleteListener(new OnCompleteListener<String>() {
					            @Override
					            public void onComplete(Task<String> task) {
					                // A failed task is only logged here. The failure listener
					                // below reports it to JavaScript.
					                if (!task.isSuccessful()) {
					                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
					                    return;
					                }

					                // Get new FCM registration token
					                String token = task.getResult();

					                // A non-empty token is sent to JavaScript twice: first as
					                // RegisterSuccess, then as a device-token update for settings.
					                if (token != null && !token.equals("")) {
					                		handleRegistrationSuccess(getApplicationContext(), token);
					                    Log.v(TAG, "Registered: " + token);
					                		onBoardDevice(token, context);
					                }
					            }
					        }).addOnFailureListener(new OnFailureListener() {
					             	@Override
					             	public void onFailure(Exception e) {
					             		Log.e(TAG, "Failed to get the token : "+ e.getLocalizedMessage());
					             		handleRegistrationError(context, "Failed to get the token");
					             	}
					         
					        });
						}					
					} else {
						handleRegistrationError(context, "GCM Sender id is null");
					}
				} catch (IllegalStateException e) {
					// Only an IllegalStateException thrown synchronously inside the try reaches
					// this handler. JavaScript receives it as a missing-library error.
					handleRegistrationError(context, "Device doesn\\'t contain all the required libraries");
				}
				deferredRegistration = null;
			}
		};
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			cordova.getActivity().runOnUiThread(registrationTask);
		else {		
			
			if(PermissionHelper.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
				cordova.getActivity().runOnUiThread(registrationTask);
			}
			else {				
				deferredRegistration = registrationTask;
				// Tells JavaScript that a permission prompt is open. The result handler flips the
				// state back for any outcome.
				executeJavaScript("sap.Push.flipPushGrantingState(true)");
				PermissionHelper.requestPermission(this, PUSH_PERMISSION_CODE, Manifest.permission.POST_NOTIFICATIONS);
			}
		}
		
	}
	
	@Override
	public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) throws JSONException {
		// Other request codes are ignored. A grant with a task pending runs that task after a
		// toast. A denial, an empty result array (for example a dismissed prompt) or no pending
		// task clears the deferral and reports an error.
		if(requestCode == PUSH_PERMISSION_CODE) {
			executeJavaScript("sap.Push.flipPushGrantingState(false)");
			
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && deferredRegistration != null) {
				android.widget.Toast.makeText(cordova.getContext(), "Start registration", android.widget.Toast.LENGTH_LONG).show();
				cordova.getActivity().runOnUiThread(deferredRegistration);				
			}
			else {
				deferredRegistration = null;
				cordova.getActivity().runOnUiThread(() -> handleRegistrationError(context, "Post permission not granted"));
			}
		}
	}
	
	 /**
	  * Queries availability with the application context and always asks the activity to make Play
	  * Services available. A non-SUCCESS code shows a resolution dialog when the error is
	  * user-resolvable and returns false. A NullPointerException, such as from a missing context
	  * or activity, is swallowed and yields false.
	  */
	 public static boolean checkPlayServices() {
		    int resultCode;		    
		    
		    boolean isAvailable = false;		    
		    try {					
		    		
		    	resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
		    	
		    	GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(getActivity());
		    	 
		        if (resultCode != ConnectionResult.SUCCESS) {
		            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
		            	GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode,
		                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
		            } else {
		                Log.i(TAG, "This device is not supported.");
		               
		            }
		            return false;
		        } else {
		        	isAvailable = true;
		        }
		       
		    } catch(NullPointerException ne) {}
		    return isAvailable;
		    
	}

	/**
	 * Reports success to the caller after logging. Nothing is sent to Firebase, and gcmId is not
	 * read.
	 */
	public void unregisterForNotification(String gcmId, CallbackContext callbackContext) {
		
		Log.d(TAG, "Unregister Notification");
		clientLogger.logDebug("Unregister Notification");
		callbackContext.success("Successfully Unregistered from remote notification");		
	}

	public static void handleRegistrationSuccess(Context context, String registrationId) {
		// The value is placed between single quotes in the script text, so it reaches JavaScript
		// as a string literal.
		executeJavaScript("sap.Push.RegisterSuccess('" + registrationId + "')");
	}
	
	public static void handleRegistrationError(Context context, String errorId) {
		
		executeJavaScript("sap.Push.RegisterFailed('" + errorId + "')");	
	}
	
	
	public static void onBoardDevice(String deviceToken, Context context) {
		// Passes the token into the settings module's updateDeviceToken through the same
		// quoted-literal injection.
		executeJavaScript("sap.Settings.updateDeviceToken('" + deviceToken + "')");	
	}

	/**
	 * Forwards only while the service is in the foreground, an activity is known and initPush has
	 * set the push callback. It sends the oldest queued entry, not this bundle.
	 */
	public static void handleMessage(Context context, Bundle bundle, PushIntentService pushService) {
		bundle.getString("collapse_key");
		clientLogger.logDebug("PUSH: Notification Received");		
		if(pushService.isInForeground()) {
			if (getActivity() != null && pushCallbackContext != null) {
				sendNotfication(readNotification());
			}			
		}
	}
	
	/**
	 * Appends to the shared list. Delivery happens later, through initPush, checkForNotification,
	 * forceProcessNotification or handleMessage.
	 */
	public static void storeNotification(String content) {
		getNotificationList().add(content);
	}

	/**
	 * Returns an empty string on an empty queue rather than null. sendNotfication treats that as
	 * nothing to send.
	 */
	private static String readNotification() {
		if (getNotificationList().isEmpty()) return ""; 
		return getNotificationList().remove(0);
	}
	

	/**
	 * Uses the same list and order as storeNotification. For example, storing background "A" and
	 * then "B" means readNotification returns "A" first.
	 */
	public static void storeBackgroundNotification(String content) {
		getNotificationList().add(content);
	}

	public static String readBackgroundNotification() {
		if (getNotificationList().isEmpty()) return ""; 
		return getNotificationList().remove(0);
	}

	/**
	 * Moves to the UI thread, then posts to the web view's queue. loadUrl with the javascript:
	 * scheme evaluates the command in the loaded page. It needs activity and cordovaWebView, which
	 * are set by execute.
	 */
	private static void executeJavaScript(final String commandstr) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cordovaWebView.getView().post(() -> {
					cordovaWebView.loadUrl("javascript:" + commandstr);
				});
			}
		});
		
	}

	/**
	 * True from the first execute call until onDestroy clears the web view.
	 */
	public static boolean isActive() {
		return cordovaWebView != null;
	}	
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    cordovaWebView = null;
	}

	
	
}
