/*
 * Keeps one registered Mastodon app per instance in default shared preferences under
 * "MastodonClients", a JSON object mapping instance name to {"id", "secret"}. The lookup method
 * loads that list and registers a new app over the network when the instance has no complete
 * credentials. It then appends the result and saves the whole list back.
 */
package com.zenratia;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.Scope;
import com.miderix.mastodon4j.api.entity.auth.AppRegistration;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;
import com.miderix.mastodon4j.api.method.Apps;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quasatro.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class InstanceUtil {
    public static InstanceInfo loadClientIdSecretFromPreferencesOrRegister(Context context, String instanceName) {
        try {

            InstanceInfo found = null;

            // 登録済みか調べる
            ArrayList<InstanceInfo> list = loadInstancesFromPreferences(context);
            for (InstanceInfo instanceInfo : list) {
                if (instanceInfo.instanceName.equals(instanceName)) {
                    // 見つかった
                    found = instanceInfo;
                }
            }

            if (found == null || found.clientId == null || found.clientSecret == null) {
                // 未登録
                found = new InstanceInfo();
                found.instanceName = instanceName;

                MyLog.debug("start app registration[" + instanceName + "]");
                MastodonClient client = new MastodonClient.Builder(instanceName, AppBase.sOkHttpClientBuilder, AppBase.sGson).build();

                Apps apps = new Apps(client);

                AppRegistration ret;
                try {
                    MyLog.debug(" createApp start");
                    ret = apps
                            .createApp(
                                    context.getString(R.string.app_name),
                                    "zenratia://callback",
                                    new Scope(Scope.Name.ALL),
                                    "http://www.app-home.example"
                            )
                            .execute();
                    MyLog.debug(" createApp done");
                } catch (Mastodon4jRequestException e) {
                    MyLog.error(e);
                    throw e;
                }

                found.clientId = ret.getClientId();
                found.clientSecret = ret.getClientSecret();

                // An incomplete old entry stays in the list, but the save writes entries in order
                // under the same instance key, so this later one replaces it.
                list.add(found);
                saveInstancesToPreferences(context, list);

                MyLog.notice("registration saved[" + instanceName + "][" + found.clientId + "]");
            }

            //noinspection UnnecessaryLocalVariable
            InstanceInfo clientInfo = found;
            return clientInfo;
        } catch (Throwable t) {
            // 検査例外を宣言せずにそのまま投げ直す
            throw sneakyThrow(t);
        }
    }

    public static ArrayList<InstanceInfo> loadInstancesFromPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String clientsJson = pref.getString("MastodonClients", null);
        // A missing preference or unparsable JSON yields an empty list, which sends every instance
        // to registration.
        if (clientsJson == null) {
            return new ArrayList<>();
        }
        JSONObject root = null;
        try {
            root = new JSONObject(clientsJson);
        } catch (JSONException e) {
            MyLog.error(e);
            return new ArrayList<>();
        }

        ArrayList<InstanceInfo> ret = new ArrayList<>();
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Entries whose value is not an object are logged and skipped; a missing id or
                // secret becomes null.
                JSONObject client = root.getJSONObject(key);

                InstanceInfo instanceInfo = new InstanceInfo();
                instanceInfo.instanceName = key;
                instanceInfo.clientId = client.optString("id", null);
                instanceInfo.clientSecret = client.optString("secret", null);

                ret.add(instanceInfo);
            } catch (JSONException e) {
                MyLog.error(e);
            }
        }
        return ret;
    }

    public static void saveInstancesToPreferences(Context context, ArrayList<InstanceInfo> mastodonClients) {
        JSONObject root = new JSONObject();
        for (InstanceInfo instanceInfo : mastodonClients) {
            try {
                JSONObject client = new JSONObject();
                // org.json drops a key put with a null value, so a null ID or secret is saved as
                // absent and read back as null.
                client.put("id", instanceInfo.clientId);
                client.put("secret", instanceInfo.clientSecret);

                root.put(instanceInfo.instanceName, client);
            } catch (JSONException e) {
                MyLog.error(e);
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MastodonClients", root.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
