/*
 * Application subclass whose setupFabric override and logToCrashlytics helper both have empty
 * bodies.
 */
package com.zenratia;

public class App extends AppBase {

    @Override
    public void setupFabric() {
    }

    public static void logToCrashlytics(String message) {
    }
}
