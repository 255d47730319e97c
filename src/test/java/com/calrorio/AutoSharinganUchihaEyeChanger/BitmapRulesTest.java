/*
 * Checks the image rules in BitmapUtils and ImageFileHelper under Robolectric with native
 * graphics: the decode sample size, resizing with EXIF rotation, the box blur and the fit
 * rectangle. Each test builds its bitmaps or decode options in memory, so no files are read. The
 * expected numbers pin down the behaviour that the loading, outlining and saving code relies on.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.example.util.BitmapUtils;
import com.example.util.ImageFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The sizing, rotation, blur and fitting rules that loading, outlining and saving rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapRulesTest {

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode leaves them, so the sizing rule
     * runs without decoding anything.
     */
    private static int sampleSize(int width, int height, int requested) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return BitmapUtils.calculateInSampleSize(options, requested, requested);
    }

    @Test
    public void sampleSizeTakesTheSmallerRatioThenCapsPixels() {
        // The ratios 4000/1000 and 3000/1000 give 4 and 3, and the smaller one, 3, is the expected
        // result.
        assertEquals(3, sampleSize(4000, 3000, 1000));
        // The ratios give 1; 8,000,000 pixels over the 2,000,000 cap raise it to 2.
        assertEquals(2, sampleSize(8000, 1000, 1000));
        // An image already smaller than the request is never upsampled, so the result is 1.
        assertEquals(1, sampleSize(500, 400, 1000));
    }

    /** 200x100: the left half red, the right half blue. */
    private static Bitmap halves() {
        // The bitmap is filled blue first and then columns 0 to 99 are painted red, so after a
        // rotation a pixel's colour shows which half it came from.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    @Test
    public void resizeKeepsAspectAndTurnsByExif() {
        BitmapUtils utils = new BitmapUtils(RuntimeEnvironment.getApplication());
        // Fitting 200x100 into a 100x100 box scales both sides by 0.5, giving 100x50.
        Bitmap small = utils.resizeBitmap(halves(), 100, 100, ExifInterface.ORIENTATION_UNDEFINED);
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());

        // A 90-degree turn moves the red left half to the top, so the 50x100 result is red at y=10
        // and blue at y=90.
        Bitmap turned = utils.resizeBitmap(halves(), 100, 100, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(25, 10));
        assertEquals(Color.BLUE, turned.getPixel(25, 90));

        // A 270-degree turn puts the red half at the bottom instead.
        Bitmap back = utils.resizeBitmap(halves(), 100, 100, ExifInterface.ORIENTATION_ROTATE_270);
        assertEquals(Color.BLUE, back.getPixel(25, 10));
        assertEquals(Color.RED, back.getPixel(25, 90));

        Bitmap fits = halves();
        // An image that already fits the box comes back as the same instance.
        assertSame(fits, utils.resizeBitmap(fits, 400, 400, ExifInterface.ORIENTATION_UNDEFINED));
    }

    @Test
    public void blurSpreadsAlphaOverTheRadiusAndKeepsEdges() {
        // The input is one opaque white pixel in the centre of a transparent 21x21 bitmap.
        Bitmap dot = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        dot.setPixel(10, 10, Color.WHITE);
        // Radius 2 spans a 5x5 window of 25 pixels, so each pixel in reach gets 255/25 = 10 alpha.
        // (12,8) is a corner of that window and (13,10) lies just outside it.
        Bitmap blurred = BitmapUtils.blur(dot, 2);
        assertNotSame(dot, blurred);
        assertEquals(255 / 25, Color.alpha(blurred.getPixel(10, 10)));
        assertEquals(255 / 25, Color.alpha(blurred.getPixel(12, 8)));
        assertEquals(0, Color.alpha(blurred.getPixel(13, 10)));
        // The source still has its pixel, so blur wrote into a separate bitmap.
        assertEquals(255, Color.alpha(dot.getPixel(10, 10)));

        Bitmap plain = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.RED);
        // A uniform image keeps its colour even at the corner, so edge pixels aren't dimmed by
        // neighbours outside the bitmap.
        assertEquals(Color.RED, BitmapUtils.blur(plain, 3).getPixel(0, 0));
    }

    @Test
    public void fitRectCentresAlongTheSpareSide() {
        // Fitting 400x200 into 300x300 scales by 0.75 to 300x150, centred with 75 spare above and
        // below; the tall case mirrors this along x.
        assertEquals(new RectF(0, 75, 300, 225), ImageFileHelper.calculateFitRect(400, 200, 300, 300));
        assertEquals(new RectF(75, 0, 225, 300), ImageFileHelper.calculateFitRect(200, 400, 300, 300));
    }
}
