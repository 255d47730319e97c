/*
 * Runs each job of the app end to end under Robolectric, opening every screen with the intent the
 * screen before it would send. The Photos helpers make face picture files, give the marker centres
 * LEFT and RIGHT, open screens and poll for conditions. EditorState is the singleton the editing
 * screens share, and it is reset before each test. The tests follow the app's order: start screen,
 * eye marking, lid outlining, changing eyes, saving, the saved screen, the recent list and the
 * reminder. Later screens are given their inputs directly, as changeEyeScreen does, rather than
 * being reached through earlier screens.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrorio.getter.Receiver;
import com.example.util.EditorState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** One test a job of the app, each started as the screen before it starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    /**
     * EditorState is one instance for the whole process, so values left by an earlier test would
     * carry over without this reset.
     */
    @Before
    public void freshEditor() {
        // Resetting the decode sizes makes the {1, 470} check in the marking test depend only on
        // that test's own decode.
        EditorState.getInstance().setDecodeSizes(-1, -1);
    }

    @Test
    public void startScreenOpensMarkingFromGalleryAndCameraOpensRecentAndSetsReminder() throws Exception {
        // Registers Photos.MediaStoreStandIn under the media store authority, so provider calls
        // for that authority reach it during this test.
        org.robolectric.Robolectric.setupContentProvider(Photos.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        TakeImage start = Photos.open(TakeImage.class, new Intent());
        File photo = Photos.face("face.jpg");

        start.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result is a file URI, so pathOf returns its path directly and
        // Detect_Eye_Activity receives the photo's absolute path.
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent mark = shadowOf(start).getNextStartedActivity();
        assertEquals(Detect_Eye_Activity.class.getName(), mark.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), mark.getStringExtra("IMAGE_PATH"));

        start.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data, so the path that is passed on must be the
        // EXTRA_OUTPUT file chosen in onClick.
        shadowOf(start).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(output.getPath(), shadowOf(start).getNextStartedActivity().getStringExtra("IMAGE_PATH"));

        start.findViewById(R.id.recent).performClick();
        assertEquals(RecentActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) start.getSystemService(Context.ALARM_SERVICE));
        // This is the alarm TakeImage set in onCreate: it repeats daily, and its PendingIntent has
        // to target Receiver.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.getIntervalMs());
        assertEquals(Receiver.class.getName(),
                shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void markingEyesSendsBothMarkersInBitmapPixels() throws Exception {
        String path = Photos.face("face.jpg").getAbsolutePath();
        Detect_Eye_Activity screen = Photos.open(Detect_Eye_Activity.class,
                Photos.intent(Detect_Eye_Activity.class, path));
        EyeOverlayView2 overlay = Photos.overlay(screen);
        // The face is shown 470 pixels wide, and EditorState records the decode as {1, 470}, which
        // the @Before reset keeps free of earlier tests.
        assertEquals(470, overlay.bitmap.getWidth());
        assertArrayEquals(new int[]{1, 470}, EditorState.getInstance().getDecodeSizes());

        // The hint opens a dialog, and its close button must dismiss it.
        screen.findViewById(R.id.hint).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.close).performClick();
        assertFalse(help.isShowing());

        // Next passes the same image path on, along with both marker centres as float arrays in
        // bitmap pixels.
        screen.findViewById(R.id.next).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectEyeLashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("IMAGE_PATH"));
        // The default markers sit 3/8 and 5/8 across the image, where face() has its eyes.
        assertArrayEquals(Photos.LEFT, next.getFloatArrayExtra("leftEye"), 2);
        assertArrayEquals(Photos.RIGHT, next.getFloatArrayExtra("rightEye"), 2);

        // The back button finishes the marking screen.
        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void outliningLidsConfirmsLeftThenRightAndOpensChangeEye() throws Exception {
        String path = Photos.face("face.jpg").getAbsolutePath();
        SelectEyeLashActivity screen = Photos.open(SelectEyeLashActivity.class,
                Photos.intent(SelectEyeLashActivity.class, path)
                        .putExtra("leftEye", Photos.LEFT).putExtra("rightEye", Photos.RIGHT));
        // The returned overlay isn't used; the call is made before any buttons are pressed.
        Photos.overlay(screen);
        TextView title = (TextView) screen.findViewById(R.id.title);
        assertEquals("Left Eye : Adjust Lines", title.getText().toString());

        // The first Next confirms the left eye's lines and stores them as EditorState's primary
        // path, and the title then switches to the right eye.
        screen.findViewById(R.id.next).performClick();
        assertEquals("Right Eye : Adjust Lines", title.getText().toString());
        assertNotNull(EditorState.getInstance().getPrimaryPath());
        // The second Next confirms the right eye and starts ChangeEyeActivity.
        screen.findViewById(R.id.next).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChangeEyeActivity.class.getName(), next.getComponent().getClassName());
        float[] left = next.getFloatArrayExtra("leftEye");
        float[] right = next.getFloatArrayExtra("rightEye");
        // Each eye comes back centred where it was marked, in bitmap pixels, with its radius.
        assertArrayEquals(Photos.LEFT, new float[]{left[0], left[1]}, 1);
        assertArrayEquals(Photos.RIGHT, new float[]{right[0], right[1]}, 1);
        // The radius is only checked to lie between 5 and 40 pixels, because its exact value
        // depends on the lines drawn.
        assertTrue(left[2] > 5 && left[2] < 40);
        RectF lids = new RectF();
        EditorState.getInstance().getPrimaryPath().computeBounds(lids, true);
        // Each lid path's bounds have to enclose its eye centre, with primary for the left eye and
        // secondary for the right.
        assertTrue(lids.contains(left[0], left[1]));
        EditorState.getInstance().getSecondaryPath().computeBounds(lids, true);
        assertTrue(lids.contains(right[0], right[1]));
    }

    /** ChangeEyeActivity as SelectEyeLashActivity leaves it: eyes of radius 15 at LEFT, RIGHT. */
    static ChangeEyeActivity changeEyeScreen(String path) {
        // Circles of radius 15 around each marked centre become the lid paths in EditorState, and
        // they are stored before the screen opens.
        Path left = new Path();
        left.addCircle(Photos.LEFT[0], Photos.LEFT[1], 15, Path.Direction.CW);
        Path right = new Path();
        right.addCircle(Photos.RIGHT[0], Photos.RIGHT[1], 15, Path.Direction.CW);
        EditorState.getInstance().setPrimaryPath(left);
        EditorState.getInstance().setSecondaryPath(right);
        return Photos.open(ChangeEyeActivity.class, Photos.intent(ChangeEyeActivity.class, path)
                .putExtra("leftEye", new float[]{Photos.LEFT[0], Photos.LEFT[1], 15})
                .putExtra("rightEye", new float[]{Photos.RIGHT[0], Photos.RIGHT[1], 15}));
    }

    /** Taps item `position` of the grid on pager page `page` (0 lenses, 1 colours). */
    static void pick(ChangeEyeActivity screen, int page, int position) {
        // Opens the pager of choices, where page 0 holds lenses and page 1 holds colours.
        screen.findViewById(R.id.eye_colors).performClick();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.pager);
        pager.setCurrentItem(page, false);
        // Idling the main looper lets the pager build the chosen page's views before its grid is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView grid = (GridView) pager.getChildAt(page).findViewById(R.id.eye_grid);
        // performItemClick with a null view goes straight to the grid's item click listener.
        grid.performItemClick(null, position, position);
    }

    @Test
    public void changingEyesLaysLensAndColourOverBothEyes() throws Exception {
        ChangeEyeActivity screen = changeEyeScreen(Photos.face("face.jpg").getAbsolutePath());
        EyeOverlayView overlay = Photos.overlay(screen);
        ((SeekBar) screen.findViewById(R.id.seek_opac)).setProgress(255);

        // Lens 1 at full opacity, with the seek bar at 255, has to turn each eye centre strongly
        // blue.
        pick(screen, 0, 1);
        Bitmap result = overlay.getfinalResult();
        for (float[] eye : new float[][]{Photos.LEFT, Photos.RIGHT}) {
            int lens = result.getPixel((int) eye[0], (int) eye[1]);
            assertTrue(Integer.toHexString(lens), Color.blue(lens) > 180 && Color.red(lens) < 80);
        }

        // Colour 0 hides the pager and paints a red ring, and 10 pixels right of centre falls
        // inside the radius-15 eye.
        pick(screen, 1, 0);
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.pager_lay).getVisibility());
        result = overlay.getfinalResult();
        for (float[] eye : new float[][]{Photos.LEFT, Photos.RIGHT}) {
            int ring = result.getPixel((int) eye[0] + 10, (int) eye[1]);
            assertTrue(Integer.toHexString(ring), Color.red(ring) > 200 && Color.green(ring) < 80);
        }
    }

    /** Next, a resolution, then save: returns the SaveActivity intent. */
    static Intent save(ChangeEyeActivity screen, int resolutionButton) throws InterruptedException {
        // Next opens the resolution dialog and the chosen button is pressed. The looper is then
        // idled so the confirm dialog appears, and its positive button starts the save.
        screen.findViewById(R.id.next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(resolutionButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes only after these clicks return, so the test polls until SaveActivity
        // has been started.
        Photos.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void savingWritesJpegAtNormalAndHighResolution() throws Exception {
        ChangeEyeActivity screen = changeEyeScreen(Photos.face("face.jpg").getAbsolutePath());
        Photos.overlay(screen);
        ((SeekBar) screen.findViewById(R.id.seek_opac)).setProgress(255);
        pick(screen, 1, 0);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Auto Sharingan Uchiha Eye Changer");
        // Normal keeps the 470-wide editing size at 470x352, high writes 600x450, and both are
        // about 4:3.
        int[][] sizes = {{470, 352}, {600, 450}};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < 2; i++) {
            Intent saved = save(screen, buttons[i]);
            assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
            File file = new File(saved.getStringExtra("ImageUri"));
            assertEquals(folder, file.getParentFile());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap written = BitmapFactory.decodeFile(file.getPath(), options);
            assertEquals("image/jpeg", options.outMimeType);
            assertArrayEquals(sizes[i], new int[]{written.getWidth(), written.getHeight()});
            // This scales from the 470-wide editing bitmap to the written width: 1.0 at normal and
            // 600/470 ≈ 1.28 at high, so the ring point maps into the saved file.
            float scale = written.getWidth() / 470f;
            int ring = written.getPixel((int) ((Photos.LEFT[0] + 10) * scale), (int) (Photos.LEFT[1] * scale));
            assertTrue(Integer.toHexString(ring), Color.red(ring) > 200 && Color.green(ring) < 80);
            // Each saved file has to be handed to the media scanner and confirmed with a toast.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
            assertEquals("Your picture has been saved", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void savedScreenShowsImageAndMoreListServedAtTheSetting() throws Exception {
        // The server listens at the host and port of more_apps_url itself, so the app's own
        // request reaches it with no change to the setting.
        Uri setting = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.more_apps_url));
        String iconUrl = setting.buildUpon().path("/icon.png").toString();
        String list = "[{\"text\":\"One\",\"tag\":\"http://localhost:8000/one\",\"image_url\":\"" + iconUrl + "\"},"
                + "{\"text\":\"Two\",\"tag\":\"http://localhost:8000/two\",\"image_url\":\"" + iconUrl + "\"}]";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress(setting.getHost(), setting.getPort()), 0);
        server.createContext("/", exchange -> {
            // The list's path gets the JSON, and every other path, such as the icon URLs built on
            // the same host, gets the 48x48 PNG.
            byte[] body = exchange.getRequestURI().getPath().equals(setting.getPath())
                    ? list.getBytes(StandardCharsets.UTF_8) : png.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SaveActivity screen = Photos.open(SaveActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    SaveActivity.class).putExtra("ImageUri", Photos.face("saved.jpg").getAbsolutePath()));
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.saved_image)).getDrawable();
            // A 600-wide image already fits the screen bound, so it is decoded at sample size 1.
            assertEquals(600, shown.getBitmap().getWidth());

            ListView more = (ListView) screen.findViewById(R.id.more_list);
            Photos.waitFor(() -> more.getAdapter() != null);
            // The two JSON entries become two rows, and row 1 shows its "text".
            assertEquals(2, more.getAdapter().getCount());
            TextView row = (TextView) more.getAdapter().getView(1, null, more).findViewById(R.id.text_);
            assertEquals("Two", row.getText().toString());
            // Volley hands loaded images over after a short delay, so the clock has to move on.
            Photos.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                View first = more.getChildAt(0);
                Object icon = first == null ? null : ((ImageView) first.findViewById(R.id.networkImageView)).getDrawable();
                return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null;
            });

            // Tapping row 1 opens that entry's tag as a view intent.
            more.performItemClick(null, 1, 1);
            Intent link = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://localhost:8000/two", link.getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void recentListsSavedImagesAndOpensOneWithShare() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Auto Sharingan Uchiha Eye Changer");
        folder.mkdirs();
        File saved = Photos.face("saved.jpg");
        // The folder then holds one .jpg and one notes.txt. The grid must list one item, the
        // .jpg's absolute path, so the text file is left out.
        File listed = new File(folder, "2026_12_17_10_00_00.jpg");
        assertTrue(saved.renameTo(listed));
        new FileOutputStream(new File(folder, "notes.txt")).close();

        RecentActivity screen = Photos.open(RecentActivity.class, new Intent());
        GridView grid = (GridView) screen.findViewById(R.id.gridView1);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(listed.getAbsolutePath(), grid.getAdapter().getItem(0));

        // Tapping the item opens imageDialog and loads the full image into it, which the test
        // waits for.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImageView full = (ImageView) screen.imageDialog.findViewById(R.id.fullimage);
        Photos.waitFor(() -> full.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) full.getDrawable()).getBitmap() != null);
        // Already within 612x816, so decoded at its own size.
        assertEquals(600, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

        // Share sends the listed file as a file URI in EXTRA_STREAM.
        screen.imageDialog.findViewById(R.id.share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(listed), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reminderPostsNotificationThatOpensStartScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // onReceive is called directly, with no alarm. It must post notification 11111 with the
        // app's title, and that notification's content intent must open TakeImage.
        new Receiver().onReceive(app, new Intent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(11111);
        assertEquals("Auto Sharingan Uchiha Eye Changer",
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(TakeImage.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
