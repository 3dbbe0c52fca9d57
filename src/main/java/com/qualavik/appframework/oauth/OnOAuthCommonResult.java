package com.qualavik.appframework.oauth;

/**
 * OAuth 수행 결과를 전달받을 인터페이스
 *
 */
public interface OnOAuthCommonResult
{
    /** 서비스에서의 처리 결과 값 */
    enum OAuthCommonResult {
        /** 처리 성공 */
        Success,
        /** 사용자가 취소함 */
        Cancelled,
        /** 인증 정보가 변경됨 */
        AuthChanged,
        /** 처리 실패 */
        Failed,
        /** 네트워크 문제로 실패함 */
        NetworkFail
    }

    /**
     * Receives the outcome of a connect, reconnect or revokeAccess call, together with the adapter
     * that performed it.
     */
    void onOAuthCommonResult(OAuthAdapter adapter, OAuthCommonResult result);
}
