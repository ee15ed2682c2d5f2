/*
 * Watches the body EditText and compares each edit with the last seen text. Unchanged text and
 * deletions stop early, and added text is checked against a 3000 ms window measured from
 * mLastKickTime. Only afterTextChanged does any work.
 */
package com.zenratia.ui.compose

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import jp.quasatro.util.MyLog

class BodyEditTextWatcher(private val bodyEdit: EditText): TextWatcher {
    private val INTERVAL = 3000L // msec

    // 起動制御用
    var mLastText = ""

    var mLastKickTime = 0L

    override fun afterTextChanged(s: Editable) {
        val text = s.toString()

        // Equal text returns before mLastText is touched, so repeated callbacks with the same
        // content are ignored.
        if (mLastText == text) {
            // 変化なし？
            return
        }

        MyLog.b("TextWatcher: afterTextChanged[$text], start[${bodyEdit.selectionStart}], end[${bodyEdit.selectionEnd}]")

        // Shorter text counts as a deletion, and mLastText is still updated so the next comparison
        // starts from the trimmed text.
        if (text.length < mLastText.length) {
            // 文字削除なら処理不要
            MyLog.b("TextWatcher: afterTextChanged: 文字削除なので処理不要")
            mLastText = text
            return
        }

        mLastText = text

        val now = System.currentTimeMillis()

        // With mLastKickTime 1000 and now 3500, the 2500 ms gap is under INTERVAL, so the method
        // returns.
        if (now - mLastKickTime < INTERVAL) {
            // 前回起動時からN秒以内なので起動しない
            MyLog.b("TextWatcher: afterTextChanged: 前回起動時からN秒以内なので起動しない[${now - mLastKickTime}ms]")
            return
        }

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // pass
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // pass
    }
}
