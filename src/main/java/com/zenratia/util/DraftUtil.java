/*
 * Stores tweet and DM drafts as JSON array strings in SharedPreferences under two fixed keys. It
 * also offers helpers to copy an array, drop one element, and delete the photo files attached to a
 * draft. Loading never throws: missing or unparseable data yields an empty array.
 */
package com.zenratia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraftUtil {
    public static JSONArray loadTweetDrafts(SharedPreferences pref) {
        return loadDrafts(pref, "TweetDraftsJsonArray");
    }

    public static JSONArray loadDMDrafts(SharedPreferences pref) {
        return loadDrafts(pref, "DMDraftsJsonArray");
    }

    /**
     * A parse failure is only logged; the bad string stays stored until the next save overwrites
     * it.
     */
    public static JSONArray loadDrafts(SharedPreferences pref, String key) {
        String jsonStr = pref.getString(key, null);
        if( jsonStr != null ) {
            try {
                return new JSONArray(jsonStr);
            } catch (JSONException e) {
                MyLog.i(e);
            }
        }

        return new JSONArray();
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveTweetDrafts(SharedPreferences pref, JSONArray draftsList) {
        saveDrafts(pref, draftsList, "TweetDraftsJsonArray");
    }

    @SuppressLint("CommitPrefEdits")
    public  static void saveDMDrafts(SharedPreferences pref, JSONArray draftsList) {
        saveDrafts(pref, draftsList, "DMDraftsJsonArray");
    }

    /**
     * The whole array is serialized and replaces the previous value under key.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveDrafts(SharedPreferences pref, JSONArray draftsList, String key) {
        String jsonStr = draftsList.toString();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, jsonStr);
        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
    }

    /**
     * Shallow: the new array holds the same JSONObject instances. Elements that are not objects
     * make getJSONObject throw and are skipped, so ["x", {}] copies to [{}].
     */
    public static JSONArray copyJSONArray(JSONArray src) {
        JSONArray newArray = new JSONArray();

        for(int i=0 ; i<src.length() ;++i) {
            try {
                newArray.put(src.getJSONObject(i));
            } catch (JSONException e) {
                MyLog.i(e);
            }
        }

        return newArray;
    }

    /**
     * JSONArray削除
     *
     * @param src   コピー元
     * @param index 削除する要素番号
     * @return 新JSONArray
     */
    public static JSONArray deleteJSONArrayElement(JSONArray src, int index) {

        JSONArray newArray = new JSONArray();

        for(int i=0 ; i<src.length() ;++i) {
            // Example: with length 3 and index 1, elements 0 and 2 are kept; an index outside
            // 0..length-1 gives a full copy. Non-object elements are dropped as in copyJSONArray.
            if( i == index ) {
                continue;
            }

            try {
                newArray.put(src.getJSONObject(i));
            } catch (JSONException e) {
                MyLog.i(e);
            }
        }

        return newArray;
    }

    /**
     * 下書きに紐付いた写真の削除
     *
     * @param context   コンテキスト
     * @param draft     下書きオブジェクト
     */
    public static void deletePhotoInDraft(Context context, JSONObject draft) {
        // A null draft is ignored.
        if (draft == null) {
            return;
        }

        final String[] attachedFilenameKeys = new String[]{
                "attached_filename",
                "attached_filename1",
                "attached_filename2",
                "attached_filename3",
                "attached_filename4",
        };

        for (String attachedFilenameKey : attachedFilenameKeys) {

            // Absent keys give null and are skipped, so drafts with fewer photos are handled.
            final String filename = draft.optString(attachedFilenameKey, null);
            if (filename != null) {
                // Each name is deleted from the app's private files directory.
                context.deleteFile(filename);
                MyLog.logVerbose("draft: deleted photo[" + filename + "]");
            }
        }
    }

}
