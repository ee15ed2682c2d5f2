/*
 * Registers a helper so the platform backup service saves and restores the shared preferences file
 * named from the package name plus _preferences, under the key prefs.
 */
package com.zenratia;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import jp.quasatro.util.MyLog;

public class ZenraTiaBackupAgent extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    public static final String PREFS_BACKUP_KEY = "prefs";
    @Override
    public void onCreate() {
        MyLog.b("ZenraTiaBackupAgent.onCreate");

        super.onCreate();

        //SharedPreferencesBackupHelper代入
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                getPackageName()+"_preferences");
        addHelper(PREFS_BACKUP_KEY, helper);


    }
}
