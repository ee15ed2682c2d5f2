/*
 * Turns a mastodon4j request exception, or its absence, into a message and a dialog flag for the
 * UI. convert picks the text and makeMastodonExceptionReadableText formats the exception. The
 * showResponceError flag, set through the chaining setter, decides whether the HTTP response is
 * included.
 */
package com.zenratia.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenratia.R;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

import jp.quasatro.util.MyLog;

import okhttp3.Response;

public class MastodonExceptionToMessageConverter {

    public boolean showResponceError;

    /**
     * Returns this so the call can be chained before convert.
     */
    public MastodonExceptionToMessageConverter showResponceError(boolean show) {
        showResponceError = show;
        return this;
    }

    public static class Result {
        public String message = null;
        public boolean dialogMode = false;
    }

    /**
     * 各種エラー表示
     * <ul>
     * <li>mastodon4j のエラー</li>
     * <li>その他のエラー</li>
     * </ul>
     *
     * @param context   Context
     * @param professor Mastodon4jRequestException
     */
    public Result convert(
            @NonNull Context context,
            @Nullable Mastodon4jRequestException professor) {

        Result mResult = new Result();

        // Both branches set dialogMode to true, so every Result from convert asks for a dialog.
        if (professor != null) {
            // ASSERT: mastodon4j

            MyLog.logThrowable("showCommonMastodonErrorMessageToast", professor);

            // レスポンスが取れたエラーか否かで表示を分岐する
            if (professor.getResponse() == null) {
                // With no response, only the formatted exception is shown. With a response, the
                // generic failure text is put in front.
                mResult.message = makeMastodonExceptionReadableText(professor);
            } else {
                mResult.message = context.getString(R.string.common_failed_message) + makeMastodonExceptionReadableText(professor);
            }

            mResult.dialogMode = true;
        }

        // The formatted text is never null, so this block runs only when no exception was passed,
        // and it gives the generic failure text alone.
        if (mResult.message == null) {
            mResult.message = context.getString(R.string.common_failed_message);
            if (professor != null && professor.getMessage() != null) {
                mResult.message += "\n---\n" + professor.getMessage();
            }

            mResult.dialogMode = true;
        }

        return mResult;
    }

    /**
     * mastodon4j の例外を読みやすい形式に整形する
     *
     * @param mastodon4jRequestException リクエストエラー
     * @return 整形したエラーメッセージ文字列
     */
    public String makeMastodonExceptionReadableText(Mastodon4jRequestException mastodon4jRequestException) {
        // The text is built as the localized message in brackets, then the response when allowed
        // and present, then a --- separator and the full stack trace.
        String str = "\n[" + mastodon4jRequestException.getLocalizedMessage() + "]";

        if (showResponceError) {
            Response response = mastodon4jRequestException.getResponse();
            if (response != null) {
                str += "\n[" + response.toString() + "]";
            }
        }

        str += "\n---\n" + Log.getStackTraceString(mastodon4jRequestException);

        return str;
    }
}
