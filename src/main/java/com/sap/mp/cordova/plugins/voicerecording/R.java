package com.sap.mp.cordova.plugins.voicerecording;

public final class R {
    private R() {
    }
}
