package com.sap.mp.cordova.plugins.usage;

public final class R {
    private R() {
    }
}
