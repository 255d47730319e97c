package com.calrorio.AutoSharinganUchihaEyeChanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The marker, face and lid-handle rules of the two marking overlays, on a 400x300 image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayRulesTest {
    private Activity screen;
    private final Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

    @Before
    public void screen() {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float fromX, float fromY, float... path) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 0; i < path.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, path[i], path[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, path[path.length - 2], path[path.length - 1]);
    }

    /** The "leftEye" and "rightEye" that "next" sends, in bitmap pixels. */
    private float[][] sentEyes(EyeOverlayView2 view) {
        view.openSelectEyeLash("photo.jpg");
        android.content.Intent next = shadowOf(screen).getNextStartedActivity();
        return new float[][]{next.getFloatArrayExtra("leftEye"), next.getFloatArrayExtra("rightEye")};
    }

    @Test
    public void eyeMarkersStayInTheImageAndInOrder() {
        // Markers are 30 px squares; by default centred at x 150 and 250, top a quarter down.
        EyeOverlayView2 view = new EyeOverlayView2(screen, image);
        view.layout(0, 0, 400, 300);
        // The left marker stops a handle before the right one and inside the bottom edge.
        drag(view, 150, 90, 390, 90, 390, 1000);
        // The right marker stops at the left one's centre and inside the top edge.
        drag(view, 250, 90, 0, -50);
        float[][] eyes = sentEyes(view);
        assertArrayEquals(new float[]{235, 285}, eyes[0], 0.01f);
        assertArrayEquals(new float[]{250, 15}, eyes[1], 0.01f);
    }

    @Test
    public void tappingOneOfSeveralFacesPutsTheMarkersOnItsLandmarks() {
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(0, new Face(new PointF(20, 20), 100, 100, Arrays.asList(
                new Landmark(new PointF(50, 60), Landmark.LEFT_EYE), new Landmark(new PointF(90, 60), Landmark.RIGHT_EYE))));
        // The eyes are found by type, wherever they stand in the list (6 is the nose base).
        faces.put(1, new Face(new PointF(220, 40), 150, 150, Arrays.asList(
                new Landmark(new PointF(300, 150), 6), new Landmark(new PointF(330, 100), Landmark.RIGHT_EYE),
                new Landmark(new PointF(260, 100), Landmark.LEFT_EYE))));
        EyeOverlayView2 view = new EyeOverlayView2(screen, image);
        view.setEyeFaces(faces);
        view.layout(0, 0, 800, 600);
        // Drawn at twice the size: the second face covers 440..740 across.
        drag(view, 600, 200, 600, 200);
        float[][] eyes = sentEyes(view);
        assertArrayEquals(new float[]{260, 100}, eyes[0], 0.01f);
        assertArrayEquals(new float[]{330, 100}, eyes[1], 0.01f);
    }

    @Test
    public void eyePointsKeepTheirPlaceWhenTheViewIsResized() {
        EyeOverlayView2 view = new EyeOverlayView2(screen, image);
        view.setEyePoints(new PointF(120, 100), new PointF(280, 100));
        view.layout(0, 0, 800, 600);
        view.layout(0, 0, 400, 300);
        float[][] eyes = sentEyes(view);
        assertArrayEquals(new float[]{120, 100}, eyes[0], 0.01f);
        assertArrayEquals(new float[]{280, 100}, eyes[1], 0.01f);
    }

    /** Centre (200, 200), radius 100, lid corners at 116.7 and 283.3, touch slop 20. */
    private EyeOverlayView3 lids() {
        EyeOverlayView3 view = new EyeOverlayView3(screen, image);
        view.setAnchorPoints(new float[]{100, 150}, new float[]{300, 150});
        view.layout(0, 0, 400, 400);
        return view;
    }

    @Test
    public void hitTestFindsEachHandle() {
        EyeOverlayView3 view = lids();
        assertEquals(0x01 | 0x20, view.hitTest(300, 200));
        assertEquals(0x01 | 0x04, view.hitTest(300, 116.7f));
        assertEquals(0x01 | 0x10, view.hitTest(300, 283.3f));
        assertEquals(0x01 | 0x02, view.hitTest(100, 116.7f));
        assertEquals(0x01 | 0x08, view.hitTest(100, 283.3f));
        assertEquals(0x40, view.hitTest(205, 205));
        assertEquals(0x01, view.hitTest(200, 330));
    }

    @Test
    public void lidAndRadiusHandlesStayInRangeAndDetachPastIt() {
        EyeOverlayView3 view = lids();
        // Dragged far above, the upper corner stops at the circle's top and lets go.
        touch(view, MotionEvent.ACTION_DOWN, 100, 116.7f);
        touch(view, MotionEvent.ACTION_MOVE, 100, 40);
        assertEquals(100, view.upperLidLeftY, 0.01f);
        touch(view, MotionEvent.ACTION_MOVE, 100, 160);
        assertEquals(100, view.upperLidLeftY, 0.01f);
        // Back within reach of the handle, it follows again.
        touch(view, MotionEvent.ACTION_MOVE, 100, 110);
        assertEquals(110, view.upperLidLeftY, 0.01f);
        touch(view, MotionEvent.ACTION_UP, 100, 110);

        // The lower corner cannot rise above the centre.
        drag(view, 100, 283.3f, 100, 190);
        assertEquals(200, view.lowerLidLeftY, 0.01f);

        // The radius keeps at least twice the slop.
        drag(view, 300, 200, 210, 200);
        assertEquals(40, view.eyeRadius, 0.01f);

        // Moving the centre carries the lids along.
        float upper = view.upperLidRightY;
        drag(view, 200, 200, 200, 230);
        assertEquals(230, view.eyeCenter.y, 0.01f);
        assertEquals(upper + 30, view.upperLidRightY, 0.01f);
    }
}
