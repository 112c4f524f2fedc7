/*
 * Robolectric tests that drive PushPlugin inside a real MainActivity's Cordova web view. startApp
 * builds the activity, reads its appView and looks the plugin up by name. Tests call actions
 * through exec, which collects every PluginResult in order, and read the JavaScript the plugin
 * loads through js(), which drains the main looper. Arriving pushes are played by creating
 * PushIntentService with a faked process importance and calling onMessageReceived. The queue
 * behind storeNotification and readBackgroundNotification, pluginVersion and
 * isApplicationReadyForNotificaiton are static and outlive a test, so startApp and stopApp reset
 * them.
 */
package com.sap.mp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import io.cordova.pushapp.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The push plugin as its Cordova app loads it from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

    /**
     * setup() takes the activity through create, start and resume, so Cordova has built its web
     * view and plugins before any test runs.
     */
    private ActivityController<MainActivity> controller;
    private CordovaWebView appView;
    private PushPlugin plugin;
    private final List<PluginResult> results = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // getDeclaredField only finds fields declared by the class it is called on, so the lookup
        // goes to CordovaActivity and not MainActivity; setAccessible lets the test read the field
        // from outside.
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(controller.get());
        // This is the instance Cordova made from its plugin configuration; the cast fails if the
        // name "PushPlugin" maps to another class.
        plugin = (PushPlugin) appView.getPluginManager().getPlugin("PushPlugin");
        // pluginVersion is static, so a value set in one test would reach the next without this
        // reset.
        PushIntentService.pluginVersion = 1;
    }

    @After
    public void stopApp() {
        plugin.onReset();
        controller.destroy();
        // The static queue survives the activity, so it is read until it gives an empty result;
        // the empty loop body is intended, since each call does the work.
        while (!PushPlugin.readBackgroundNotification().isEmpty()) {
        }
    }

    /**
     * Results go to the shared results list and never to the web view, so tests index them in
     * arrival order; the boolean is execute's own answer, false for an unknown action.
     */
    private boolean exec(String action, String args) throws Exception {
        return plugin.execute(action, args, new CallbackContext("cb", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /** The javascript: URLs the plugin loads, in order. */
    private List<String> js() {
        // Tasks run one at a time, and a call is recorded only when the last loaded URL changes.
        // The URL already loaded when js() starts is taken as the baseline and not returned, and
        // two identical loads in a row show up once. The prefix is cut, so
        // "javascript:sap.Push.RegisterSuccess('t')" gives "sap.Push.RegisterSuccess('t')".
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf((WebView) appView.getView()).getLastLoadedUrl();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf((WebView) appView.getView()).getLastLoadedUrl();
            if (url != null && !url.equals(last)) {
                calls.add(url.substring("javascript:".length()));
            }
            last = url;
        }
        return calls;
    }

    /**
     * Checks that the last request asked for POST_NOTIFICATIONS alone, then hands the activity the
     * given grant with that request's code, as the system would after the dialog.
     */
    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    }

    /**
     * The service's view of foreground or background comes from this process list. The tests show
     * it in additionalData.foreground: false after service(false), true after service(true).
     */
    private PushIntentService service(boolean foreground) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        return Robolectric.buildService(PushIntentService.class).create().get();
    }

    /**
     * Arguments alternate key and value, so message("title", "Hello", "alert", "World") gives
     * {title=Hello, alert=World}. An odd count throws on the last key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage("sender", data);
    }

    /**
     * Fails unless exactly one notification was posted, so each caller also proves no extra
     * notification appeared.
     */
    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void registerAsksForPermissionThenHandsTheTokenToJs() throws Exception {
        // The FirebaseMessaging used here gives the same token on every call in the process, so
        // the value read now matches the one the plugin reports.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(exec("registerForNotificationTypes", "[\"3\",\"sender\"]"));
        // Only the granting flag is set before the permission is answered; no token is sent yet.
        assertEquals(Arrays.asList("sap.Push.flipPushGrantingState(true)"), js());
        // Handing a grant result to the activity does not change what a permission check reports,
        // so the permission is also granted on the application first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // After the grant the flag is cleared, then success and the device-token update follow, in
        // that order and with the same token.
        assertEquals(Arrays.asList("sap.Push.flipPushGrantingState(false)", "sap.Push.RegisterSuccess('" + token + "')",
                "sap.Settings.updateDeviceToken('" + token + "')"), js());
        // After the "3" request both settings read true for the activity context.
        assertTrue(PushPlugin.getSoundEnabled(controller.get()));
        assertTrue(PushPlugin.getBadgeEnabled(controller.get()));
    }

    @Test
    public void deniedPermissionFailsTheRegistration() throws Exception {
        exec("registerForNotificationTypes", "[\"4\",\"sender\"]");
        answerPermission(PackageManager.PERMISSION_DENIED);
        // js() was not drained after exec, so the flag's set, its clear and the failure all appear
        // in this one list.
        assertEquals(Arrays.asList("sap.Push.flipPushGrantingState(true)", "sap.Push.flipPushGrantingState(false)",
                "sap.Push.RegisterFailed('Post permission not granted')"), js());
    }

    @Test
    public void unregisterAnswersWithSuccess() throws Exception {
        assertTrue(exec("unregisterForNotification", "[]"));
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals("Successfully Unregistered from remote notification", results.get(0).getStrMessage());
    }

    @Test
    public void updateWithDeviceTokenTellsJs() throws Exception {
        exec("updateWithDeviceToken", "[\"tok-1\"]");
        // The token argument is passed through, wrapped in single quotes.
        assertEquals(Arrays.asList("sap.Settings.updateDeviceToken('tok-1')"), js());
    }

    @Test
    public void queuedNotificationsReachJsOldestFirst() throws Exception {
        PushPlugin.storeNotification("{\"n\":1}");
        PushPlugin.storeNotification("{\"n\":2}");
        PushPlugin.storeNotification("{\"n\":3}");
        // Notifications queued before initPush are delivered at once, oldest first, each as its
        // own result. keepCallback stays true so the JS callback remains registered for later
        // ones.
        exec("initPush", "[1]");
        assertEquals(3, results.size());
        for (int i = 0; i < 3; i++) {
            // getMessage gives the JSON-encoded object, which is parsed here; the later result is
            // read with getStrMessage as a plain string.
            assertEquals(i + 1, new JSONObject(results.get(i).getMessage()).getInt("n"));
            assertTrue(results.get(i).getKeepCallback());
        }
        PushPlugin.storeNotification("{\"n\":4}");
        exec("checkForNotification", "[]");
        assertEquals("{\"n\":4}", results.get(3).getStrMessage());
    }

    @Test
    public void checkForNotificationBeforeInitPushKeepsTheRestQueued() throws Exception {
        PushPlugin.storeNotification("{\"n\":1}");
        PushPlugin.storeNotification("{\"n\":2}");
        // Before initPush only the oldest entry is taken, so n=2 stays queued.
        exec("checkForNotification", "[]");
        assertEquals("{\"n\":1}", results.get(0).getStrMessage());
        // A tap arriving before initPush is queued behind n=2, so initPush gives n=2 then n=3 and
        // the total becomes 3.
        Robolectric.buildActivity(PushHandlerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PushHandlerActivity.class).putExtra("c2dm_data", "{\"n\":3}")).setup();
        exec("initPush", "[1]");
        assertEquals(3, results.size());
        assertEquals(2, new JSONObject(results.get(1).getMessage()).getInt("n"));
        assertEquals(3, new JSONObject(results.get(2).getMessage()).getInt("n"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(exec("noSuchAction", "[]"));
    }

    @Test
    public void backgroundMessageIsNotifiedAndItsTapReachesTheApp() throws Exception {
        exec("registerForNotificationTypes", "[\"3\",\"sender\"]");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Runs the posted registration tasks; the calls themselves are not checked here.
        js();
        // Cached importance makes this a background message, so it is posted as a notification
        // instead of going to JS. title and alert become the notification's title and text.
        service(false).onMessageReceived(message("title", "Hello", "alert", "World", "badge", "2", "k", "v"));
        Notification notification = onlyNotification();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sound and badge were both enabled by the registration above, which gives the _badge
        // channel without _muted; compare mutedChannelWhenSoundIsOff.
        assertEquals("smp_push_channel_id_badge", notification.getChannelId());

        // Sending the content intent records the start of PushHandlerActivity, which is then built
        // on that intent. It finishes itself and starts MainActivity.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PushHandlerActivity> handler = Robolectric.buildActivity(PushHandlerActivity.class, tap).setup();
        assertTrue(handler.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(handler.get()).getNextStartedActivity().getComponent().getClassName());

        // The tapped payload was queued. Its data keys are kept, badge "2" comes back as count,
        // and additionalData.foreground is false.
        exec("checkForNotification", "[]");
        JSONObject payload = new JSONObject(results.get(0).getStrMessage());
        assertEquals("v", payload.getString("k"));
        assertEquals("2", payload.getString("count"));
        assertFalse(payload.getJSONObject("additionalData").getBoolean("foreground"));
    }

    @Test
    public void tapWhenTheAppIsReadyGoesToJsAtOnce() throws Exception {
        // Once initPush has run, a tap is handed to the JS callback at once as the first result
        // instead of being queued.
        exec("initPush", "[1]");
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), PushHandlerActivity.class).putExtra("c2dm_data", "{\"n\":7}");
        Robolectric.buildActivity(PushHandlerActivity.class, tap).setup();
        assertEquals(7, new JSONObject(results.get(0).getMessage()).getInt("n"));
    }

    @Test
    public void mutedChannelWhenSoundIsOff() throws Exception {
        // The settings are written straight to the application context, with no registration.
        // Sound off with badge on gives the _muted_badge channel.
        PushPlugin.setSoundEnabled(RuntimeEnvironment.getApplication(), false);
        PushPlugin.setBadgeEnabled(RuntimeEnvironment.getApplication(), true);
        service(false).onMessageReceived(message("alert", "Hi"));
        Notification notification = onlyNotification();
        assertEquals("smp_push_channel_id_muted_badge", notification.getChannelId());
        // The message has no title key, so the app name is used as the title.
        assertEquals(RuntimeEnvironment.getApplication().getString(io.cordova.pushapp.R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void appWithoutMetaDataIsNotifiedWithItsIcon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's metaData is cleared, and the expected small icon is then the application's
        // own icon.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        service(false).onMessageReceived(message("alert", "Hi"));
        assertEquals(app.getApplicationInfo().icon, onlyNotification().getSmallIcon().getResId());
    }

    @Test
    public void pluginVersionTwoNotifiesWithThePayloadFormat() throws Exception {
        // With version 2 the data sits in the c2dm_data JSON: alert becomes the title, dispmsg the
        // text, and the whole payload rides on the tap intent.
        exec("initPush", "[2]");
        PushPlugin.setSoundEnabled(RuntimeEnvironment.getApplication(), true);
        service(false).onMessageReceived(message("c2dm_data", "{\"alert\":\"Title\",\"dispmsg\":\"Shown\",\"k\":\"v\"}"));
        Notification notification = onlyNotification();
        assertEquals("smp_push_channel_id", notification.getChannelId());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("smp_push_channel_id").getImportance());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shown", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("v", new JSONObject(tap.getStringExtra("c2dm_data")).getString("k"));
    }

    @Test
    public void foregroundMessageWaitsUntilTheAppIsReady() throws Exception {
        exec("updateWithDeviceToken", "[\"t\"]");
        // Forcing the flag false makes the foreground message wait. No result arrives until
        // initPush, which delivers it with alert as title.
        PushPlugin.isApplicationReadyForNotificaiton = false;
        service(true).onMessageReceived(message("alert", "first"));
        assertTrue(results.isEmpty());
        exec("initPush", "[1]");
        assertEquals("first", new JSONObject(results.get(0).getMessage()).getString("title"));

        // Now the app is ready, so the next foreground message goes to JS at once, marked
        // foreground.
        service(true).onMessageReceived(message("alert", "second"));
        assertEquals("second", new JSONObject(results.get(1).getMessage()).getString("title"));
        assertTrue(new JSONObject(results.get(1).getMessage()).getJSONObject("additionalData").getBoolean("foreground"));
    }
}
