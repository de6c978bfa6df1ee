/*
 * Builds plugin entries from the ug_plugins.json asset and starts each one. readPluginList reads
 * the asset as a JSON array, and parsePlugin turns each element into a PluginEntry and creates
 * its class by reflection. registerPlugins then hands every instance its params through
 * onConfigured, and also adds analytics-typed entries to AnalyticsTracker. The only shared state
 * is the lazily created singleton.
 */
package com.game.sdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader {

    private static PluginLoader instance;

    private PluginLoader() {
    }

    public static PluginLoader getInstance() {
        if (null == instance) {
            instance = new PluginLoader();
        }
        return instance;
    }

    public void registerPlugins(Context context) {
        List<PluginEntry> plugins = readPluginList(context);
        // Each plugin is handled on its own. A missing instance only skips that entry, and an
        // exception from onConfigured is logged so the loop goes on to the next one.
        for (PluginEntry plugin : plugins) {
            if (null == plugin.getInstance()) {
                Log.e("XSDK", "plugin instance failed."+plugin.getClassName());
                continue;
            }

            Log.d("XSDK", "begin to register a new plugin type:" + plugin.getType()
                    + "; class:" + plugin.getClassName());
            if ("analytics".equals(plugin.getType())) {
                AnalyticsTracker.getInstance().addPlugin(plugin);
            }
            try {
                plugin.getInstance().onConfigured(context, plugin.getParams());
            } catch (Exception e) {
                Log.e("XSDK", "plugin " + plugin.getName()
                        + " init failed with exception." + e.getMessage(), e);
            }
        }
    }

    private List<PluginEntry> readPluginList(Context context) {
        String jsonString = AssetUtils.readAssetText(context, "ug_plugins.json");
        if (TextUtils.isEmpty(jsonString)) {
            Log.w("XSDK", "there is no plugin in ug_plugins.json");
            return new ArrayList<>();
        }

        List<PluginEntry> plugins = new ArrayList<>();
        // A JSONException ends parsing. An unreadable array gives an empty list, while a
        // non-object element at index i keeps the entries already parsed before it.
        try {
            JSONArray array = new JSONArray(jsonString);
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                PluginEntry plugin = parsePlugin(object);
                if (null != plugin) {
                    plugins.add(plugin);
                }
            }
        } catch (JSONException e) {
            Log.e("XSDK", "load plugins failed. ug_plugins.json parse failed.", e);
        }

        return plugins;
    }

    /**
     * Returns null on any exception, and readPluginList drops that entry. Missing type, class or
     * name read as empty strings, and each params value is stored in the form optString gives, so
     * the number 5 becomes "5".
     */
    private PluginEntry parsePlugin(JSONObject object) {
        try {
            PluginEntry plugin = new PluginEntry();
            plugin.setType(object.optString("type"));
            plugin.setClassName(object.optString("class"));
            plugin.setName(object.optString("name"));

            JSONObject paramsObj = object.optJSONObject("params");
            if (null != paramsObj) {
                UParams params = new UParams();
                Iterator<String> iterator = paramsObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    params.put(key, paramsObj.optString(key, null));
                }

                plugin.setParams(params);
            }

            // With an empty class no instance is created, so registerPlugins skips the entry
            // later. A class that does not implement ParamsListener throws on the cast, and the
            // whole entry is discarded.
            if (!TextUtils.isEmpty(plugin.getClassName())) {
                plugin.setInstance((ParamsListener) ReflectUtils.newInstanceByName(plugin.getClassName()));
            }

            return plugin;
        } catch (Exception e) {
            Log.e("XSDK",
                    "parse plugin with exception. type:" + object.optString("type") + "; class:" + object.optString("class") + "; name:" + object.optString("name"),
                    e);
            return null;
        }
    }

}
