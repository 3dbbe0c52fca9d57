/*
 * Looks up the newest published version of this app by fetching the app's store details page and
 * taking the text that follows START_TAG up to the next '<'. handleCommand does the fetch and sets
 * errorCode and appVersion; Fire then reads those results, so it must follow handleCommand.
 * errorCode is 0 on success, -2 for an empty version and -1 for every other failure.
 */
package com.qualavik.appframework.util;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.ThreadCommand;

public class GetAppVersionCommand extends ThreadCommand {
	final String START_TAG = "Current Version</div><div><span class=\"htlgb\">";
	
	String appVersion;
	
	public GetAppVersionCommand() {
	}

	@Override
	public void handleCommand() {
		// Starts pessimistic, so a failed fetch or a missing marker leaves -1.
		errorCode = -1;
		// check current version
		String html = FileUtil.getStringFromUrl("https://play.google.com/store/apps/details?id=" + AppInstance.getInstance().getPackageName());
		if(html != null) {
			int idx = html.indexOf(START_TAG);
			if(idx != -1) {
				int from = idx + START_TAG.length();
				idx = html.indexOf('<', from);
				if(idx != -1) {
					appVersion = html.substring(from, idx).trim();
					// A marker followed only by whitespace trims to an empty string and yields -2.
					errorCode = appVersion.length() > 0 ? 0:-2;
				}
			}
		}
	}

	@Override
	public void Fire() {
		// Saves the version only on success, so a failed check never overwrites the last stored
		// value.
		if(errorCode == 0) {
			PrefUtil.setConfigString(AppInstance.getInstance().getContext(), "latestAppVersion2", appVersion);
		}
		super.Fire();
	}
	
	public String getAppVersion() {
		return appVersion;
	}
}
