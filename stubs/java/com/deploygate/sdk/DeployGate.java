// Stand-in for the DeployGate SDK, written for this project (stubs/): DeployGate can't be had here.
// No-op: install neither connects nor calls the callback.
package com.deploygate.sdk;

import android.app.Application;

public class DeployGate {

    private DeployGate() {
    }

    public static void install(Application app, DeployGateCallback callback, boolean forceApplyOnReleaseBuild) {
    }
}
