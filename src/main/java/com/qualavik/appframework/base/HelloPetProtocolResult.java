/*
 * Protocol result that reads a data version and a market app version from the response header.
 * parseDataVersion turns the header "version" into an int. When that value is small, the installed
 * app version is added to it. It then stores the market version under "latestAppVersion2" in
 * preferences, using a static field as a cache across results.
 */
package com.qualavik.appframework.base;

import android.content.Context;

import com.qualavik.appframework.network.ProtocolResult;
import com.qualavik.appframework.util.AppUtil;
import com.qualavik.appframework.util.JSONUtil;
import com.qualavik.appframework.util.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloPetProtocolResult extends ProtocolResult {

    protected int dataVersion;
    /**
     * Static, so every result shares it. It holds the last market version read from or written to
     * preferences, which avoids a preference read and write for each response.
     */
    static String currentVersion = null;

    public HelloPetProtocolResult(int errorCode, String resultMessage, JSONObject headerData, Object bodyData) {
        super(errorCode, resultMessage, headerData, bodyData);
    }

    public int getDataVersion() { return dataVersion; }

    /**
     * When the header has no "version", nothing is changed and dataVersion stays 0.
     */
    public void parseDataVersion(JSONObject headerData) throws JSONException {
        String version = JSONUtil.getJsonString(headerData, "version");
        if(version != null) {
            // Only the second dot-separated part is used. For example, "2.1500" gives dataVersion
            // 1500, while "2" throws the format exception.
            String[] parts = version.split("\\.");
            if(parts.length < 2)
                throw new JSONException("Invalid Version Format");
            try {
                dataVersion = Integer.valueOf(parts[1]);
            }
            catch(Throwable e) {
                throw new JSONException("Invalid Version Format");
            }

            // For example, data version 5 with app version "1.2.3" gives 5 + 1000 + 200 + 3 =
            // 1208. The app version must have at least three numeric parts.
            if(dataVersion < 1000) {
                // small data versions are offset by the app version
                String appVersion = AppUtil.getAppVersion(AppInstance.instance.getContext());
                parts = appVersion.split("\\.");
                int appVer = 1000*Integer.valueOf(parts[0]) + 100*Integer.valueOf(parts[1]) + Integer.valueOf(parts[2]);
                dataVersion += appVer;
            }

            String marketVersion = JSONUtil.getJsonString(headerData, "marketVersion");
            // The market version must be at least four digits. For example, "1210" is read as
            // major 1, minor 2, build 10.
            if(marketVersion == null || marketVersion.length() < 4)
                return;

            int marketVerMajor = Integer.valueOf(marketVersion.substring(0, 1));
            int marketVerMinor = Integer.valueOf(marketVersion.substring(1, 2));
            int marketVerBuild = Integer.valueOf(marketVersion.substring(2, 4));

            Context context = AppInstance.getInstance().getContext();
            if(currentVersion == null)
                currentVersion = PrefUtil.getConfigString(context, "latestAppVersion2", null);

            String newVersion = marketVerMajor + "." + marketVerMinor + "." + marketVerBuild;

            // Preferences are written only when the value changes.
            if(!newVersion.equals(currentVersion)) {
                PrefUtil.setConfigString(context, "latestAppVersion2", newVersion);
                currentVersion = newVersion;
            }
        }
    }
}
