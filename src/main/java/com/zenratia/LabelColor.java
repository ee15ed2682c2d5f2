/*
 * Holds the eighteen label colours and, for each, the users labelled with it per instance, all in
 * static state shared across the app. load reads each colour's user sets from
 * "LabelColorInstance<id>" and its colour from "CustomLabelColor<id>", once unless forced.
 * setUserColor and remove change the in-memory sets, and save writes every colour back as JSON
 * mapping instance name to an array of user IDs. Lookups scan colorInfos in array order.
 */
package com.zenratia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zenratia.util.JSONLongArrayTokener;
import com.zenratia.util.TPUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelColor {

    /**
     * One label: its fixed ID, default ARGB colour and name resource, the colour in effect (0
     * until load fills it), and user IDs grouped by instance name.
     */
    public static class ColorInfo {
        public final int colorId;
        public final int defaultColor;
        public final int defaultLabelNameId;
        public final HashMap<String, HashSet<Long>> instanceUsers = new HashMap<>();
        public int color;

        public ColorInfo(int colorId, int defaultColor, int defaultLabelNameId) {
            this.defaultLabelNameId = defaultLabelNameId;
            this.colorId = colorId;
            this.defaultColor = defaultColor;
        }

        public int getColor() {
            return color;
        }

        /**
         * A user-set name under "LabelColorName<id>" overrides the resource name.
         */
        public String getColorName(Context context, SharedPreferences pref) {
            return pref.getString("LabelColorName" + colorId, context.getString(defaultLabelNameId));
        }

        public int getDefaultColor() {
            return defaultColor;
        }

        /**
         * Counts users across all instances, e.g. {a:{1,2}, b:{3}} gives 3.
         */
        public int getUserCount() {
            int count = 0;
            for (String key : instanceUsers.keySet()) {
                count += instanceUsers.get(key).size();
            }
            return count;
        }
    }

    /**
     * Passing this to setUserColor matches no entry, so the user ends up without a label.
     */
    public static final int COLOR_ID_NONE = 0;


    public static boolean sLoaded = false;

    /**
     * Black1 defaults to 0xFF000001, one step from Color.BLACK, which getUserColor uses to mean no
     * label, so the default black label stays distinguishable.
     */
    public static final ColorInfo[] colorInfos = {
            new ColorInfo(1, 0xFFE60011, R.string.color_name_red),
            new ColorInfo(2, 0xFFF27318, R.string.color_name_orange),
            new ColorInfo(3, 0xFFFDCE10, R.string.color_name_yellow),
            new ColorInfo(4, 0xFF7BB026, R.string.color_name_lightgreen),
            new ColorInfo(5, 0xFF009944, R.string.color_name_green),
            new ColorInfo(6, 0xFF1AB0D6, R.string.color_name_skyblue),
            new ColorInfo(7, 0xFF1478FF, R.string.color_name_blue),
            new ColorInfo(8, 0xFF9644CE, R.string.color_name_purple),
            new ColorInfo(9, 0xFFF2AAB2, R.string.color_name_pink),
            new ColorInfo(10, 0xFFE60058, R.string.color_name_deeppink),
            new ColorInfo(11, 0xFFFFFFFF, R.string.color_name_white1),
            new ColorInfo(12, 0xFFA0A0A0, R.string.color_name_white2),
            new ColorInfo(13, 0xFF000001, R.string.color_name_black1),
            new ColorInfo(14, 0xFF202020, R.string.color_name_black2),
            new ColorInfo(15, 0xFFCDDC39, R.string.color_name_lime),
            new ColorInfo(16, 0xFF3F51B5, R.string.color_name_indigo),
            new ColorInfo(17, 0xFFFF5722, R.string.color_name_deeporange),
            new ColorInfo(18, 0xFF795548, R.string.color_name_brown),
    };

    /**
     * Always returns true. The flag makes repeat calls no-ops unless force is set, and a forced
     * load reloads both user sets and colours. count totals instances, not users.
     */
    public static boolean load(Context context, boolean force) {

        if (sLoaded && !force) {
            MyLog.debugDetail("LabelColor.load: already loaded.");
            return true;
        }

        long start = System.currentTimeMillis();

        SharedPreferences pref = TPConfig.getSharedPreferences(context);

        int count = 0;

        for (ColorInfo colorInfo : colorInfos) {

            // ロード
            count += _loadColor(pref, colorInfo.colorId, colorInfo.instanceUsers);

            // 読み込み
            colorInfo.color = pref.getInt("CustomLabelColor" + colorInfo.colorId, colorInfo.defaultColor);
        }

        MyLog.debugWithElapsedTime("LabelColor.load: load prefs. [{elapsed}ms], count=[" + count + "]", start);

        sLoaded = true;

        return true;
    }

    /**
     * Clears the map first, then reads each instance's array back as text and tokenizes it with
     * JSONLongArrayTokener until it returns -1, so a stored ID of -1 would end that list early.
     * Returns the number of instances. On any exception it logs and returns 0, but instances added
     * before the failure stay in the map.
     */
    public static int _loadColor(SharedPreferences pref, int color, HashMap<String, HashSet<Long>> instanceUsers) {
        instanceUsers.clear();

        String labelColorInstance = pref.getString("LabelColorInstance" + color, null);
        if (labelColorInstance == null) {
            return 0;
        }

        // ロード処理
        try {
            JSONObject json = new JSONObject(labelColorInstance);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String instanceName = iterator.next();
                String jsonStringUserIds = json.getString(instanceName);

                HashSet<Long> userIds = new HashSet<>();
                JSONLongArrayTokener tokener = new JSONLongArrayTokener(jsonStringUserIds);
                while (true) {
                    long userId = tokener.nextLong();
                    if (userId == -1) {
                        break;
                    }

                    userIds.add(userId);
                }

                instanceUsers.put(instanceName, userIds);
            }

            // 読み込み件数を返す
            return instanceUsers.size();

        } catch (Exception e) {
            // JSON解析エラー等、どんなExceptionでも無視する
            MyLog.warn(e);
            return 0;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static boolean save(Context context) {

        // 設定保存
        SharedPreferences pref = TPConfig.getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        for (ColorInfo colorInfo : colorInfos) {
            _saveColor(editor, colorInfo.colorId, colorInfo.instanceUsers);
        }
        // Every colour is written, an empty one as "{}", so labels removed in memory are also
        // cleared from storage.
        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);

        return true;
    }

    /**
     * Builds {"instance": [ids...]} from the sets; a set emptied by remove is kept as an empty
     * array.
     */
    public static void _saveColor(SharedPreferences.Editor editor, int color, HashMap<String, HashSet<Long>> instanceUsers) {

        // 保存処理

        JSONObject json = new JSONObject();

        for (String instanceName : instanceUsers.keySet()) {
            HashSet<Long> userIds = instanceUsers.get(instanceName);

            try {
                JSONArray jsonArray = new JSONArray(userIds);
                json.put(instanceName, jsonArray);
            } catch (JSONException e) {
                MyLog.error(e);
            }

        }

        editor.putString("LabelColorInstance" + color, json.toString());
    }

    /**
     * Returns the first colour in colorInfos order that holds the user, else Color.BLACK as the
     * "no label" marker; setUserColor keeps a user in at most one colour per instance.
     */
    public static int getUserColor(String instanceName, long userId) {
        for (ColorInfo colorInfo : colorInfos) {
            HashSet<Long> userIds = colorInfo.instanceUsers.get(instanceName);
            if (userIds != null) {
                if (userIds.contains(userId)) {
                    return colorInfo.getColor();
                }
            }
        }
        return Color.BLACK;
    }

    public static int getUserColorOrDefaultMenuColor(String instanceName, long userId) {
        int userColor = getUserColor(instanceName, userId);
        if (userColor == Color.BLACK) {
            return 0xFF909090;    // コンテキストメニューでの通常色
        }
        return userColor;
    }

    public static int getUserColorOrDefaultMenuColor(String instanceName, long userId, int defaultColor) {
        int userColor = getUserColor(instanceName, userId);
        if (userColor == Color.BLACK) {
            return defaultColor;
        }
        return userColor;
    }

    public static String gatherColorLabelInfoForDebug(Context context, SharedPreferences pref) {
        StringBuilder sb = new StringBuilder();

        for (int i=0; i < colorInfos.length; i++) {
            if (i > 0) {
                sb.append("\n");
            }
            // Pads for aligned output: index 0 prints "color01" and index 9 prints "color10"; a
            // count of 7 prints "0007", and 1234 prints unpadded as "1234".
            sb.append(" color").append((i < 9 ? "0" : "")).append(i+1).append("=");

            int userCount = colorInfos[i].getUserCount();
            if (userCount < 10) {
                sb.append("000");
            } else if (userCount < 100) {
                sb.append("00");
            } else if (userCount < 1000) {
                sb.append("0");
            }
            sb.append(userCount).append(" ").append(colorInfos[i].getColorName(context, pref));
        }

        return "ColorLabels: \n" + sb.toString();
    }

    /**
     * Removes the user from the instance's set in every colour; emptied sets stay in the map.
     */
    public static void remove(String instanceName, long userId) {
        for (ColorInfo colorInfo : colorInfos) {
            HashSet<Long> userIds = colorInfo.instanceUsers.get(instanceName);
            if (userIds != null) {
                userIds.remove(userId);
            }
        }
    }

    /**
     * ユーザーに色を設定する。
     */
    public static void setUserColor(String instanceName, long userId, int color) {
        // 現在の設定をすべて削除
        remove(instanceName, userId);

        // Adds the user only to the colour whose colorId matches, creating the instance's set on
        // demand; an unknown ID leaves the user unlabeled after the removal above.
        for (ColorInfo colorInfo : colorInfos) {
            if (color != colorInfo.colorId) {
                continue;
            }

            // 指定したIDに追加
            HashSet<Long> userIds = colorInfo.instanceUsers.get(instanceName);
            if (userIds == null) {
                userIds = new HashSet<>();
                colorInfo.instanceUsers.put(instanceName, userIds);
            }
            userIds.add(userId);

            break;
        }
    }
}
