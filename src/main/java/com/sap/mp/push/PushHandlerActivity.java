package com.sap.mp.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when the user taps a push notification: hands the payload to PushPlugin and opens the
 * app's launch activity.
 */
public class PushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String payload = getIntent().getStringExtra("c2dm_data");
		if (payload != null) {
			PushPlugin.storeBackgroundNotification(payload);
			// When the app is not ready yet, checkForNotification or initPush picks it up later.
			if (PushPlugin.isActive() && PushPlugin.isApplicationReadyForNotificaiton) {
				PushPlugin.forceProcessNotification();
			}
		}

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(launchIntent);
		}
		finish();
	}
}
