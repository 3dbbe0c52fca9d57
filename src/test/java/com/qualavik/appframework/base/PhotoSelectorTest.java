/*
 * Drives PhotoSelector through a live PlainActivity under Robolectric and checks what reaches
 * handleOnSelectPhotoResult, which PlainActivity records in its calls list as "photo <request id>
 * <success> <uris>" strings. Each test starts a pick, reads the outgoing intent from the shadow
 * activity, then feeds a result back, either through the shadow or straight into onActivityResult.
 * The camera test also rebuilds the activity from a saved Bundle between the request and the
 * result, so the selector and its target file must travel through the saved state.
 */
package com.qualavik.appframework.base;

// Photos through PhotoSelector.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.qualavik.appframework.photo.PhotoSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectorTest {

    ActivityController<PlainActivity> controller;
    PlainActivity activity;

    @Before
    public void setUp() {
        // deferContent is static and shared by every test that uses PlainActivity, so it is reset
        // here; preInitContentView then returns true and the content is built during setup.
        PlainActivity.deferContent = false;
        controller = Robolectric.buildActivity(PlainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void anAlbumPickReachesTheActivityAndACancelFails() {
        activity.selectPhotoFromAlbum(new PhotoSelector(31));
        // The outgoing request code is the id given to the PhotoSelector, 31 here, and that code
        // is what routes the result back to the selector.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertEquals(31, request.requestCode);

        Uri picked = Uri.parse("content://gallery/images/7");
        // Both results reuse the same request intent, so both arrive with code 31: the first
        // carries one URI and records success with a one-element list, the cancel carries no data
        // and records failure with a null list.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("photo 31 true [content://gallery/images/7]", "photo 31 false null"), activity.calls);
    }

    @Test
    public void aDocumentUriWrappingAMediaImageBecomesThatImage() {
        activity.selectPhotoFromAlbum(new PhotoSelector(33));
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F42%2FORIGINAL%2FNONE");

        // Calling onActivityResult directly skips the shadow, so only the request code 33 ties
        // this result to the selector started above.
        activity.onActivityResult(33, Activity.RESULT_OK, new Intent().setData(document));

        // The expected URI is the media store external images URI with id 42 appended, not the
        // documents URI that was returned.
        assertEquals(List.of("photo 33 true [" + Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42") + "]"), activity.calls);
    }

    @Test
    public void theCameraWritesToATimeNamedFileThatSurvivesARestart() {
        // The helper returns a path under filesDir/extPhoto whose name is digits plus .jpg, and
        // the directory already exists when it returns.
        String filename = BaseActivity.getTimeBaseFilename(activity, "shot.jpg");
        File file = new File(filename);
        assertEquals(new File(activity.getFilesDir(), "extPhoto"), file.getParentFile());
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(file.getName().matches("\\d+\\.jpg"));

        activity.selectPhotoFromCamera(new PhotoSelector(32), filename);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a FileProvider content URI whose path is photo followed by the file
        // name, not a file URI.
        assertEquals("content://com.ValteVik.RMSingle.fileprovider/photo/" + file.getName(), output.toString());

        // The screen is rebuilt while the camera runs; the selector comes back with it.
        Bundle state = new Bundle();
        // The first activity is destroyed after its state is saved, so the restored activity can
        // only recover selector id 32 and the file path from the Bundle.
        controller.pause().saveInstanceState(state).stop().destroy();
        PlainActivity restored = Robolectric.buildActivity(PlainActivity.class).setup(state).get();
        // Data is null, as a camera that wrote to EXTRA_OUTPUT may return no intent; success is
        // then reported with a file URI of the saved path.
        restored.onActivityResult(32, Activity.RESULT_OK, null);

        assertEquals(List.of("photo 32 true [" + Uri.fromFile(file) + "]"), restored.calls);
    }
}
