/*
 * Makes a device id from ANDROID_ID, or a random one when that value is unusable. It writes the id
 * under "openudid" in openudid_prefs and keeps it for getUdid.
 */
package com.qualavik.appframework.udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.ThreadCommand;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 기기 고유 ID를 만들어 openudid_prefs 에 저장한다. 다음 실행부터는 저장된 값을 사용한다.
 */
public class GetOpenUDIDCommand extends ThreadCommand {

	protected String udid;

	/**
	 * @param timeout 대기 시간 (milisecond). The id is made on the spot, so there is nothing to wait for.
	 */
	public GetOpenUDIDCommand(long timeout) {
	}

	@Override
	public void handleCommand() {
		Context context = AppInstance.getInstance().getContext();

		// Same rule as ApplepieProtocolHandler.generateTempUdid: the ANDROID_ID unless it is
		// missing, the known shared value or too short, else a random 64-bit hex.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Rejects a null ANDROID_ID, the one fixed value listed here, and any id under 15
		// characters.
		if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
			// Gives 64 random bits as hex: at most 16 digits, and fewer when the top digits are
			// zero, e.g. 0x0f... yields 15.
			androidId = new BigInteger(64, new SecureRandom()).toString(16);
		}

		SharedPreferences pref = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		// commit writes synchronously before udid is set, so anyone who sees getUdid finds the
		// same value already stored.
		pref.edit().putString("openudid", androidId).commit();
		udid = androidId;
	}

	public String getUdid() {
		return udid;
	}
}
