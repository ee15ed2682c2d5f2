// Stand-in for the DeployGate SDK's callback interface, written for this project (stubs/).
package com.deploygate.sdk;

public interface DeployGateCallback {
    void onInitialized(boolean isServiceAvailable);

    void onStatusChanged(boolean isManaged, boolean isAuthorized, String loginUsername, boolean isStopped);

    void onUpdateAvailable(int revision, String versionName, int versionCode);
}
