/*
 * Drives each screen under Robolectric through its branches and error paths, checking whether it
 * finishes, which toast it shows, which intent it starts, the pixels and colour filter of its
 * overlay, and its lists. Screens are opened with the Photos helpers, and where an image loads off
 * the main thread the test waits with Photos.waitFor before acting. The shared EditorState
 * singleton gets its decode sizes set to -1, -1 before every test, so a size left by an earlier
 * test is not carried over.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.util.EditorState;
import com.example.util.ImageFileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The branches and error paths of the screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensRulesTest {
    /**
     * A generic array cannot be created in Java, so a raw Class array is cast, hence the unchecked
     * warning.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] IMAGE_SCREENS = new Class[]{
            Detect_Eye_Activity.class, SelectEyeLashActivity.class, ChangeEyeActivity.class};

    @Before
    public void freshEditor() {
        // EditorState.getInstance() is shared by every test in the JVM, so it is set back here
        // before each one.
        EditorState.getInstance().setDecodeSizes(-1, -1);
    }

    @Test
    public void imageScreensFinishWithoutAPathAndOnAnUnreadableImage() throws Exception {
        // Text bytes under a .jpg name, so decoding the file fails.
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        for (Class<? extends Activity> type : IMAGE_SCREENS) {
            // With no IMAGE_PATH at all, each screen is expected to be finishing straight after
            // setup.
            assertTrue(type.getSimpleName(), Photos.open(type, new Intent()).isFinishing());

            // Clears the toast of the previous loop round, so the latest toast belongs to this
            // screen.
            ShadowToast.reset();
            // The eye extras are given too, so the unreadable image is the only thing wrong.
            Activity screen = Photos.open(type, Photos.intent(type, broken.getPath())
                    .putExtra("leftEye", Photos.LEFT).putExtra("rightEye", Photos.RIGHT));
            // The image is read off the main thread, so this waits for the screen to finish before
            // reading the toast.
            Photos.waitFor(screen::isFinishing);
            assertEquals(type.getSimpleName(), "Error loading the image", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backOnTheRightEyeRestartsAtTheLeftOne() throws Exception {
        Intent intent = Photos.intent(SelectEyeLashActivity.class, Photos.face("face.jpg").getPath())
                .putExtra("leftEye", Photos.LEFT).putExtra("rightEye", Photos.RIGHT);
        SelectEyeLashActivity screen = Photos.open(SelectEyeLashActivity.class, intent);
        // Waits until the overlay is laid out, so the image is loaded before the buttons are used.
        Photos.overlay(screen);
        screen.findViewById(R.id.next).performClick();
        // Back on the right eye finishes and starts this same screen class again.
        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(SelectEyeLashActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen starts at the left eye, where back only finishes; nothing new is started.
        SelectEyeLashActivity again = Photos.open(SelectEyeLashActivity.class, intent);
        Photos.overlay(again);
        again.findViewById(R.id.back_btn).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void changeEyeBackClosesThePagerThenTheSubmenuThenLeaves() throws Exception {
        ChangeEyeActivity screen = JobsTest.changeEyeScreen(Photos.face("face.jpg").getPath());
        Photos.overlay(screen);
        View pager = screen.findViewById(R.id.pager_lay);
        ViewFlipper menu = (ViewFlipper) screen.findViewById(R.id.bottom_menu_flip);

        // Each back press undoes one layer: first the colour pager, then the opacity submenu
        // (flipper child 1), and only then the screen.
        screen.findViewById(R.id.eye_colors).performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());
        screen.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());

        screen.findViewById(R.id.opacity).performClick();
        assertEquals(1, menu.getDisplayedChild());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.seek_opac).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mode_menu).getVisibility());
        screen.onBackPressed();
        assertEquals(0, menu.getDisplayedChild());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void modeLaysTheNextPickOnOneEyeOrBoth() throws Exception {
        ChangeEyeActivity screen = JobsTest.changeEyeScreen(Photos.face("face.jpg").getPath());
        EyeOverlayView overlay = Photos.overlay(screen);
        // Calls the seek-bar listener directly with progress 255, flagged as coming from the user,
        // with no SeekBar involved.
        screen.onProgressChanged(null, 255, true);
        // The expected result is left red and right green, so the pick after left must land only
        // on the left eye and the pick after right only on the right eye.
        JobsTest.pick(screen, 0, 1);
        screen.findViewById(R.id.left).performClick();
        JobsTest.pick(screen, 1, 0);
        screen.findViewById(R.id.right).performClick();
        JobsTest.pick(screen, 1, 24);

        // Samples 10 px right of each eye centre, inside the iris: the photo's 18 px iris is about
        // 14.1 px in the view (18 × 0.7833), so 10 px is past the pupil but still on the iris.
        int left = overlay.getfinalResult().getPixel((int) Photos.LEFT[0] + 10, (int) Photos.LEFT[1]);
        int right = overlay.getfinalResult().getPixel((int) Photos.RIGHT[0] + 10, (int) Photos.RIGHT[1]);
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.green(left) < 80);
        assertTrue(Integer.toHexString(right), Color.green(right) > 200 && Color.red(right) < 80);
        // A colour has a clear pupil, where the photo shows through.
        int pupil = overlay.getfinalResult().getPixel((int) Photos.RIGHT[0], (int) Photos.RIGHT[1]);
        // At the right eye's centre, green under 120 means the green colour does not cover the
        // dark photo iris there.
        assertTrue(Integer.toHexString(pupil), Color.green(pupil) < 120);
    }

    @Test
    public void monoBackgroundGivesWayWhileCompareIsHeld() throws Exception {
        ChangeEyeActivity screen = JobsTest.changeEyeScreen(Photos.face("face.jpg").getPath());
        EyeOverlayView overlay = Photos.overlay(screen);
        screen.findViewById(R.id.mono).performClick();
        assertNotNull(overlay.getColorFilter());

        View compare = screen.findViewById(R.id.compare);
        long now = SystemClock.uptimeMillis();
        // Touches are dispatched straight to the compare view at (1, 1); while it is held the
        // overlay shows without the mono filter.
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(overlay.getColorFilter());
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNotNull(overlay.getColorFilter());

        // Choosing colour drops the mono filter for good.
        screen.findViewById(R.id.color).performClick();
        assertNull(overlay.getColorFilter());
    }

    @Test
    public void coloursComeInThreesFromSaturatedToPale() {
        // Only built, not set up, so onCreate does not run; the field is read as construction
        // leaves it.
        String[] hexes = Robolectric.buildActivity(ChangeEyeActivity.class).get().colorHexes;
        // 72 is 24 groups of three.
        assertEquals(72, hexes.length);
        // Worked example: a channel of 0 gives 102 at k = 1 and 204 at k = 2, and a channel of 200
        // gives 222 and 244. Shifts 0, 8 and 16 cover blue, green and red; alpha is not checked,
        // and 1 is allowed for rounding.
        for (int i = 0; i < hexes.length; i += 3) {
            int saturated = Color.parseColor(hexes[i]);
            for (int k = 1; k <= 2; k++) {
                int pale = Color.parseColor(hexes[i + k]);
                for (int shift = 0; shift <= 16; shift += 8) {
                    int channel = (saturated >> shift) & 0xff;
                    assertEquals(hexes[i + k], Math.round(channel + (255 - channel) * 0.4f * k), (pale >> shift) & 0xff, 1);
                }
            }
        }
    }

    @Test
    public void aColourRowReusedForALensShowsItUntinted() {
        EyeAdapter adapter = new EyeAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("#ff0000", "ueyeaa_1.png"));
        // The first row is built for the colour hex, then handed back as convertView for the lens
        // file name.
        View row = adapter.getView(0, null, null);
        assertNull(((ImageView) adapter.getView(1, row, null).findViewById(R.id.eye_item)).getColorFilter());
    }

    @Test
    public void tabsNameThePagesAndOpenThem() throws Exception {
        ChangeEyeActivity screen = JobsTest.changeEyeScreen(Photos.face("face.jpg").getPath());
        // The first child of sliding_lay holds one tab view per page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_lay)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Eye", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Color", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aPickedContentUriGivesItsDataPathAndCancelGivesNothing() {
        // Registers MediaStoreStandIn under the media authority, so the DATA query for media id 7
        // gives /sdcard/DCIM/7.jpg.
        Robolectric.setupContentProvider(Photos.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        TakeImage start = Photos.open(TakeImage.class, new Intent());
        start.findViewById(R.id.gallery).performClick();
        // getNextStartedActivity takes the intent off the queue, so the null check below only sees
        // activities started after the cancel.
        Intent pick = shadowOf(start).getNextStartedActivity();
        shadowOf(start).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(start).getNextStartedActivity());

        shadowOf(start).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("/sdcard/DCIM/7.jpg", shadowOf(start).getNextStartedActivity().getStringExtra("IMAGE_PATH"));
    }

    @Test
    public void recentKeepsImagesNewestListedLastFirstAndToastsWhenEmpty() throws Exception {
        // The public Pictures subfolder that RecentActivity is expected to scan; it exists but is
        // empty when the screen opens.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Auto Sharingan Uchiha Eye Changer");
        folder.mkdirs();
        Activity screen = Photos.open(RecentActivity.class, new Intent());
        assertEquals("Auto Sharingan Uchiha Eye Changer is empty. No Recent Images!",
                ShadowToast.getTextOfLatestToast());

        // Empty files are enough, since only their names are checked; d.gif and e.txt must be left
        // out.
        for (String name : new String[]{"a.jpg", "b.JPEG", "c.png", "d.gif", "e.txt"}) {
            new FileOutputStream(new File(folder, name)).close();
        }
        List<String> expected = new ArrayList<>();
        for (File file : folder.listFiles()) {
            // The regex is case-sensitive: a.jpg, b.JPEG and c.png match, d.gif and e.txt do not.
            // The expected list is these paths in listFiles order, reversed.
            if (file.getName().matches(".*\\.(jpg|JPEG|png)")) {
                expected.add(file.getAbsolutePath());
            }
        }
        Collections.reverse(expected);
        assertEquals(expected, new ImageFileHelper(screen).getRecentImages());
    }

    @Test
    public void anUnreachableMoreListLeavesTheListEmpty() throws Exception {
        SaveActivity screen = Photos.open(SaveActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SaveActivity.class).putExtra("ImageUri", Photos.face("saved.jpg").getPath()));
        // Gives the background request for the more list a second to fail; waitFor(() -> true)
        // then runs the main looper once, so anything it posted back is handled.
        Thread.sleep(1000);
        Photos.waitFor(() -> true);
        // The list gets no adapter, and the screen stays open.
        assertNull(((ListView) screen.findViewById(R.id.more_list)).getAdapter());
        assertFalse(screen.isFinishing());
    }
}
