/*
 * Wipes every entry in the app's shared preferences and returns whether that succeeded.
 */
package com.zenratia.ui.config

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.zenratia.TPConfig
import jp.quasatro.util.MyLog

object ClearPreferencesUseCase {
    /**
     * commit is used instead of apply, so the clear finishes before true is returned.
     */
    @SuppressLint("ApplySharedPref")
    // 設定データを初期化
    fun clearPreferences(context: Context): Boolean {
        // A null preferences object becomes a NullPointerException, so it fails like any other
        // error: logged, shown as a long toast, and returned as false.
        try {
            TPConfig.getSharedPreferences(context)
                ?.run {
                    edit()
                        .apply {
                            clear()
                        }
                        .commit()
                }
                ?: throw NullPointerException()
            return true
        } catch (ex: Exception) {
            MyLog.i(ex)
            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
        }
        return false
    }
}
