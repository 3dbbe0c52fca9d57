/*
 * Implements the ProtocolHandler that builds server and resource URLs, fills every JSON request
 * with device, locale and version fields, and parses responses into HelloPetProtocolResult. After
 * a response is parsed, needPending compares the server's data version with the local RawDataBase.
 * If the server's version is newer, it downloads raw data first, and handleGetRawDataCommand fires
 * the original command only afterwards. The server domain is a static field that each constructor
 * overwrites, so all instances share the last one set. AppInstance must already be initialized,
 * since language, IDs and context are read from it.
 */
package com.qualavik.appframework.base;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.network.JSONCommand;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.network.ProtocolResult;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PrefUtil;
import com.qualavik.appframework.util.StringUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplepieProtocolHandler implements ProtocolHandler {

    final String MARKET = "GS";
    public final String ANDROID_ASSET = "file:///android_asset/";
    public static String SERVER_DOMAIN;     // 호출하는 서버의 도메인

    String appVersion;
    RawDataBase rawData;

    boolean supportCDN;

    /**
     * supportCDN is fixed at construction from the language AppInstance holds then, so a later
     * language change does not alter URL rewriting for this instance.
     */
    public ApplepieProtocolHandler(String appVersion, String domain, RawDataBase data) {
        this.appVersion = appVersion;
        SERVER_DOMAIN = domain;
        rawData = data;
        supportCDN = !"ko".equals(AppInstance.getInstance().getLangType());        // 한국어 이외는 CDN 지원 리소스 URL 사용
    }

    // SNS 아이디를 SHA-1 해시 문자열로 변환한다
    public static String getUidFromSNSId(String snsId) {
        // Null or empty input gives null. Otherwise the result is the 40-character lowercase hex
        // digest of the ID's default-charset bytes, or an empty string if SHA-1 is unavailable.
        if (StringUtil.isEmpty(snsId)) return null;

        byte[] inData = snsId.getBytes();
        String ticket = "";

        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
            byte[] outData = sha.digest(inData);

            for (int i = 0; i < outData.length; i++) {
                ticket += String.format("%02x", outData[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ticket;
    }

    @Override
    public String getUserAgent() {
        return "Hellopet";
    }

    @Override
    public String formatAPIUrl(String api) {
        return "https://" + SERVER_DOMAIN + "/api/" + api;
    }

    @Override
    public String formatPhotoUrl(String photoUrl) {
        if(photoUrl == null || photoUrl.length() == 0) return null;

        if (photoUrl.contains("://")) {
            if (photoUrl.startsWith("res://")) {
                photoUrl = ANDROID_ASSET + photoUrl.substring(6);
            }
        }
        else if (photoUrl.startsWith("upload/") || photoUrl.startsWith("/upload/") || photoUrl.startsWith("resource/") || photoUrl.startsWith("/resource/")) {
            photoUrl = "http://" + SERVER_DOMAIN + "/" + photoUrl;
            photoUrl = formatResUrl(photoUrl);
        }
        else {
            photoUrl = formatResUrl(photoUrl);
        }
        return photoUrl;
    }

    @Override
    public String formatWebPageUrl(String resource) {
        return "http://" + SERVER_DOMAIN + "/" + resource;
    }

    /**
     * Without CDN support the URL is returned as given, null included. With it, the API host is
     * swapped for the CDN host on resource and upload paths, including the double-slash upload
     * form that formatPhotoUrl produces.
     */
    @Override
    public String formatResUrl(String url) {
        if (supportCDN == false) return url;

        if (url == null) return null;
        return url.replace("api.example/resource/", "cdn.example/resource/")
                .replace("api.example/upload/", "cdn.example/upload/")
                .replace("api.example//upload/", "cdn.example/upload/");
    }

    /**
     * Prefers the SIM country, then the network country, upper-cased and only when exactly two
     * letters long. CDMA phones skip the network check, and any exception or unusable value yields
     * "XX".
     */
    String getNetworkCountry(Context context) {
        try {
            TelephonyManager tm = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            String countryCode = tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) return countryCode.toUpperCase();
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) return "XX";
            countryCode = tm.getNetworkCountryIso();
            if (countryCode != null && countryCode.length() == 2) return countryCode.toUpperCase();
        }
        catch (Exception e) {
        }

        return "XX";
    }

    /**
     * When AppInstance has no UDID yet, a persisted temporary one is used, so deviceId and ticket
     * stay stable across requests.
     */
    @Override
    public void initDefaultJSONCommandParams(JSONCommand command) {
        Locale locale = Locale.getDefault();
        String udid = AppInstance.getInstance().getUdId();
        if (StringUtil.isEmpty(udid)) {         // udid 값이 없는 경우 고유하게 생성하여 사용한다
            udid = generateTempUdid();
        }

        command.addPostBodyVariable("os", "A");

        command.addPostBodyVariable("market", MARKET);
        command.addPostBodyVariable("nation", locale.getCountry());
        command.addPostBodyVariable("langType", AppInstance.getInstance().getLangType());
        command.addPostBodyVariable("sysLang", locale.getLanguage());
        command.addPostBodyVariable("deviceId", udid);
        command.addPostBodyVariable("ticket", getTicket(udid));
        command.addPostBodyVariable("adId", AppInstance.getInstance().getAdId());
        command.addPostBodyVariable("version", getProtocolVersion());
        command.addPostBodyVariable("timeOffset", getTimeOffset());
        command.addPostBodyVariable("nc", getNetworkCountry(AppInstance.getInstance().getContext()));

        String memberUid = AppInstance.getInstance().getMemeberUid();
        // userId is added only alongside memberUid, and only when a Google account is signed in.
        if (memberUid != null) {
            command.addPostBodyVariable("memberUid", memberUid);

            if (getUserId() != null) {
                command.addPostBodyVariable("userId", getUserId());
            }
        }
    }

    protected String getUserId() {
        // Any Throwable from the sign-in lookup is treated as no account and yields null.
        try {
            GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(AppInstance.getInstance().getContext());
            if (acc == null) return null;;

            return acc.getId();
        }
        catch (Throwable e) {
        }
        return null;
    }

    /**
     * Sends the same fields as the JSONCommand overload but never adds userId; a JSONException
     * stops adding fields after the failing put.
     */
    @Override
    public void initDefaultJSONCommandParams(JSONObject params) {
        Locale locale = Locale.getDefault();
        String udid = AppInstance.getInstance().getUdId();
        if (StringUtil.isEmpty(udid)) {         // udid 값이 없는 경우 고유하게 생성하여 사용한다
            udid = generateTempUdid();
        }
        try {
            params.put("os", "A");
            params.put("market", MARKET);
            params.put("nation", locale.getCountry());
            params.put("langType", AppInstance.getInstance().getLangType());
            params.put("sysLang", locale.getLanguage());
            params.put("deviceId", udid);
            params.put("ticket", getTicket(udid));
            params.put("adId", AppInstance.getInstance().getAdId());
            params.put("version", getProtocolVersion());
            params.put("timeOffset", getTimeOffset());
            params.put("nc", getNetworkCountry(AppInstance.getInstance().getContext()));

            String memberUid = AppInstance.getInstance().getMemeberUid();
            if (memberUid != null) {
                params.put("memberUid", memberUid);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Reuses the value stored under tempUdid, so only the first call generates one and reports the
     * udid_error analytics event. ANDROID_ID is replaced by a random 64-bit hex string when it is
     * null, shorter than 15 characters or equal to one fixed value. BigInteger.toString drops
     * leading zeros, so that string can be shorter than 16 characters.
     */
    String generateTempUdid() {
        Context ctx = AppInstance.getInstance().getContext();

        String tempUdid = PrefUtil.getConfigString(ctx, "tempUdid", null);
        if (tempUdid != null) return tempUdid;

        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
            SecureRandom random = new SecureRandom();
            androidId = new BigInteger(64, random).toString(16);
        }

        PrefUtil.setConfigString(ctx, "tempUdid", androidId);
        AnalyticsManager.getInstance().reportEvent("udid_error", null);

        return androidId;
    }

    @Override
    public ProtocolResult getErrorResult(int errorCode, String errorMsg) {
        return new HelloPetProtocolResult(errorCode, errorMsg, null, null);
    }

    /**
     * errorCode and errorMsg are required, and getInt or getString throws JSONException when
     * either is absent; a missing body becomes an empty object. parseDataVersion fills
     * dataVersion, which needPending reads.
     */
    @Override
    public ProtocolResult parseProtocol(JSONObject json) throws JSONException {
        int errorCode = json.getInt("errorCode");
        String errorMsg = json.getString("errorMsg");
        Object body = json.has("body") ? json.get("body") : new JSONObject();

        HelloPetProtocolResult result = new HelloPetProtocolResult(errorCode, errorMsg, json, body);
        result.parseDataVersion(json);
        return result;
    }

    @Override
    public boolean needPending(JSONCommand command) {
        // The tag marks the raw-data request itself, so its own response never triggers another
        // download.
        if (command.getTag() == -99999989) return false;

        HelloPetProtocolResult result = (HelloPetProtocolResult) command.getProtocolResult();
        if (result == null) return false;

        int localVersion = rawData.getCurrentDataVersion();
        int serverVersion = result.dataVersion;

        // Only a newer server version starts a download, and returning true defers the caller's
        // listener. For example, server 12 with local 11 downloads, while server 11 with local 11
        // proceeds normally.
        if (serverVersion > localVersion) {        // 로컬 RAW 데이터 버전이 서버보다 낮은 경우
            if (Logger.canLog) {
                Logger.writeLog(String.format("JSONCommand : rawDataVersion - server(%d), local(%d)", serverVersion, localVersion));
            }

            String langType = AppInstance.getInstance().getLangType();
            String url = null;
            // Korean uses the base resource path and other languages a per-language folder; for
            // example, "ja" gives .../resource/_ja/data/rawData.
            if ("ko".equals(langType)) {
                url = "http://cdn.example/resource/data/rawData";
            }
            else {
                url = String.format("http://cdn.example/resource/_%s/data/rawData", langType);
            }

            JSONCommand rawDataCommand = new JSONCommand(AppInstance.getInstance().getContext(), url) {
                // Not calling super skips whatever the base class adds, leaving only the gzip
                // Accept-Encoding header.
                @Override
                protected void setHeaderAndDefParams(JSONObject jpost, Request.Builder r) {
                    r.addHeader("Accept-Encoding", "gzip");
                }
            };
            rawDataCommand.setTag(-99999989);
            // The waiting command is carried along as data so the completion handler can finish
            // it.
            rawDataCommand.setData(command);

            rawDataCommand.addPostBodyVariable("type", getRawDataType());

            rawDataCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    handleGetRawDataCommand((JSONCommand) command);
                }
            });
            rawDataCommand.execute();
            return true;        // Listener 실행 생략: Raw 데이터 업데이트 결과 수신한 이후 Listener 를 실행함
        }
        return false;
    }

    /**
     * Subclasses can override this to request other raw data types; the value is sent as the type
     * field.
     */
    protected String getRawDataType() {
        return "bg,cookie";
    }

    /**
     * Always fires the waiting command exactly once. A failed download marks it RawDataError and
     * gives it the download's result; a malformed payload gives it a JSON format error; a
     * successful update leaves its own result intact.
     */
    protected void handleGetRawDataCommand(JSONCommand rawDataCommand) {
        JSONCommand command = (JSONCommand) rawDataCommand.getData();

        if (rawDataCommand.isSucceeded() == false) {
            command.setRequestErrorType(JSONCommand.RequestErrorType.RawDataError);
            command.replaceProtocolResult(rawDataCommand.getProtocolResult());
        } else {
            try {
                rawData.updateRawData((HelloPetProtocolResult) rawDataCommand.getProtocolResult());
            } catch (JSONException e) {
                command.replaceProtocolResult(getErrorResult(JSONCommand.ERR_JSON_INVALID_FORMAT, AppInstance.getInstance().getAppResString(3)));
            }
        }
        command.Fire();
    }

    /**
     * Copies bytes from the end into the even indexes of the first half before hashing, so
     * "abcdef" becomes "fbddef". The SHA-1 of that is returned as 40 lowercase hex characters, and
     * null gives an empty string.
     */
    public static String getTicket(String deviceId) {
        if (deviceId == null) return "";
        String ticket = "";
        byte[] inData = deviceId.getBytes();

        int len = inData.length;
        for (int i = 0; i < len / 2; i++) {
            if (i % 2 == 0) {
                inData[i] = inData[len - i - 1];
            }
        }

        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
            byte[] outData = sha.digest(inData);
            for (int i = 0; i < outData.length; i++) {
                ticket += String.format("%02x", outData[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ticket;
    }

    public static String getTimeOffset() {
        // Counts whole hours from UTC with the current daylight saving applied. Integer division
        // truncates toward zero, so UTC+5:30 gives "5" and UTC-3:30 gives "-3".
        return "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /**
     * Joins major and minor as they are, pads patch to two digits and appends the local raw data
     * version: app "3.5.5" with data version 12 gives "3505.12". appVersion must have at least
     * three numeric dot-separated parts, or this throws.
     */
    String getProtocolVersion() {
        String[] versionStrings = appVersion.split("\\.");
        int majorVersion = Integer.valueOf(versionStrings[0]);
        int minorVersion = Integer.valueOf(versionStrings[1]);
        int patchVersion = Integer.valueOf(versionStrings[2]);
        int serverVer = rawData.getCurrentDataVersion();

        return String.format(Locale.US, "%d%d%02d.%d", majorVersion, minorVersion, patchVersion, serverVer);
    }

    /**
     * Neither a session token nor re-authentication is used: the token is always null and
     * needReauth always returns false.
     */
    @Override
    public String getSessionToken() {
        return null;
    }

    @Override
    public boolean needReauth(JSONCommand command) {
        return false;
    }

}
