package com.qualavik.appframework.ad.video;

/**
 * 동영상 광고 결과를 전달받는 리스너
 */
public interface OnVideoAdListener
{
    /** @param rewarded 보상 조건까지 시청했는지 여부 */
    void onVideoAdResult(boolean rewarded);
}
