/*
 * Starts an album or camera activity under its own request id, catches the matching result, and
 * hands the photo's Uri array to the activity as message 1000. init registers it with the activity
 * before a pick, and close unregisters it. Being Parcelable, it can be saved with the activity's
 * state, so the request id and camera file survive a recreation while the picker is open.
 */
package com.qualavik.appframework.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.base.SimpleActivityEventHandler;

import java.io.File;

/**
 * 앨범이나 카메라로 사진을 받아 BaseActivity 에 전달한다.
 * 선택된 사진의 Uri[] (취소되면 null) 는 notifyActivityEventHandlerMessage(1000, ...) 로 넘긴다.
 */
public class PhotoSelector extends SimpleActivityEventHandler implements Parcelable
{
    protected int reqId;
    /** 카메라 촬영 결과를 저장할 파일, 앨범에서 고를 때는 null */
    protected String cameraFilename;

    public PhotoSelector(int reqId)
    {
        this.reqId = reqId;
    }

    /**
     * Reads reqId and then cameraFilename, the same order writeToParcel writes them; change both
     * together.
     */
    protected PhotoSelector(Parcel in)
    {
        reqId = in.readInt();
        cameraFilename = in.readString();
    }

    public int getReqId()
    {
        return reqId;
    }

    /**
     * Registers for activity results; called again after a restart with the new activity.
     */
    public void init(BaseActivity activity)
    {
        activity.registerActivityEventHandler(this);
    }

    public void close(BaseActivity activity)
    {
        activity.unregisterActivityEventHandler(this);
    }

    public void selectPhotoFromAlbum(BaseActivity activity)
    {
        // Cleared so that a camera filename left from an earlier pick does not make an album
        // result be read as that file.
        cameraFilename = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, reqId);
    }

    /**
     * The camera app writes to filename through this app's FileProvider.
     */
    public void selectPhotoFromCamera(BaseActivity activity, String filename)
    {
        cameraFilename = filename;
        // The authority is the package name plus ".fileprovider", e.g. "com.example.app" gives
        // "com.example.app.fileprovider". getUriForFile throws if no provider with that authority
        // covers the file.
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filename));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, reqId);
    }

    @Override
    public boolean handleOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are left for other handlers.
        if(requestCode != reqId)
            return false;

        Uri[] uris = null;
        if(resultCode == Activity.RESULT_OK)
        {
            // For a camera shot the saved file is the result, because the image went to
            // EXTRA_OUTPUT and not into the returned intent.
            if(cameraFilename != null)
                uris = new Uri[] { Uri.fromFile(new File(cameraFilename)) };
            else if(data != null && data.getData() != null)
                uris = new Uri[] { data.getData() };
        }

        // A cancel, or a result with no Uri, still sends the message, with null.
        activity.notifyActivityEventHandlerMessage(1000, uris);
        // Its own request is consumed even when nothing was picked.
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(reqId);
        dest.writeString(cameraFilename);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<PhotoSelector> CREATOR = new Parcelable.Creator<PhotoSelector>()
    {
        @Override
        public PhotoSelector createFromParcel(Parcel in)
        {
            return new PhotoSelector(in);
        }

        @Override
        public PhotoSelector[] newArray(int size)
        {
            return new PhotoSelector[size];
        }
    };
}
