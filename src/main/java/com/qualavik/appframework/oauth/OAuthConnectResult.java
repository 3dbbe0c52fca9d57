/*
 * Parcelable holder for the account returned by a successful OAuth connection. setSuccessResult
 * fills all five fields at once. writeToParcel and the Parcel constructor copy them in the same
 * order, so the object can pass between components in an Intent.
 */
package com.qualavik.appframework.oauth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 연결된 계정 정보
 */
public class OAuthConnectResult implements Parcelable
{
    public OAuthConnectResult()
    {
    }

    public void setSuccessResult(String accessToken, String uid, String email, String nickname, String profileUrl)
    {
        this.accessToken = accessToken;
        this.uid = uid;
        this.email = email;
        this.nickname = nickname;
        this.profileUrl = profileUrl;
    }

    protected OAuthConnectResult(Parcel in)
    {
        // The read order must match writeToParcel exactly, because Parcel fields are positional
        // and have no names.
        accessToken = in.readString();
        uid = in.readString();
        email = in.readString();
        nickname = in.readString();
        profileUrl = in.readString();
    }

    String accessToken;
    String uid;
    String email;
    String nickname;
    String profileUrl;

    public String getAccessToken() {
        return accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(accessToken);
        dest.writeString(uid);
        dest.writeString(email);
        dest.writeString(nickname);
        dest.writeString(profileUrl);
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<OAuthConnectResult> CREATOR = new Parcelable.Creator<OAuthConnectResult>()
    {
        @Override
        public OAuthConnectResult createFromParcel(Parcel in)
        {
            return new OAuthConnectResult(in);
        }

        @Override
        public OAuthConnectResult[] newArray(int size)
        {
            return new OAuthConnectResult[size];
        }
    };
}
