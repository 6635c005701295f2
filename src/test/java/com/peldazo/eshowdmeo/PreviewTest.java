package com.peldazo.eshowdmeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera preview: PreviewActivity shows the back camera's preview on its surface while
 * it is in front, and gives the camera back when it pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Test
    public void backCameraPreviewsOnTheSurfaceUntilPause() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity preview = controller.get();
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // No surface yet: nothing to show the preview on.
        assertFalse(shadowCamera.isPreviewing());

        // The window's surface comes up: the preview starts on it.
        SurfaceView surfaceView = preview.findViewById(R.id.preview_surface);
        SurfaceHolder holder = surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowCamera.isPreviewing());
        assertSame(holder, shadowCamera.getPreviewDisplay());

        controller.pause();
        assertFalse(shadowCamera.isPreviewing());
        assertTrue(shadowCamera.isReleased());

        // Back in front (the surface still there): a camera is opened again and previews at once.
        controller.resume();
        Camera reopened = ReflectionHelpers.getField(preview, "camera");
        assertTrue(reopened != camera);
        assertTrue(shadowOf(reopened).isPreviewing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(reopened).isReleased());
        assertNull(ReflectionHelpers.getField(preview, "camera"));
    }
}
