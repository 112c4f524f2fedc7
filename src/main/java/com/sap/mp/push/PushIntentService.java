/*
 * Receives push data messages from Firebase Cloud Messaging and either posts a system notification
 * or hands the message to PushPlugin. onMessageReceived copies the string data map into a Bundle
 * with jsonToBundle, then onMessage picks onMessageNew or onMessageOld by the static
 * pluginVersion. Each variant marks the extras with a "foreground" flag from isInForeground and
 * builds a JSON payload with its own convertBundleToJson method. When the app is not in the
 * foreground, the payload rides in the tap intent to PushHandlerActivity under "c2dm_data".
 * Otherwise PushPlugin stores it and delivers it if ready. The static notificationid is shared by
 * both variants, and onHandleIntent routes legacy registration and receive intents into the same
 * handlers.
 */
package com.sap.mp.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends FirebaseMessagingService {

    private static String LOGGERTAG = "SMP_PUSH_INTENT";
    private static final String LOG_TAG = "GCMIntentService";

    public static final String TAG = "GCM";

    /**
     * Single slot that getSenderIds refills from PushPlugin on each call; it hands back a clone,
     * so callers cannot alter the array held here.
     */
    private final String[] mSenderIds = {""};

    /**
     * Static, so it is shared by both message paths: onMessageNew overwrites it from the clock,
     * and onMessageOld posts with the current value and then increments it.
     */
    private static int notificationid;

    /**
     * Used in this class only by cancelNotification, paired with the app label as the notification
     * tag.
     */
    public static final int NOTIFICATION_ID = 237;
    /**
     * Any value other than 1 routes every message through onMessageOld instead of onMessageNew.
     */
    public static int pluginVersion = 1;

    private static final CharSequence CHANNEL_NAME = "smp_push_channel";
    private static final String CHANNEL_ID = "smp_push_channel_id";
    /**
     * The suffixes are appended to CHANNEL_ID and CHANNEL_NAME, giving four channel ids in
     * onMessageNew: base, "_muted", "_badge" and "_muted_badge".
     */
    private static final String SUFFIX_MUTE = "_muted";
    private static final String SUFFIX_BADGE = "_badge";
    private static final String DESCRIPTION = "Push channel for notification above android O";

    /**
     * Key that wraps the old-format payload object; ADDITIONAL_DATA wraps the nested object in the
     * new format.
     */
    private static final String PAYLOAD = "payload";
    private static final String ADDITIONAL_DATA = "additionalData";

    private static final String DATA = "data";
    private static final String CDATA = "cdata";
    /**
     * Read as an incoming section by onMessageOld, and also used as the extra name under which
     * both paths pass the payload to PushHandlerActivity.
     */
    private static final String C2DM_DATA = "c2dm_data";

    public PushIntentService() {
        Log.i(LOG_TAG, "GCMIntentService constructor called");
        // The client logger is touched only while the plugin reports itself active, so a message
        // that starts the service cold only logs to logcat.
        if (PushPlugin.isActive()) {
            PushPlugin.clientLogger.logDebug("GCMIntentService constructor called");
        }
    }

    /**
     * Called when message is received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only the data map is read; any notification block in the message is not used here.
        Map<String, String> data = remoteMessage.getData();
        // A JSONException from the conversion drops the message after printing the stack trace, so
        // nothing is shown or delivered.
        JSONObject jsonData = new JSONObject(data);
        try {
            Bundle bundle = jsonToBundle(jsonData);
            Context context = getApplicationContext();
            // A bare Intent carries the extras, so onMessage treats these messages the same way as
            // the legacy RECEIVE intent routed by onHandleIntent.
            Intent intent = new Intent();
            intent.putExtras(bundle);
            onMessage(context, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        // The new token is only logged here; registration success is reported to PushPlugin
        // through onRegistered instead.
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
    }

    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle out = new Bundle();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // getString coerces every value to text, so {"badge":3} becomes the extra "badge" =
            // "3"; the converters downstream therefore see strings only, apart from the
            // "foreground" boolean added later.
            out.putString(key, jsonObject.getString(key));
        }
        return out;
    }

    /**
     * Receives error messages
     */
    protected void onError(Context context, String errorId) {
        Log.i(LOG_TAG, "GCMIntentService onError called: " + errorId);
        if(PushPlugin.isActive())
            PushPlugin.clientLogger.logDebug("GCMIntentService onError called: " + errorId);
        // The failure is passed on to PushPlugin whether or not the plugin is active; only the
        // debug log depends on isActive.
        PushPlugin.handleRegistrationError(context, errorId);
    }

    protected String[] getSenderIds(Context context) {
        mSenderIds[0]  = PushPlugin.getSenderIdString();
        return mSenderIds.clone();
    }

    protected void onMessage(Context context, Intent intent) {
        // The default value of 1 selects the new payload format.
        if (pluginVersion == 1) {
            onMessageNew(context, intent);
        } else {
            onMessageOld(context, intent);
        }

    }

    protected void onMessageNew(Context context, Intent intent) {
        // The extras Bundle is changed in place, so the "foreground" flag set below is part of
        // what later reaches PushPlugin.handleMessage.
        Bundle extras = intent.getExtras();
        // This one reading sets the "foreground" extra and picks the notify-or-deliver branch below.
        boolean isForeground = this.isInForeground();
        String dispMsg = null;
        String title = null;
        String payload;
        if (isForeground) {
            extras.putBoolean("foreground", true);
        } else {
            extras.putBoolean("foreground", false);
        }

        // Falls back to the application label when the message has no "title" or an empty one.
        title = extras.getString("title");

        if (title == null || title.length() == 0)
            title = context.getString(context.getApplicationInfo().labelRes);
        dispMsg = extras.getString("alert");

        // This runs after the "foreground" flag is set, so the flag lands in additionalData; in
        // this format "alert" is renamed to "title" and "badge" to "count".
        JSONObject contentData = convertBundleToJsonNew(extras);
        payload = contentData.toString();

        if (!isForeground) {
            // The id counts tenths of seconds: for example, 123456789 ms / 100 gives 1234567. It
            // also serves as the PendingIntent request code below.
            notificationid = Math.abs((int) (System.currentTimeMillis() / 100));
            if (dispMsg == null || dispMsg.length() == 0)
                dispMsg = "A Notification Arrived";
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            //here check for the enable disable code
            boolean issoundon = PushPlugin.getSoundEnabled(getApplicationContext());
            boolean isshowbadge = PushPlugin.getBadgeEnabled(getApplicationContext());
            // The manifest meta-data for the default Firebase notification icon overrides the app
            // icon; when the meta-data exists but lacks that key, getInt returns the app icon
            // passed as its default.
            int icon = context.getApplicationInfo().icon;
            try
            {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                if (bundle != null)
                    icon = bundle.getInt("com.google.firebase.messaging.default_notification_icon", context.getApplicationInfo().icon);
            } catch (PackageManager.NameNotFoundException e) {
                PushPlugin.clientLogger.logError("Package name not found :"+e.getMessage());
            }
            String id = CHANNEL_ID;
            NotificationCompat.Builder notificationBuilder;
            CharSequence name = CHANNEL_NAME;

            // The builder starts on the base channel id, and the id is replaced by setChannelId
            // once the suffixes are known.
            notificationBuilder = new NotificationCompat.Builder(context, id)
              .setContentTitle(title)
              .setContentText(dispMsg)
              .setSmallIcon(icon)
              .setAutoCancel(true)
              .setWhen(System.currentTimeMillis());
            int importance = NotificationManager.IMPORTANCE_HIGH;
            boolean enableSound = true;
            // Android keeps the importance and sound of a channel once it has been created under
            // an id, so each sound and badge combination gets its own id. For example, sound off
            // with badge on gives "smp_push_channel_id_muted_badge" at low importance.
            if (!issoundon) {
                id = id.concat(SUFFIX_MUTE);
                name =  name.toString().concat(SUFFIX_MUTE);
                importance = NotificationManager.IMPORTANCE_LOW;
                enableSound = false;
            }
            if (isshowbadge) {
                id = id.concat(SUFFIX_BADGE);
                name = name.toString().concat(SUFFIX_BADGE);
            }
            NotificationChannel mChannel = new NotificationChannel( id, name, importance);
            mChannel.setDescription(DESCRIPTION);
            mChannel.enableLights(true);
            mChannel.enableVibration(enableSound);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(isshowbadge);
            // Creating a channel that already exists under the same id does not duplicate it, so
            // this runs safely for every message.
            notificationManager.createNotificationChannel( mChannel);

            Intent pushIntent = new Intent(this.getApplicationContext(), PushHandlerActivity.class);
            // The tap intent carries the converted JSON payload and the id, so PushHandlerActivity
            // can act on the message that was tapped.
            pushIntent.putExtra(C2DM_DATA, payload);
            pushIntent.putExtra("NOTIFICATIONID", notificationid);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            // Adds the parent activities declared for PushHandlerActivity, so the back button from
            // the tapped notification goes through them.
            stackBuilder.addParentStack(PushHandlerActivity.class);
            stackBuilder.addNextIntent(pushIntent);
            PendingIntent contentIntent;
            // From Android 12 a PendingIntent must declare its mutability; earlier versions get
            // only FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = stackBuilder.getPendingIntent(notificationid, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = stackBuilder.getPendingIntent(notificationid, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Must follow the suffix logic; without it the notification would post to the base
            // channel id, which may not exist when sound is off or badges are on.
            notificationBuilder.setChannelId(id);
            notificationBuilder.setContentIntent(contentIntent);
            if (isshowbadge) {
                notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            }
            // A random tag makes each (tag, id) pair distinct, so a later notification that gets
            // the same time-derived id does not replace an earlier one.
            String notificationTag = UUID.randomUUID().toString();
            Log.d(TAG, "Notification guid is:" + notificationTag);
            notificationManager.notify(notificationTag, notificationid, notificationBuilder.build());
        }
        else {
            // In the foreground the payload is always stored, but the raw extras reach
            // PushPlugin.handleMessage only while isApplicationReadyForNotificaiton is true.
            PushPlugin.storeNotification(payload);
            if (PushPlugin.isApplicationReadyForNotificaiton)
                PushPlugin.handleMessage(context, extras, this);
        }
    }

    /**
     * Handles the legacy format. The message body is looked up in "c2dm_data", then "data", then
     * "cdata", and %22, %20 and %27 sequences are decoded before use.
     */
    protected void onMessageOld(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        boolean isForeground = this.isInForeground();
        if (isForeground) {
            extras.putBoolean("foreground", true);
        } else {
            extras.putBoolean("foreground", false);
        }
        String dispMsg = null;
        String title = null;
        String payload = null;
        Log.d(LOG_TAG, "GCMIntentService onMessage called");
        Log.d(LOG_TAG, "Message is: " + intent.getStringExtra("message"));
        if(PushPlugin.isActive())
        {
            PushPlugin.clientLogger.logDebug("GCMIntentService onMessage called");
            PushPlugin.clientLogger.logDebug(intent.getStringExtra("message"));
        }
        /*checking the wether message came in dev formate or not
		 * 1.  do not send from smp
		 * 2. send from smp only alert, title in data field with out payload
		 * 3. send from smp with alert, titile and payload in data field*/
        title = extras.getString("title");
        if (title != null)
            title = replaceEscapes(title);
        boolean isc2dmpresent = false;
        // isc2dmpresent records whether the section came from "c2dm_data"; that decides below
        // whether the section alone becomes the payload.
        String result = extras.getString(C2DM_DATA);

        if (result == null || result.length() == 0){
            result = extras.getString(DATA);
        } else {
            isc2dmpresent = true;
        }

        if (result == null || result.length() == 0){
            result = extras.getString(CDATA);
        }

        dispMsg = extras.getString("alert");

        if(dispMsg == null) {
            dispMsg = "A Notification Arrived";
        }

        if (result == null || result.length() == 0) {
            if(PushPlugin.isActive())
                PushPlugin.clientLogger.logDebug("Notification Format: c2dm/data/cdata section not present");
            // With no section, the whole bundle, wrapped under "payload", becomes the payload. The
            // text comes from "alert", or from "dispmsg" if there is none, and may become null
            // again; the background branch later resets an empty text.
            JSONObject jsonObject = this.convertBundleToJsonOld(extras);
            //here removing the escape characters which has comes from the server
            payload = jsonObject != null?jsonObject.toString():"";
            payload = replaceEscapes(payload);
            dispMsg = extras != null? extras.getString("alert"):null;
            if (dispMsg == null) {
                dispMsg = extras.getString("dispmsg");
            }
            if (dispMsg != null)
                dispMsg = replaceEscapes(dispMsg);
        } else {
            try {
                result = replaceEscapes(result);
                // The section must be a JSON object. If it has neither "dispmsg" nor "data", or if
                // title is empty and it has no "alert", the JSONException falls to the outer
                // catch, and the whole bundle becomes the payload.
                JSONObject jsonObject = new JSONObject(result);
                String bgMsg;
                try {
                    bgMsg = (String)jsonObject.get("dispmsg");
                } catch (JSONException e) {
                    bgMsg = (String)jsonObject.get("data");
                }
                if (bgMsg != null && bgMsg.length() > 0) {
                    dispMsg = bgMsg;
                }
                if(title == null || title.length() == 0)
                    title = jsonObject.getString("alert");
                // A "c2dm_data" section is used verbatim as the payload; a "data" or "cdata"
                // section is only read for texts, and the whole bundle is sent instead.
                payload = result;
                if (!isc2dmpresent) {
                    JSONObject bundleJson = this.convertBundleToJsonOld(extras);
                    payload = replaceEscapes(bundleJson != null ? bundleJson.toString() : "");
                }
            } catch (JSONException e) {
                JSONObject jsonObject = this.convertBundleToJsonOld(extras);
                //here removing the escape characters which has comes from the server
                payload = jsonObject != null?jsonObject.toString():"";
                payload = replaceEscapes(payload);
            }
        }

        if(title == null || title.length() == 0)
            title = context.getString(context.getApplicationInfo().labelRes);
        // If application is not in foreground then create a notification.
        if (!isForeground) {
            if(dispMsg == null || (dispMsg != null && dispMsg.length() == 0))
                dispMsg = "A Notification Arrived";
            // From Android O a notification needs a channel: the plain one, or the muted one when
            // sound is off, as onMessageNew makes them for no badge.
            boolean issoundon = PushPlugin.getSoundEnabled(getApplicationContext());
            // For example, with sound off the channel is "smp_push_channel_id_muted" at
            // IMPORTANCE_LOW with vibration disabled.
            String id = issoundon ? CHANNEL_ID : CHANNEL_ID + SUFFIX_MUTE;
            NotificationChannel mChannel = new NotificationChannel(id, issoundon ? CHANNEL_NAME : CHANNEL_NAME + SUFFIX_MUTE,
                    issoundon ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(DESCRIPTION);
            mChannel.enableLights(true);
            mChannel.enableVibration(issoundon);
            mChannel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
            // Uses the platform builder with BigTextStyle, so a long message can be expanded in
            // the shade. The small icon is always the application icon, with no meta-data lookup
            // here.
            Notification.Builder notificationBuilder = new Notification.Builder(context, id).setContentTitle(title).setContentText(dispMsg).setStyle(new Notification.BigTextStyle().bigText(dispMsg)).setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true).setWhen(System.currentTimeMillis());
            if (issoundon) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }

            Intent pushIntent = new Intent(getApplicationContext(), PushHandlerActivity.class);
            pushIntent.putExtra(C2DM_DATA, payload);
            // Posts with the shared counter's current value: if onMessageNew last set it to
            // 1234567, this notification uses 1234567 and leaves the counter at 1234568.
            pushIntent.putExtra("NOTIFICATIONID", notificationid);

            PendingIntent contentIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(this, notificationid, pushIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = PendingIntent.getActivity(this, notificationid, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.setContentIntent(contentIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // No tag is given, so a later notification with the same id replaces this one; the
            // post-increment moves the counter for the next message.
            mNotificationManager.notify(notificationid++, notificationBuilder.build());

        }
        else {
            PushPlugin.storeNotification(payload);
            // The foreground branch here matches onMessageNew: the payload is stored, and the
            // extras are delivered only when the plugin is ready.
            if (PushPlugin.isApplicationReadyForNotificaiton)
                PushPlugin.handleMessage(context, extras, this);
        }

    }

    /**
     * Decodes only three percent escapes: "Say%20%22hi%22%21" becomes "Say \"hi\"%21", and other
     * sequences are kept. A null input gives null.
     */
    private String replaceEscapes(String val) {

        if(val == null) {
            return null;
        }
        return val.replaceAll("%22", "\"").replaceAll("%20", " ").replaceAll("%27", "\'");

    }

    /**
     * Splits the extras into top-level fields and an "additionalData" object. For example,
     * {alert:"Hi", badge:"2", view:"[\"grid\"]", x:"y"} becomes
     * {"title":"Hi","count":"2","x":"y","additionalData":{"view":["grid"]}}. On a JSONException it
     * logs and returns null.
     */
    private JSONObject convertBundleToJsonNew(Bundle extras) {
        try {
            JSONObject apsObj = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            Iterator<String> it = extras.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                Object value = extras.get(key);

                if (key.equals("from") || key.equals("collapse_key")) {
                    apsObj.put(key, value);
                } else if (key.equals("mobileservices.notificationId")) {
                    apsObj.put("notificationId", value);
                } else if (key.equals("foreground")) {
                    // The flag is stored as a boolean, while other values keep their Bundle types,
                    // which after jsonToBundle are strings.
                    apsObj.put(key, extras.getBoolean("foreground"));
                } else if (key.equals("badge")) {
                    jsonObject.put("count", value);
                } else if (key.equals("alert")) {
                    jsonObject.put("title", value);
                } else if (value instanceof String) {
                    String strValue = (String) value;
                    // Strings that look like JSON objects or arrays are parsed into nested values;
                    // if parsing fails, the raw string is kept under the same key in
                    // additionalData.
                    if (strValue.startsWith("{")) {
                        try {
                            JSONObject json = new JSONObject(strValue);
                            apsObj.put(key, json);
                        }
                        // Catch: {"background":true}, {"view":"grid"}
                        catch (JSONException e) {
                            apsObj.put(key, value);
                        }
                    }
                    // ANDROID.COM.SAP.MOBILE.PLAINPUSHSAMPLE.BACKGROUND: [true]
                    // ANDROID.COM.SAP.MOBILE.PLAINPUSHSAMPLE.VIEW: [grid, all]
                    else if (strValue.startsWith("[")) {
                        try {
                            JSONArray json = new JSONArray(strValue);
                            apsObj.put(key, json);
                        } catch (JSONException e) {
                            apsObj.put(key, value);
                        }
                    }
                    // others
                    else {
                        jsonObject.put(key, value);
                    }
                }
                // others
                else {
                    jsonObject.put(key, value);
                }
            }

            // Put last, so it replaces any top-level field also named "additionalData" taken from
            // the bundle.
            jsonObject.put(ADDITIONAL_DATA, apsObj);
            return jsonObject;
        } catch (JSONException e) {
            if(PushPlugin.isActive()) {
                PushPlugin.clientLogger.logDebug("Error is parsing the payload");
            }
        }
        return null;
    }

    /**
     * Puts every string extra, decoded, into one object under "payload"; non-string extras, such
     * as the boolean "foreground", are left out. For example, {alert:"Hi%20you", foreground:true}
     * gives {"payload":{"alert":"Hi you"}}.
     */
    private JSONObject convertBundleToJsonOld(Bundle extras) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject apsObj = new JSONObject();
            Iterator<String> it = extras.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                Object value = extras.get(key);
                if (value instanceof String) {
                    String strValue = (String) value;
                    // Decoding happens before the prefix check, so an escaped JSON text can be
                    // parsed; on a parse failure, the undecoded original is stored.
                    strValue = replaceEscapes(strValue);
                    if(strValue.startsWith("{")) {
                        try {
                            JSONObject json = new JSONObject(strValue);
                            apsObj.put(key, json);
                        }
                        // Catch: {"background":true}, {"view":"grid"}
                        catch(JSONException e) {
                            apsObj.put(key, value);
                        }
                    }
                    // ANDROID.COM.SAP.MOBILE.PLAINPUSHSAMPLE.BACKGROUND: [true]
                    // ANDROID.COM.SAP.MOBILE.PLAINPUSHSAMPLE.VIEW: [grid, all]
                    else if(strValue.startsWith("[")) {
                        try {
                            JSONArray json = new JSONArray(strValue);
                            apsObj.put(key, json);
                        }
                        catch(JSONException e) {
                            apsObj.put(key, value);
                        }
                    }
                    // others
                    else {
                        apsObj.put(key, strValue);
                    }
                }
            }

            jsonObject.put(PAYLOAD, apsObj);
            return jsonObject;
        } catch (JSONException e) {
            if(PushPlugin.isActive()) {
                PushPlugin.clientLogger.logDebug("Error is parsing the payload");
            }
        }
        return null;
    }

    /**
     * Called when the device is successfully registered on GCM
     */
    protected void onRegistered(Context context, String regId) {
        Log.i(LOG_TAG, "GCMIntentService onRegistered called");
        PushPlugin.clientLogger.logDebug("GCMIntentService onRegistered called");
        Log.i(LOG_TAG, "Registration id is: " + regId);
        PushPlugin.clientLogger.logDebug("Registration id is: " + regId);
        // Success is reported to PushPlugin first, and then the device is onboarded with the same
        // registration id.
        PushPlugin.handleRegistrationSuccess(context, regId);
        PushPlugin.onBoardDevice(regId,context);
    }

    /**
     * Only logs the call; no PushPlugin state is changed on unregistration.
     */
    protected void onUnregistered(Context context, String regId) {
        Log.i(LOG_TAG, "GCMIntentService onUnregistered called");
        PushPlugin.clientLogger.logDebug("GCMIntentService onUnregistered called");
        Log.i(LOG_TAG, "Registration id is: " + regId);
        PushPlugin.clientLogger.logDebug("Registration id is: " + regId);
    }

    /**
     * Returns true only when a running process named exactly as the package is at
     * IMPORTANCE_FOREGROUND; a null process list counts as background.
     */
    public boolean isInForeground() {


        ActivityManager activityManager =  (ActivityManager) this.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if(appProcesses == null)
            return false;

        final String packageName = this.getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the single notification tagged with the app label and NOTIFICATION_ID;
        // notifications posted by the message paths use other tags or ids.
        notificationManager.cancel(getAppName(context),
                NOTIFICATION_ID);
    }

    private static String getAppName(Context context) {
        // getApplicationLabel returns a CharSequence that is cast to String here.
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    protected void onHandleIntent(Intent intent) {

        Context context = getApplicationContext();
        String action = intent.getAction();

        // Registration intents are routed here, and the registration id is read only when
        // PushPlugin.checkPlayServices passes. A registration id takes precedence over an
        // "unregistered" extra, and the "error" extra does not lead to onError.
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {

            String registration = null;
            if (PushPlugin.checkPlayServices()) {
                registration = intent.getStringExtra("registration_id");
            }
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (registration != null) {
                onRegistered(context, registration);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            }

        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

            // The incoming intent is passed unchanged, so its own extras become the message
            // fields.
            onMessage(context, intent);

        }
    }
}
