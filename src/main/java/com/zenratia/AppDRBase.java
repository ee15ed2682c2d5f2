/*
 * Application base class that adds a single public flag, mOnRobolectric, which starts as false.
 */
package com.zenratia;

import android.app.Application;

public class AppDRBase extends Application {

    public boolean mOnRobolectric = false;
}
