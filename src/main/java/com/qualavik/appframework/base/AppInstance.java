/*
 * Holds app-wide state in a lazily created singleton: the application, language and region, device
 * and advertising IDs, and handlers fetched on demand from the application. init must run first,
 * since nearly every method reads the application field set there. URL helpers delegate to the
 * ProtocolHandler and then rewrite path segments. The IDs arrive asynchronously and are announced
 * through EventDispatcher events.
 */
package com.qualavik.appframework.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualavik.appframework.annotation.InitModule;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.notification.FCMMessageHandler;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.popup.CommonPopupHandler;
import com.qualavik.appframework.udid.GetAdIdCommand;
import com.qualavik.appframework.udid.GetOpenUDIDCommand;
import com.qualavik.appframework.util.PrefUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

public class AppInstance {

    static AppInstance instance;

    BaseApplication application;
    CommonPopupHandler commonPopupHandler;
    ProtocolHandler protocolHandler;
    FCMMessageHandler fcmMessageHandler;
    String packageName;
    String langType;
    String country;

    String udId;
    String adId;

    Random random;

    public static synchronized AppInstance getInstance() {
        if (instance == null) instance = new AppInstance();
        return instance;
    }

    private AppInstance() {
        // Seeding with the current time makes getRandomInt sequences differ across launches.
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Language is resolved before the ID commands start; both ID lookups finish asynchronously, so
     * getUdId and getAdId can still be null right after this returns.
     */
    public void init(BaseApplication application) {
        this.application = application;
        this.packageName = application.getPackageName();
        initLangType();
        initOpenUDID();
        initAdId();
        fcmMessageHandler = application.getFCMMessageHandler();
    }

    public Context getContext() {
        return this.application;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Compares the lang_code resource with the value saved on the previous run. The first run only
     * saves it; a later mismatch, such as saved "ko" and now "ja", calls handleOnLanguageChanged
     * with old and new before saving the new value.
     */
    void initLangType() {
		String oldLangType = PrefUtil.getConfigString(application, "langType", null);
		langType = application.getString(com.qualavik.appframework.R.string.lang_code);
		if (oldLangType == null) PrefUtil.setConfigString(application, "langType", langType);


        country = Locale.getDefault().getCountry().toUpperCase();	// KR/JP/TW 등. Region 정보

        if (oldLangType != null && oldLangType.equals(langType) == false) {
			application.handleOnLanguageChanged(oldLangType, langType);
			PrefUtil.setConfigString(application, "langType", langType);
    	}
    }

    public String getLangType() {
    	return langType;
    }

    public String getCountry() {
        return country;
    }

    public String getAPIUrl(String api) {
    	return getProtocolHandler().formatAPIUrl(api);
    }

    public String getResUrl(String resource) {
        return getProtocolHandler().formatResUrl(resource);
    }

    public String getPhotoUrl(String picurl) {
        return getProtocolHandler().formatPhotoUrl(picurl);
    }

    /**
     * Every ".jpg" in the formatted URL is replaced, so "a/b.jpg" becomes "a/b_l.jpg"; a null or
     * empty result gives null.
     */
    public String getLargePhotoUrl(String picurl) {
    	String url = getProtocolHandler().formatPhotoUrl(picurl);
    	if (url == null || url.length() == 0) return null;
    	return url.replace(".jpg", "_l.jpg");
    }

    public String getThumbnailPhotoUrl(String picurl) {
        // Only URLs containing "upload/img/" change; any other formatted URL comes back unchanged.
        String url = getProtocolHandler().formatPhotoUrl(picurl);
        if (url == null) return null;
        return url.replace("upload/img/", "upload/thumb/");
    }

    public String getLargeThumbnailPhotoUrl(String picurl) {
        String url = getProtocolHandler().formatPhotoUrl(picurl);
        if (url == null) return null;
        return url.replace("upload/img/", "upload/medium/");
    }

    public String getWepPageUrl(String resource) {
        return getProtocolHandler().formatWebPageUrl(resource);
    }

    public ProtocolHandler getProtocolHandler() {
    	// Cached after the first non-null answer from the application; a null answer is requested
    	// again on the next call.
    	if (protocolHandler == null) {
    		protocolHandler = application.getProtocolHandler();
    	}
    	return protocolHandler;
    }

    public CommonPopupHandler getCommonPopupHandler() {
    	if (commonPopupHandler == null) {
    		commonPopupHandler = application.getCommonPopupHandler();
    	}
    	return commonPopupHandler;
    }

	/**
	 * Scans only methods declared directly on each module's adapter class and calls every one
	 * whose InitModule value equals initName. Invocation passes a null target, so the method must
	 * be static and accept (application, init bundle, obj); any failure is printed and the scan
	 * moves on.
	 */
	public void callExtModuleHandler(String initName, Object obj) {
		ExtModule[] modules = application.getExternalModules();

		if (modules != null) {
			for (ExtModule mi : modules) {
				Class clazz = mi.getAdapterClass();
				if (clazz == null) continue;
				Method[] methods = clazz.getDeclaredMethods();
				for (Method method : methods) {
					Annotation annotation = method.getAnnotation(InitModule.class);
					if (annotation != null) {
						String name = ((InitModule)annotation).value();
						if (name == null || name.equals(initName) == false) continue;

						try {
							method.invoke(null, application, mi.getInitBundle(), obj);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

    public String getUdId() {
        return udId;
    }

    public void setAdId(String adid) {
        adId = adid;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * A cached ID in openudid_prefs is announced at once with event 10000. Otherwise
     * GetOpenUDIDCommand runs and the same event fires from its completion listener, leaving udId
     * null until then.
     */
    void initOpenUDID() {
        SharedPreferences pref = application.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        udId = pref.getString("openudid", null);

        if (udId == null) {
            GetOpenUDIDCommand command = new GetOpenUDIDCommand(5000L);
            command.setOnCommandResult(new Command.OnCommandCompletedListener() {
				
				@Override
				public void onCommandCompleted(Command cmd) {
					GetOpenUDIDCommand command = (GetOpenUDIDCommand) cmd;
					udId = command.getUdid();
					
					EventDispatcher.getInstance().dispatchEvent(10000, udId);
				}
			});
            
            command.execute();
        }
        else {
        	EventDispatcher.getInstance().dispatchEvent(10000, udId);
        }
    }

    /**
     * Runs on every init with no cache; adId and event 10001 are set only when the command returns
     * advertising info, so a failed lookup leaves adId unchanged.
     */
    void initAdId() {
        GetAdIdCommand command = new GetAdIdCommand();
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {

            @Override
            public void onCommandCompleted(Command cmd) {
                GetAdIdCommand command = (GetAdIdCommand) cmd;

                AdvertisingIdClient.Info adInfo = command.getIdInfo();
                if (adInfo != null) {
                    adId = adInfo.getId();
                    EventDispatcher.getInstance().dispatchEvent(10001, adId);
                }
            }
        });

        command.execute();
    }

    public InAppAdapter getInAppAdapter() {
    	return application.getInAppAdapter();
    }
    
    
    /**
     * 앱에서 제공하는 리소스 스트링을 반환한다.
     *
     * @param resId 스트링 리소스 ID
     * @return 스트링
     */
    public String getAppResString(int resId) {
    	return application.getAppResString(resId);
    }

    /**
     * 회원키를 반환한다
     * 
     * @return 회원키
     */
    public String getMemeberUid() {
    	return application.getMemberUid();
    }

	/**
	 * Event 10002 fires before PrefUtil.clearAll and 10003 after it, so listeners of the first can
	 * still read stored preferences.
	 */
	public void logout() {
		EventDispatcher.getInstance().dispatchEvent(10002, null);
		PrefUtil.clearAll(getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(10003, null);
	}

	public FCMMessageHandler getFCMMessageHandler() {
        return fcmMessageHandler;
    }

    /**
     * Returns a value in [0, max); a max of 1 or less returns 0, which keeps nextInt from ever
     * receiving a zero or negative bound.
     */
    public int getRandomInt(int max) {
        if (max <= 1) return 0;

        return random.nextInt(max);
    }

    public String getString(int resId) {
        return application.getString(resId);
    }
}
