/*
 * Loads the list of online tabs from a JSON array of name and url entries and publishes it through
 * the static OnlineConfiguration.ConfiguredTabParts. fetchImpl downloads the bytes, parses them
 * with onDataArrive, and caches them to a file. restoreLastTabsData parses that cached file again
 * and installs the default tabs if anything fails. Parsing happens before writing, so a download
 * that throws while parsing never reaches the cache file.
 */
package com.torbedor.ting.modules.dynamicconfig;

import android.text.TextUtils;

import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlinePartItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicConfigFetcher extends DayOnceFetcherBase {
    /**
     * Decodes the bytes with the platform default charset. A missing "name" or "url" key throws
     * and abandons the whole list, which leaves the previously published tabs in place.
     */
    private void onDataArrive(byte[] raw) throws JSONException, Exception {
        String dataStr = new String(raw);
        List<OnlinePartItemData> configuredTabParts = new ArrayList<OnlinePartItemData>();

        if (TextUtils.isEmpty(dataStr))
            throw new Exception("dynamic tabs's data is invalide!");
        JSONArray jsonArr = new JSONArray(dataStr);
        int len = jsonArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            String name = json.getString("name");
            String url = json.getString("url");
            if (!url.toLowerCase().startsWith("http://"))
                url = "http://tabs.example/" + url;
            OnlinePartItemData partItemData = new OnlinePartItemData(name, url);
            configuredTabParts.add(partItemData);
        }

        // An empty array such as "[]" parses without error but keeps the old tabs.
        if (configuredTabParts.size() != 0)
            OnlineConfiguration.ConfiguredTabParts = configuredTabParts;
    }

    public void restoreLastTabsData() {
        String path = PATH.getDynamicWebTabsFile();
        byte[] raw;
        try {
            raw = StreamToolkit.readRawFromFile(path);
            onDataArrive(raw);
        } catch (Exception e) {
            // Deleting the unreadable cache file means the next restore starts clean instead of
            // failing the same way again.
            new File(path).delete();
            OnlineConfiguration.setDefaultTabParts(); // Using Default Tabs Instead.
        }
    }

    @Override
    protected String getUpdaterKey() {
        return "DynamicConfigFetcher";
    }

    @Override
    protected boolean fetchImpl() throws Exception {
        byte[] raw;
        boolean success;
        // A null result means the download failed.
        raw = HttpConnProxy.downloadData(OnlineConfiguration.EndPoints.getDynamicTabsSource());
        if (raw != null) {
            // Bind Data
            onDataArrive(raw);
            // Store Data
            String tabsConf = PATH.getDynamicWebTabsFile();
            // This write runs only after onDataArrive returns, because its exceptions propagate
            // out of fetchImpl, so the cache only ever holds data that parsed.
            StreamToolkit.writeRawToFile(raw, tabsConf);

            success = true;
        } else {
            LogRoot.info("tr", "fetch dynamic tabs data failure");
            success = false;
        }

        return success;
    }
}
