/*
 * Keeps the signed-in account's profile, first restored from SharedPreferences when an instance is
 * built, then refreshed from the server by refreshProfile. getInstance shares one instance per
 * access token and builds a new one when the token changes. refreshProfile turns missing or
 * non-positive numbers into null and parses per-type storage statistics. It writes the fields back
 * to preferences, then asks a second command for an extra info URL and stores that URL separately.
 */
package app.connection;

import android.content.SharedPreferences;

import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.ApiClient;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.CommonUtils;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.work.CloudApi;
import com.evsatro.evsatro.work.Prefs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountProfile {
    public static AccountProfile instance = null;
    public volatile String token = null;

    public String profileName = null;

    public Long storageSize = null;
    public Long storageQuota = null;
    public Float balance = null;

    public boolean smsAlert = false;

    public Long userId = null;
    public Long familyUserId = null;

    public Boolean billingAvailable = null;

    /**
     * Each field is null when its preference key is absent, so null means not yet known rather
     * than zero; smsAlert falls back to false instead.
     */
    public AccountProfile(String accessToken) {
        token = accessToken;
        SharedPreferences sp = Prefs.preferences;

        profileName =
                sp.contains("profile_name") ? sp.getString("profile_name", "") : null;

        storageSize =
                (!sp.contains("profile_storage_size")) ? null : sp.getLong("profile_storage_size", 0);
        storageQuota =
                (!sp.contains("profile_storage_quota")) ? null : sp.getLong("profile_storage_quota", 0);
        balance =
                (!sp.contains("profile_balans")) ? null : sp.getFloat("profile_balans", 0);

        billingAvailable = (!sp.contains("profile_billing_available")) ? null : sp.getBoolean("profile_billing_available", false);

        smsAlert = sp.getBoolean("sms_alert", false);

        userId = Prefs.getUserId();
        familyUserId = sp.contains("profile_family_user_id") ? sp.getLong("profile_family_user_id", 0) : null;

    }

    /**
     * accessToken must not be null, because equals is called on it. The same token returns the
     * existing object with its current fields, and a different token builds a new one from
     * preferences.
     */
    public synchronized static AccountProfile getInstance(String accessToken) {
        if (instance == null || !accessToken.equals(instance.token)) {
            instance = new AccountProfile(accessToken);
        }
        return instance;
    }

    /**
     * Per file type statistics: each key maps to a two-element array of decimal strings, size
     * first and count second.
     */
    public final class StorageStats {
        public final Map<String, String[]> stats;

        public StorageStats(HashMap<String, String[]> stats) {
            this.stats = stats;
        }
    }

    /**
     * Replaced only when a refresh parses storage_stat completely; otherwise it keeps its previous
     * value, which starts as null.
     */
    public StorageStats storageStats = null;

    /**
     * If the account request throws, the exception propagates before any field or preference
     * changes; failures in the storage statistics or the extra info request are only printed.
     */
    public final void refreshProfile() throws
            HttpException,
            AnswerException,
            ResponseErrorException,
            ClientException,
            NetworkException {
        CloudApi cloudApi = ConnectionManager.getCloudApi();
        HashMap<String, String> p = new HashMap<>();
        p.put("storage_stat", "true");
        JSONObject value = cloudApi.requestJson(CloudApi.COMMAND.GET_ACCOUNT, p, true);

        // optString yields an empty string, not null, when name is missing.
        profileName = value.optString("name");

        // A missing (-1) or non-positive size becomes null; for example, storage_size 0 gives
        // null, and the stored key is then removed.
        storageSize = value.optLong("storage_size", -1);
        if (storageSize <= 0) {
            storageSize = null;
        }

        // Unlike the size, a missing quota stays -1 instead of becoming null, and that -1 is
        // saved.
        storageQuota = value.optLong("quota_size", -1);

        // Same rule as the size: a balance of 0.0, or a missing one read as -1, becomes null.
        balance = (float) value.optDouble("balance", -1);
        if (balance <= 0) {
            balance = null;
        }

        // Reset so that a response without features.billing leaves it unknown instead of keeping
        // the previous value.
        billingAvailable = null;

        userId = value.optLong("userid", -1);
        if (userId <= 0) userId = null;

        familyUserId = value.optLong("family_user_id", -1);
        if (familyUserId <= 0) familyUserId = null;

        smsAlert = false;

        JSONObject features = value.optJSONObject("features");
        if (features != null) {
            if (features.has("billing")) {
                billingAvailable = features.optBoolean("billing");
            }
        }

        JSONObject storageStat = value.optJSONObject("storage_stat");
        if (storageStat != null) {

            try {
                HashMap<String, String[]> _stats = new HashMap<>();
                // Both objects must exist and every size key needs a count; otherwise a
                // JSONException stops the loop before storageStats is assigned, so a partial map
                // is never published.
                JSONObject typesSize = storageStat.getJSONObject("file_types_size");
                JSONObject typesCount = storageStat.getJSONObject("file_types_count");

                final Iterator<String> keys = typesSize.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    long size = typesSize.getLong(key);
                    int count = typesCount.getInt(key);
                    // Example: file_types_size {"video": 2048} with file_types_count {"video": 3}
                    // stores video -> ["2048", "3"].
                    String sizeS = String.valueOf(size);
                    String countS = String.valueOf(count);
                    _stats.put(key, new String[]{sizeS, countS});
                }

                storageStats = new StorageStats(_stats);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // save info
        SharedPreferences sp = Prefs.preferences;
        if (profileName != null) {
            sp.edit().putString("profile_name", profileName).apply();
        } else {
            sp.edit().remove("profile_name").apply();
        }
        if (storageSize != null) {
            sp.edit().putLong("profile_storage_size", storageSize).apply();
        } else {
            sp.edit().remove("profile_storage_size").apply();
        }
        if (storageQuota != null) {
            sp.edit().putLong("profile_storage_quota", storageQuota).apply();
        } else if (sp.contains("profile_storage_quota")) {
            sp.edit().remove("profile_storage_quota").apply();
        }
        if (balance != null) {
            sp.edit().putFloat("profile_balans", balance).apply();
        } else {
            sp.edit().remove("profile_balans").apply();
        }
        if (billingAvailable != null) {
            sp.edit().putBoolean("profile_billing_available", billingAvailable).apply();
        } else {
            sp.edit().remove("profile_billing_available").apply();
        }
        if (userId != null) {
            sp.edit().putLong("profile_user_id", userId).apply();
        } else {
            sp.edit().remove("profile_user_id").apply();
        }
        CommonUtils.userId = userId;
        Prefs.setFamilyUserId(familyUserId);
        sp.edit().putBoolean("sms_alert", smsAlert).apply();

        String url = null;
        try {
            CloudApi ca = ConnectionManager.getCloudApi();
            JSONObject jobv = ca.requestJson(CloudApi.COMMAND.INDIHOME_ACCOUNT, null, true);
            jobv = jobv.getJSONObject("value");
            if (jobv == null)
                return;

            boolean isEnabled = jobv.getBoolean("isEnabled");
            String enabledUrl = null;
            if (isEnabled) {
                enabledUrl = jobv.getString("url");
            }
            // The URL survives only if no blacklist entry contains the profile name; with an empty
            // name every entry matches, so any non-empty blacklist clears it.
            if (isEnabled) {
                JSONArray blacklist = jobv.getJSONArray("blacklist");
                for (int i = 0; i < blacklist.length(); ++i) {
                    String userPart = blacklist.getString(i);
                    if (userPart.contains(profileName)) {
                        enabledUrl = null;
                        break;
                    }
                }
                url = enabledUrl;
                boolean authByCookie = jobv.getBoolean("authByCookie");
                Prefs.preferences.edit().putBoolean("extra_info_auth_by_cookie", authByCookie).apply();
            }
            // When isEnabled is false, url is still null here, so the stored URL is replaced with
            // null; the after-auth URL is cleared in every successful run.
            Prefs.preferences.edit().putString("extra_info_url", url).apply();
            Prefs.preferences.edit().putString("extra_info_url_after_dropbox_auth", null).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ApiClient.isNetworkAvailable())
                Prefs.preferences.edit().putString("extra_info_url", url).apply();
        }
    }
}
