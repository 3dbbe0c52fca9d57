/*
 * Contract for one video ad network. init and close bracket its use with an activity, loadAd and
 * stopLoadAd drive loading, and canShowAd tells whether showAd can play.
 */
package com.qualavik.appframework.ad.video;

import com.qualavik.appframework.base.BaseActivity;

/**
 * 동영상 광고 네트워크 연동. 앱의 액티비티가 getVideoAdAdapters() 로 넘겨준다.
 * 로드 결과는 BaseActivity.notifyOnVideoLoaded, 시청 결과는 notifyOnVideoDismissed 로 알린다.
 */
public interface VideoAdAdapter
{
    void init(BaseActivity activity);

    void close(BaseActivity activity);

    boolean loadAd();

    void stopLoadAd();

    boolean canShowAd();

    boolean showAd();
}
