/*
 * Holds app data stored in a file for each language, and keeps its data version. On a background
 * thread, initRawData loads a bundled asset when the asset version is newer than the one stored in
 * preferences. Otherwise it reads a saved file, moving an old-format file to the new format.
 * updateRawData applies a server response. Every save writes the version together with the data.
 * Subclasses override the parse, load and save hooks to fill in the real data.
 */
package com.qualavik.appframework.base;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.pattern.ThreadCommand;
import com.qualavik.appframework.persistent.PersistentBundle;
import com.qualavik.appframework.persistent.PersistentMngr;
import com.qualavik.appframework.util.FileUtil;
import com.qualavik.appframework.util.JSONUtil;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RawDataBase {

    protected int dataVersion;

    public void init(final Context context) {
        // Loading runs off the calling thread. Until it finishes, getCurrentDataVersion can return
        // 0.
        new ThreadCommand() {
            @Override
            public void handleCommand() {
                initRawData(context);
            }
        }.execute();
    }

    /**
     * Synchronized, so loading cannot overlap with updateRawData or saveToFile. The recursive call
     * below takes the same lock again, which Java allows.
     */
    protected synchronized void initRawData(final Context context) {
        String filename = getAssetFilename();
        if(filename != null) {
            int assetVersion = (int) PrefUtil.getConfigLong(context, getAssetPrefName(), 0);
            int appVersion = getAssetResVersion();
            // For example, a stored version of 0 with asset version 3 loads the asset. A stored
            // version of 3 skips it and reads the saved file instead.
            if(appVersion > assetVersion) {
                String jsonString = FileUtil.getStringFromAssets(context, filename);
                if(jsonString == null)
                    return ;

                JSONObject jsonData = JSONUtil.parseJSONString(jsonString);
                // Only the "body" object is passed to parseRawData.
                jsonData = JSONUtil.getJsonObject(jsonData, "body");
                try {
                    parseRawData(jsonData);

                    // The version is changed only after parsing succeeds.
                    dataVersion = appVersion;

                    saveToFile(AppInstance.getInstance().getContext());
                    // The preference is written after the file is saved, so an earlier failure
                    // leaves the stored version unchanged and the asset is tried again on the next
                    // start.
                    PrefUtil.setConfigLong(context, getAssetPrefName(), dataVersion);

                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_COMM, String.format("JSONCommand : Assets RawData Updated!! - filename(%s), version(%d)", filename, dataVersion));

                    handleOnRawDataUpdated();

                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_COMM, "JSONCommand : Assets RawData Error!!");
                    return;
                }
            }
        }

        boolean noRawData = false;

        // The old ".dat" file is read first. When it is loaded, it is re-saved in the new format
        // and deleted. It is deleted even when it cannot be read.
        filename = getFilename(context, true);
        if (FileUtil.fileExists(filename)) {
            Bundle bundle = FileUtil.readBundleFromFile(getClass().getClassLoader(), filename);
            if (bundle != null) {
                dataVersion = bundle.getInt("dataVersion", 0);
                loadOldRawDataFromBundle(bundle);

                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_COMM, "JSONCommand : RawData loaded!!");

                saveToFile(context);
            } else {
                noRawData = true;
            }
            FileUtil.deleteFileWthBackup(filename);
        }
        else {
            // "2.dat" is the current format, written by saveToFile.
            filename = getFilename(context, false);
            PersistentBundle bundle = PersistentMngr.getInstance().readFromFile(filename);
            if (bundle != null) {
                dataVersion = bundle.getInt("dataVersion");
                loadRawDataFromBundle(bundle);

                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_COMM, "JSONCommand : RawData loaded!!");
            } else
                noRawData = true;
        }

        // When the preference is removed, the stored asset version reads as 0 again, so a
        // recursive call with a positive asset version reloads the asset. That call returns after
        // the asset step, so it goes only one level deep. "No RawData" is still logged afterwards.
        if (noRawData) {
            PrefUtil.removeConfigValue(context, getAssetPrefName());
            // reset the stored assets version and load again from the asset, if there is one
            if (getAssetFilename() != null && getAssetResVersion() > 0)
                initRawData(context);

            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_COMM, "JSONCommand : No RawData!!");
        }
    }

    public synchronized int getCurrentDataVersion() {
        return dataVersion;
    }

    public String getAssetFilename() { return null; }

    public int getAssetResVersion() { return 0; }

    public String getAssetPrefName() { return "raw.data.assets.version"; }

    /**
     * If parsing throws, dataVersion and the file stay as they were.
     */
    public synchronized void updateRawData(HelloPetProtocolResult result) throws JSONException {

        // The version is set only after the data parses, and written with it by saveToFile.
        parseRawData((JSONObject)result.getBodyData());
        dataVersion = result.getDataVersion();

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_COMM, String.format("JSONCommand : RawData Updated!! - filename(%s), version(%d)", getAssetFilename(), dataVersion));

        saveToFile(AppInstance.getInstance().getContext());
    }

    /**
     * Writes to the new-format file, with the version stored next to the subclass data.
     */
    protected synchronized void saveToFile(Context context) {
        String filename = getFilename(context, false);
        PersistentBundle bundle = new PersistentBundle();
        bundle.putInt("dataVersion", dataVersion);
        saveRawDataToBundle(bundle);
        PersistentMngr.getInstance().writeToFile(filename, bundle);
    }

    /**
     * The language type picks the file. For example, "ko" gives RawData_ko.dat in the old format
     * and RawData_ko2.dat in the new one.
     */
    protected String getFilename(Context context, boolean bOldFilenamePolicy) {
        String lang = AppInstance.getInstance().getLangType();
        return context.getFilesDir() + "/RawData_" + lang + (bOldFilenamePolicy ? ".dat" : "2.dat");
    }

    /**
     * These empty hooks make the base class hold no data until a subclass overrides them.
     */
    protected void parseRawData(JSONObject jsonData) throws JSONException {}
    protected void loadRawDataFromBundle(PersistentBundle bundle) {}
    protected void loadOldRawDataFromBundle(Bundle bundle) {}
    protected void saveRawDataToBundle(PersistentBundle bundle) {}

    protected void handleOnRawDataUpdated() {}

}
