/*
 * Helpers for hashtags. One recovers a tag's spelling as written in a status's text. The others
 * keep a most-recent-first list of used hashtags, stored as a JSON array string in
 * SharedPreferences. updateRecentHashtags loads that list, moves or inserts the given tags at the
 * front, and saves it back under the same key.
 */
package com.zenratia.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.entity.Tag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class HashTagUtil {

    /**
     * Returns group 1 of the first case-insensitive match of patternString in target. Returns
     * defaultValue when target is null, nothing matches, or compiling or matching throws, so the
     * pattern must contain a capturing group.
     */
    public static String extractMatchStringCaseInsensitive(@NonNull String patternString, @Nullable String target, String defaultValue) {
        if (target == null) {
            return defaultValue;
        }
        try {
            Pattern p = Pattern.compile(patternString,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(target);

            if (m.find()) {
                return m.group(1);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            MyLog.logExceptionMessage(e.getMessage(), e);
            return defaultValue;
        }
    }

    @NonNull
    public static List<Tag> getCaseSensitiveTags(Status status) {

        List<Tag> tags = status.getTags();
        ArrayList<Tag> resultList = new ArrayList<>();

        String contentString = StringUtil.toPlainText(status.getContent());
        // Each tag name goes into the regex as it is. A name that is not a valid pattern throws
        // inside the helper, gives null, and the name is kept as given.
        for (Tag tag : tags) {
            String name = tag.getName();

            // 大文字小文字が元の文字列的にマッチするものを、大文字小文字の区別をして取得する
            String match = extractMatchStringCaseInsensitive("#(" + name + ")", contentString, null);
            MyLog.d("name[" + name + "], match[" + match + "]");
            // Example: for tag name starwars and text containing #StarWars, the match is StarWars,
            // so the new Tag carries that spelling with the original URL.
            if (match == null) {
                resultList.add(new Tag(name, tag.getUrl()));
            } else {
                resultList.add(new Tag(match, tag.getUrl()));
            }
        }
        return resultList;
    }

    @NonNull
    public static LinkedList<String> loadHashtags(SharedPreferences spRead) {
        // Returns an empty list when the key is absent. If the stored string is not valid JSON,
        // the exception is logged and the entries read so far are returned.
        LinkedList<String> is = new LinkedList<>();
        String work = spRead.getString("RecentHashtagsJsonArray", null);
        if (work != null) {
            // JSONArray からのデコード
            try {
                JSONArray array = new JSONArray(work);
                final int length = array.length();
                for (int i = 0; i < length; ++i) {
                    is.add(array.getString(i));
                }
            } catch (JSONException e) {
                MyLog.printStackTrace(e);
            }
        }
        return is;
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveHashtags(SharedPreferences spRead, LinkedList<String> hashtags) {
        // Replaces the whole stored list with the given one, order kept, under the key
        // loadHashtags reads.
        SharedPreferences.Editor editor = spRead.edit();

        JSONArray array = new JSONArray();
        for (String hashtag : hashtags) {
            array.put(hashtag);
        }

        editor.putString("RecentHashtagsJsonArray", array.toString());

        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
    }

    /**
     * ハッシュタグリストを更新する
     *
     */
    public static void updateRecentHashtags(SharedPreferences spRead, List<String> hashtags) {
        // No length limit is applied, so the list grows with each new distinct tag.
        LinkedList<String> oldHashtags = loadHashtags(spRead);

        // ハッシュタグを先頭に追加する。
        //   そのときにすでにリストにあれば移動する。
        for (int i = hashtags.size() - 1; i >= 0; --i) {
            // Walking the input from last to first and adding each tag at the head leaves the
            // input in its own order at the front. Old [c, a] with input [a, b] becomes [b, c, a],
            // then [a, b, c].
            String target = hashtags.get(i);

            // リストを探索する
            int position = -1;
            // Comparison is case-sensitive, so Tag and tag stay as separate entries. Only the
            // first equal entry is removed.
            for (int n = 0; n < oldHashtags.size(); ++n) {
                if (oldHashtags.get(n).equals(target)) {
                    position = n;
                    break;
                }
            }
            if (position != -1) {
                oldHashtags.remove(position);
            }

            oldHashtags.addFirst(target);
        }

        saveHashtags(spRead, oldHashtags);
    }
}
