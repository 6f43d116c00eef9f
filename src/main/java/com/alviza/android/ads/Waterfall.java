/*
 * Holds the ordered list of ad networks as a JSON array of per-network configs, plus a short text
 * description of that list for analytics. getNetworks loads the list lazily from the remote
 * "waterfall" parameter, falls back to Facebook then AdMob, and returns null for accounts that are
 * not free. The fallback itself runs through setNetworks. Both methods reset the cached
 * description, so describeNetworks rebuilds it from the current list.
 */
package com.alviza.android.ads;

import android.text.TextUtils;

import com.alviza.android.Settings;
import com.alviza.android.premium.Account;
import com.alviza.android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Waterfall {
    private static Waterfall instance;
    private JSONArray networks = null;
    private String cachedDescription = null;

    public static Waterfall getInstance() {
        if (instance == null) {
            instance = new Waterfall();
        }
        return instance;
    }

    /**
     * Once loaded, the list is returned unchanged on later calls, even if the remote parameter
     * changes, until setNetworks replaces it.
     */
    public JSONArray getNetworks() {
        // Non-free accounts get null before the cache is checked, and describeNetworks shows this
        // as the text "null".
        if (!Account.getInstance().isFree()) {
            return null;
        }

        if (networks != null) {
            return networks;
        }

        cachedDescription = null;

        String remoteParam = Settings.getRemoteParam("waterfall");
        if (TextUtils.isEmpty(remoteParam)) {
            networks = buildDefaultNetworks();
        } else {
            // Only the outer array is parsed here; a malformed entry shows up later, for example
            // as "JSON error" from describeNetworks.
            try {
                networks = new JSONArray(remoteParam);
                LogUtils.silentLog("got remote waterfall: " + networks);
            } catch (JSONException e) {
                LogUtils.error("Ads", "Bad waterfall object");
                networks = buildDefaultNetworks();
            }
        }

        return networks;
    }

    /**
     * IDs map to configs appended in the given order, and duplicates are added twice. An ID ending
     * in "-async" is looked up without the suffix and its config gets async set to "true", so
     * "admob-async" gives the AdMob config plus that flag. Unknown IDs are skipped with a warning.
     */
    public void setNetworks(String... networkIds) {
        JSONArray networks = new JSONArray();
        try {
            for (String id : networkIds) {
                JSONObject network;
                boolean isAsync = false;
                if (id.endsWith("-async")) {
                    id = id.substring(0, id.length()-"-async".length());
                    isAsync = true;
                }
                switch(id) {
                    case "admob":
                        network = adMobConfig();
                        break;
                    case "facebook":
                        network = facebookConfig();
                        break;
                    case "facebook-filler":
                        network = facebookFillerConfig();
                        break;
                    case "facebook-cpm":
                        network = facebookCpmConfig();
                        break;
                    case "admob-mediation":
                        network = adMobMediationConfig();
                        break;
                    case "dummy":
                        network = dummyConfig();
                        break;
                    default:
                        LogUtils.warn("skipping unrecognized waterfall network - " + id);
                        network = null;
                }
                if (network != null) {
                    if (isAsync) {
                        network.put("async", "true");
                    }
                    networks.put(network);
                }
            }
        } catch (JSONException e) {
            LogUtils.error("Default waterfall failed");
        }
        // The field is assigned last, and buildDefaultNetworks relies on this to read back the new
        // list.
        this.cachedDescription = null;
        this.networks = networks;
    }

    private JSONArray buildDefaultNetworks() {
        setNetworks("facebook", "admob");
        return networks;
    }

    /**
     * Each config has a "network" name plus one ID per UNIT key. An empty string marks a unit with
     * no ID, and "type" tells apart variants of the same network.
     */
    private JSONObject adMobMediationConfig() throws JSONException {
        JSONObject network = new JSONObject();
        network.put("network", "admob");
        network.put("type", "mediation");
        network.put("sms", "<admob-mediation-sms-unit-id>");
        network.put("calls", "<admob-mediation-calls-unit-id>");
        network.put("profile", "<admob-mediation-profile-unit-id>");
        network.put("sms_popup", "");
        network.put("post_call_popup", "");
        return network;
    }

    private JSONObject adMobConfig() throws JSONException {
        JSONObject network = new JSONObject();
        network.put("network", "admob");
        network.put("sms", "<admob-sms-unit-id>");
        network.put("calls", "<admob-calls-unit-id>");
        network.put("profile", "<admob-profile-unit-id>");
        network.put("sms_popup", "");
        network.put("post_call_popup", "");
        return network;
    }

    private JSONObject facebookConfig() throws JSONException {
        JSONObject network = new JSONObject();
        network.put("network", "facebook");
        network.put("sms", "<facebook-sms-placement-id>");
        network.put("calls", "<facebook-calls-placement-id>");
        network.put("profile", "<facebook-profile-placement-id>");
        network.put("sms_popup", "");
        network.put("post_call_popup", "<facebook-post-call-placement-id>");
        return network;
    }

    private JSONObject facebookFillerConfig() throws JSONException {
        JSONObject network = new JSONObject();
        network.put("network", "facebook");
        network.put("type", "filler");
        network.put("sms", "<facebook-filler-sms-placement-id>");
        network.put("calls", "<facebook-filler-calls-placement-id>");
        network.put("profile", "<facebook-filler-profile-placement-id>");
        network.put("sms_popup", "");
        network.put("post_call_popup", "<facebook-filler-post-call-placement-id>");
        return network;
    }

    private JSONObject facebookCpmConfig() throws JSONException {
        JSONObject network = new JSONObject();
        network.put("network", "facebook");
        network.put("type", "cpm");
        network.put("sms", "<facebook-cpm-sms-placement-id>");
        network.put("calls", "<facebook-cpm-calls-placement-id>");
        network.put("profile", "<facebook-cpm-profile-placement-id>");
        network.put("sms_popup", "");
        network.put("post_call_popup", "<facebook-cpm-post-call-placement-id>");
        return network;
    }

    /**
     * Unlike the other configs, this one has no post_call_popup entry.
     */
    private JSONObject dummyConfig() throws JSONException {
        JSONObject network = new JSONObject();
        network.put("network", "dummy");
        network.put("sms", "1");
        network.put("calls", "2");
        network.put("profile", "3");
        network.put("sms_popup", "4");
        return network;
    }

    /**
     * Writes one "name(type)>" segment per network in order, with async added to the type, so
     * Facebook CPM async followed by plain AdMob gives "facebook(cpm,async)>admob>". The result,
     * including "null" and "JSON error", stays cached until something clears cachedDescription.
     */
    public synchronized String describeNetworks() {
        if (cachedDescription != null) {
            return cachedDescription;
        }

        JSONArray networks = getNetworks();
        if (networks == null) {
            return cachedDescription = "null";
        }

        try {
            StringBuilder out = new StringBuilder();
            for (int i=0; i<networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);
                String name = network.getString("network");
                String type = network.optString("type");
                if ("true".equals(network.optString("async"))) {
                    type = TextUtils.isEmpty(type) ? "async" : type + ",async";
                }
                out.append(name).append(TextUtils.isEmpty(type)?"":"("+type+")").append(">");
            }
            return cachedDescription = out.toString();
        } catch (JSONException e) {
            return cachedDescription = "JSON error";
        }
    }

}
