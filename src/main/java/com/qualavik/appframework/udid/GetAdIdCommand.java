/*
 * Runs the blocking getAdvertisingIdInfo call inside handleCommand and keeps the result for
 * getIdInfo.
 */
package com.qualavik.appframework.udid;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.ThreadCommand;

/**
 * 광고 ID를 조회한다. Google Play 서비스가 없으면 결과는 null 이다.
 */
public class GetAdIdCommand extends ThreadCommand {

	protected AdvertisingIdClient.Info idInfo;

	@Override
	public void handleCommand() {
		try {
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppInstance.getInstance().getContext());
		} catch (Throwable e) {
			// Any failure, such as missing Play services, leaves idInfo null and sets errorCode to
			// -1.
			errorCode = -1;
		}
	}

	public AdvertisingIdClient.Info getIdInfo() {
		return idInfo;
	}
}
