package com.sap.mp.cordova.plugins.core;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import org.apache.cordova.CordovaPlugin;

/**
 * Base of the Cordova plugins: gives each its logger. Actions it does not know are refused by
 * CordovaPlugin.
 */
public class SMPBasePlugin extends CordovaPlugin {

	protected ClientLogger getLogger(String id) {
		return Supportability.getInstance().getClientLogger(cordova.getContext(), id);
	}
}
