/*
 * A photo editor view for outlining both eyes in a face image, left eye first and then right. Each
 * eye is a circle with four lid handles that the user drags on screen, while two fingers pan and
 * zoom the photo beneath through currentMatrix. Every finger lift rebuilds a square preview in the
 * top-left corner: an eye texture, cut to the lid shape, is laid over a crop of the photo.
 * confirmEye converts the outline into the photo's own coordinates and stores it. The first call
 * moves to the right eye and the second starts ChangeEyeActivity. setAnchorPoints must run before
 * the first layout, or onSizeChanged finishes the activity.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.example.util.BitmapUtils;
import com.example.util.EditorState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handle positions (eyeCenter, eyeRadius, the lid Ys) are kept in view coordinates and stay fixed
 * on screen, while currentMatrix moves the photo under them; onDraw and confirmEye convert between
 * the two spaces.
 */
public class EyeOverlayView3 extends ImageView {
    /**
     * Snapshot of currentMatrix taken on ACTION_DOWN and ACTION_POINTER_DOWN; each pinch move
     * restarts from it, so scale and translation are measured from gesture start rather than
     * compounded per event.
     */
    private Matrix savedMatrix;

    // These matrices will be used to move and zoom image
    private Matrix currentMatrix;
    // Touch states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int ZOOM_END = 3;
    /**
     * Only NONE, ZOOM and ZOOM_END are ever assigned; ZOOM_END, set when one finger of a pinch
     * lifts, blocks handle dragging until ACTION_UP resets it to NONE.
     */
    private int touchMode;
    // Remember some things for zooming
    private PointF midPoint;
    private float startDistance;
    private float[] matrixValues;
    private static final int FRAME = 0x01;
    /**
     * Bit set from hitTest: FRAME plus any handle bits under the finger, or MOVE alone when only
     * the centre dot was hit; plain FRAME means nothing is dragged.
     */
    private int dragMode;
    /**
     * Hit radius around each handle, and the extra margin a drag may overshoot its clamp before
     * the drag is suspended; 20 dp converted to pixels.
     */
    private final float touchSlop;
    private float clampedValue;
    private Bitmap sourceBitmap;

    /**
     * Gate for the costly preview rebuild in onDraw; set on finger up and after confirming the
     * left eye, so the preview does not change while a handle is being dragged.
     */
    private boolean needsRedraw = true;

    // lid corner handles
    private static final int UPPER_LEFT = 0x02;
    private static final int UPPER_RIGHT = 0x04;
    private static final int LOWER_LEFT = 0x08;
    private static final int LOWER_RIGHT = 0x10;
    // radius handle on the right edge
    private static final int RADIUS = 0x20;
    private static final int MOVE = 0x40;
    private RectF clipRect = null;
    /**
     * Radius in view pixels; lid handle x positions are always eyeCenter.x minus or plus this
     * value.
     */
    float eyeRadius = 0;
    PointF eyeCenter = null;
    Path upperLidPath = null;
    float upperLidLeftY = 0;
    /**
     * upperMidY and lowerMidY are only set and shifted; drawing and hit testing use the four
     * corner Ys.
     */
    float upperMidY = 0;
    float upperLidRightY = 0;
    float lowerLidLeftY = 0;
    float lowerMidY = 0;
    float lowerLidRightY = 0;
    /**
     * Cleared when a drag overshoots its range by more than touchSlop; while clear, a handle
     * follows the finger again only after isNearHandle finds the finger back within touchSlop of
     * it.
     */
    boolean touchValid = true;
    Path lowerLidPath = null;
    /**
     * "L" while outlining the first eye; confirmEye switches it to "R", and the same text is drawn
     * as a label under the circle.
     */
    public String eyeSide = "L";
    private Paint strokePaint;
    private Paint redStrokePaint;
    private Paint textPaint;
    private Paint greenFillPaint;
    private Paint redFillPaint;
    private float strokeWidth;
    private boolean matrixInitialized = false;
    private Paint maskPaint;

    private PointF leftEyePoint;
    private PointF rightEyePoint;
    private float baseScale;
    private Path fillPath;
    private Bitmap resultBitmap;
    private Canvas resultCanvas;
    private Paint xferPaint;
    private Bitmap eyeTexture;
    private Canvas eyeMaskCanvas;
    private Bitmap eyeMaskBitmap;
    private Paint overlayPaint;

    /**
     * Side of the square mask and preview bitmaps; as a field initializer it runs after super()
     * returns, so getContext() is already available.
     */
    float eyeSize = getContext().getResources().getDimension(R.dimen.dp145);
    private float maxScale = 1;
    private float downX;
    private float downY;
    /**
     * eyeCenter.y at the previous event, used to move all four lid Ys by the same amount when the
     * circle shifts.
     */
    private float lastY;

    public EyeOverlayView3(Context context, Bitmap inputBitmap) {
        this(context, null, inputBitmap);
    }

    /**
     * Builds the matrices and touch constants, then hands the photo to setupBitmap.
     */
    public EyeOverlayView3(Context context, AttributeSet attrs, Bitmap inputBitmap) {
        super(context, attrs);

        strokeWidth = getResources().getDimension(R.dimen.dp3);
        savedMatrix = new Matrix();

        // These matrices will be used to move and zoom image
        currentMatrix = new Matrix();

        // Remember some things for zooming
        midPoint = new PointF();
        startDistance = 1f;
        matrixValues = new float[9];
        dragMode = FRAME;
        touchSlop = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        setupBitmap(inputBitmap);
    }

    /**
     * Creates the two eyeSize-square ARGB bitmaps with their canvases, loads the eye texture from
     * assets, shows the photo fitted to the view, and sets up the paints.
     */
    protected void setupBitmap(Bitmap inputBitmap) {
        setScaleType(ScaleType.FIT_CENTER);
        eyeMaskBitmap = Bitmap.createBitmap((int) eyeSize, (int) eyeSize, Bitmap.Config.ARGB_8888);
        InputStream bitmapStream = null;
        try {
            // If the asset cannot be opened, the stream stays null and the trace is printed;
            // decoding then proceeds with that null stream.
            bitmapStream = getContext().getAssets().open("eyes/ueyeaa_1.png");
        } catch (IOException err) {
            err.printStackTrace();
        }
        eyeTexture = BitmapFactory.decodeStream(bitmapStream);
        try {
            if (bitmapStream != null) bitmapStream.close();
        } catch (IOException err) {
            err.printStackTrace();
        }
        resultBitmap = Bitmap.createBitmap((int) eyeSize, (int) eyeSize, Bitmap.Config.ARGB_8888);

        sourceBitmap = inputBitmap;
        // Both canvases draw straight into the bitmaps created above, so clearing or reading a
        // bitmap later sees what was drawn through its canvas.
        eyeMaskCanvas = new Canvas(eyeMaskBitmap);
        resultCanvas = new Canvas(resultBitmap);

        setImageBitmap(inputBitmap);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.RED);
        // Only the alpha this paint leaves in the mask matters: the DST_IN step in onDraw keeps
        // texture pixels by mask alpha, so the red colour never shows.
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        maskPaint.setFilterBitmap(true);
        xferPaint = new Paint();
        xferPaint.setAntiAlias(true);
        xferPaint.setFilterBitmap(true);
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setFilterBitmap(true);
        // Alpha 150 of 255 draws the texture about 59 percent opaque, so some of the photo shows
        // through the eye in the preview.
        overlayPaint.setAlpha(150);
        fillPath = new Path();
        fillPath.setFillType(Path.FillType.EVEN_ODD);
        upperLidPath = new Path();
        lowerLidPath = new Path();
        initPaints();
    }

    /**
     * Draws the photo, the side label and the handles each frame; when needsRedraw is set it first
     * rebuilds the preview bitmap, which is then drawn at the view's top-left with a border.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (eyeCenter == null)
            return;
        // Label sits centred below the eye centre, offset by four stroke widths plus one text
        // height.
        canvas.drawText(eyeSide, eyeCenter.x, eyeCenter.y + (4 * strokeWidth) + textPaint.getTextSize(), textPaint);
        drawEye(canvas);
        if (needsRedraw) {
            // The view rectangle mapped through currentMatrix marks where the photo's full extent
            // lands on screen; the eye centre is expressed as a fraction of that span and scaled
            // back to view size.
            float[] imageBounds = new float[]{0, 0, getWidth(), getHeight()};
            mapPoints(imageBounds);
            float eyeCenterInSourceX = ((eyeCenter.x - imageBounds[0]) / (imageBounds[2] - imageBounds[0])) * (getWidth());
            float eyeCenterInSourceY = ((eyeCenter.y - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * (getHeight());
            // mapRadius(r) is about r times the zoom, so this reduces to r divided by zoom; for r
            // = 100 at zoom 2 it is 100 / 200 * 100 = 50.
            float radiousInSource = (((eyeRadius) / currentMatrix.mapRadius(eyeRadius)) * eyeRadius);
            Path tempPath = new Path();
            tempPath.reset();
            // Filling closes each sub-path with a straight edge: the first covers the area between
            // the upper curve and its chord, the second the area from that chord down to the lower
            // curve, so together they fill the lid-bounded eye.
            tempPath.moveTo(eyeCenter.x - eyeRadius, upperLidLeftY);
            tempPath.cubicTo(eyeCenter.x - eyeRadius, upperLidLeftY, eyeCenter.x, upperLidLeftY < upperLidRightY ? upperLidLeftY - eyeRadius / 2 : upperLidRightY - eyeRadius / 2, eyeCenter.x + eyeRadius, upperLidRightY);
            tempPath.moveTo(eyeCenter.x - eyeRadius, upperLidLeftY);
            tempPath.lineTo(eyeCenter.x - eyeRadius, lowerLidLeftY);
            tempPath.cubicTo(eyeCenter.x - eyeRadius, lowerLidLeftY, eyeCenter.x, lowerLidLeftY > lowerLidRightY ? lowerLidLeftY + eyeRadius / 2 : lowerLidRightY + eyeRadius / 2, eyeCenter.x + eyeRadius, lowerLidRightY);
            tempPath.lineTo(eyeCenter.x + eyeRadius, upperLidRightY);
            // Scale that makes the eye's diameter 2r span half of eyeSize; with eyeSize 400 and r
            // = 50 it is 200 / 100 = 2.
            float eyeMaskScale = ((eyeSize / 2) / (eyeRadius * 2));
            Matrix tempMatrix = new Matrix();
            tempMatrix.reset();
            // Translate then scale so the circle's left edge lands at eyeSize/4 and its right edge
            // at 3*eyeSize/4: with eyeSize 400 and scale 2, x = cx - 50 maps to (100/2) * 2 = 100
            // and x = cx + 50 maps to (50 + 100) * 2 = 300.
            tempMatrix.postTranslate(-eyeCenter.x + (eyeSize / 4) / eyeMaskScale + eyeRadius, -eyeCenter.y + (eyeSize / 4) / eyeMaskScale + eyeRadius);
            tempMatrix.postScale(eyeMaskScale, eyeMaskScale);
            tempPath.transform(tempMatrix);
            // Both bitmaps are reused between rebuilds, so they are cleared to transparent before
            // redrawing.
            eyeMaskBitmap.eraseColor(Color.TRANSPARENT);
            resultBitmap.eraseColor(Color.TRANSPARENT);
            eyeMaskCanvas.drawPath(tempPath, maskPaint);
            resultCanvas.save();
            // The texture fills the central half square, the same place the transform above puts
            // the eye outline, so the mask and texture line up.
            resultCanvas.drawBitmap(eyeTexture, null, new RectF(eyeSize / 4, eyeSize / 4, eyeSize / 2 + eyeSize / 4, eyeSize / 2 + eyeSize / 4), overlayPaint);
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // DST_IN keeps the texture only where the mask has alpha, so the eye image is cut to
            // the lid shape. The mask goes through BitmapUtils.blur first, so its edge is not a
            // hard cut.
            resultCanvas.drawBitmap(BitmapUtils.blur(eyeMaskBitmap, 5), 0, 0, xferPaint);
            resultCanvas.restore();
            // DST_ATOP keeps the masked texture on top and lets the photo crop fill every pixel
            // around it, so the preview shows the eye set into the face.
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            // The crop spans 4 times the eye radius, centred on the eye, scaled to the full
            // eyeSize square; the eye's diameter therefore fills the central half, matching the
            // texture.
            resultCanvas.drawBitmap(sourceBitmap, new Rect(
                            (int) ((eyeCenterInSourceX - 2 * (radiousInSource))),
                            (int) ((eyeCenterInSourceY - 2 * (radiousInSource))),
                            (int) ((eyeCenterInSourceX + 2 * (radiousInSource))),
                            (int) ((eyeCenterInSourceY + 2 * (radiousInSource)))),
                    new RectF(0, 0, getContext().getResources().getDimension(R.dimen.dp145),
                            getContext().getResources().getDimension(R.dimen.dp145)), xferPaint);
            needsRedraw = false;
        }
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, 0, 0, maskPaint);
            canvas.drawRect(0, 0, eyeSize, eyeSize, strokePaint);
        }
    }

    /**
     * OR-ing the indices and both end offsets yields a negative value if any of them is negative,
     * including int overflow of an end, so one sign test covers all of them; the ends must also
     * fit in their arrays.
     */
    private static void checkArrayBounds(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
        if ((srcIndex | dstIndex | pointCount | (srcIndex + (pointCount << 1)) | (dstIndex + (pointCount << 1))) < 0 ||
                (srcIndex + (pointCount << 1)) > src.length ||
                (dstIndex + (pointCount << 1)) > dst.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }


    /**
     * Maps pts in place through currentMatrix as x,y pairs; the pair count is the length halved,
     * so an odd trailing value is ignored.
     */
    public void mapPoints(float[] pts) {
        mapPointArray(pts, 0, pts, 0, pts.length >> 1);
    }


    /**
     * Applies the affine part of currentMatrix to pointsCount x,y pairs from src into dst, after
     * checking bounds; the perspective row is not used.
     */
    public void mapPointArray(float[] dst, int dstIndex, float[] src, int srcIndex, int pointsCount) {
        checkArrayBounds(src, srcIndex, dst, dstIndex, pointsCount);

        float[] values = new float[9];
        currentMatrix.getValues(values);
        // Each index is base + i, and each base also grows by 1 per pass, so the read offset is
        // base + 2i: pairs at 0,1 then 2,3 and so on.
        for (int i = 0; i < pointsCount; i++) {
            float x = src[srcIndex + i] * values[0] + src[srcIndex + i + 1] * values[1] + values[2];
            float y = src[srcIndex + i] * values[3] + src[srcIndex + i + 1] * values[4] + values[5];
            dst[dstIndex + i] = x;
            dst[dstIndex + i + 1] = y;

            dstIndex += 1;
            srcIndex += 1;
        }
    }

    /**
     * Places lid ends just inside the circle: the corners sit r/6 in from the top and bottom, the
     * mids r/18; for r = 180 the upper corners are at cy - 150 and the upper mid at cy - 170.
     */
    private void updateLidPoints() {
        upperLidLeftY = eyeCenter.y - eyeRadius + eyeRadius / 6;
        upperMidY = eyeCenter.y - eyeRadius + eyeRadius / 18;
        upperLidRightY = eyeCenter.y - eyeRadius + eyeRadius / 6;
        lowerLidLeftY = eyeCenter.y + eyeRadius - eyeRadius / 6;
        lowerMidY = eyeCenter.y + eyeRadius - eyeRadius / 18;
        lowerLidRightY = eyeCenter.y + eyeRadius - eyeRadius / 6;
    }

    /**
     * Draws the red circle, the red radius dot on its right edge, the green centre dot, both lid
     * curves and the four green corner dots; all positions match the hit zones used by hitTest.
     */
    private void drawEye(Canvas canvas) {
        // Paints are normally created in setupBitmap; this guard rebuilds them if they are not
        // there yet.
        if (strokePaint == null)
            initPaints();
        canvas.drawCircle(eyeCenter.x, eyeCenter.y, eyeRadius, redStrokePaint);
        canvas.drawCircle(eyeCenter.x + eyeRadius, eyeCenter.y, strokeWidth * 2, redFillPaint);
        canvas.drawCircle(eyeCenter.x, eyeCenter.y, strokeWidth * 3, greenFillPaint);

        canvas.drawPath(upperLidPath, strokePaint);
        canvas.drawPath(lowerLidPath, strokePaint);
        canvas.drawCircle(eyeCenter.x - eyeRadius, upperLidLeftY, strokeWidth * 2, greenFillPaint);
        canvas.drawCircle(eyeCenter.x + eyeRadius, upperLidRightY, strokeWidth * 2, greenFillPaint);
        canvas.drawCircle(eyeCenter.x - eyeRadius, lowerLidLeftY, strokeWidth * 2, greenFillPaint);
        canvas.drawCircle(eyeCenter.x + eyeRadius, lowerLidRightY, strokeWidth * 2, greenFillPaint);
    }

    /**
     * Rebuilds both lid curves from the current handle values; call after any change to eyeCenter,
     * eyeRadius or a lid Y so drawEye shows the new shape.
     */
    private void updateLidPaths() {
        upperLidPath.reset();
        upperLidPath.moveTo(eyeCenter.x - eyeRadius, upperLidLeftY);
        // The first control point equals the start point and the second sits above the centre, r/2
        // higher than the higher end, so the upper lid bows upward even when its ends are uneven.
        upperLidPath.cubicTo(eyeCenter.x - eyeRadius, upperLidLeftY, eyeCenter.x, upperLidLeftY < upperLidRightY ? upperLidLeftY - eyeRadius / 2 : upperLidRightY - eyeRadius / 2, eyeCenter.x + eyeRadius, upperLidRightY);
        lowerLidPath.reset();
        lowerLidPath.moveTo(eyeCenter.x - eyeRadius, lowerLidLeftY);
        // Mirror of the upper lid: the control point is r/2 below the lower of the two ends, so
        // the lower lid bows downward.
        lowerLidPath.cubicTo(eyeCenter.x - eyeRadius, lowerLidLeftY, eyeCenter.x, lowerLidLeftY > lowerLidRightY ? lowerLidLeftY + eyeRadius / 2 : lowerLidRightY + eyeRadius / 2, eyeCenter.x + eyeRadius, lowerLidRightY);

    }

    /**
     * Builds the stroke, fill and text paints used by onDraw and drawEye; stroke widths come from
     * strokeWidth, so it must be set first.
     */
    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setDither(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.parseColor("#12f507"));
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setPathEffect(new CornerPathEffect(10));

        redStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        redStrokePaint.setStrokeWidth(strokeWidth);
        redStrokePaint.setDither(true);
        redStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        redStrokePaint.setPathEffect(new CornerPathEffect(10));

        greenFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenFillPaint.setStyle(Paint.Style.FILL);
        greenFillPaint.setDither(true);
        greenFillPaint.setColor(Color.parseColor("#12f507"));

        redFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setDither(true);
        redFillPaint.setColor(Color.RED);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(getResources().getDimension(R.dimen.dp20));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setDither(true);
        textPaint.setAlpha(100);
        textPaint.setColor(Color.RED);
    }

    /**
     * Every event ends by applying currentMatrix to the view. One finger drags whichever handle
     * was hit on ACTION_DOWN; a second finger pinches to pan and zoom the photo instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Switches from fit-centre to matrix scaling once, starting from the fitted matrix;
        // baseScale is the fitted zoom, sqrt(scaleX² + skewY²), which stays correct under
        // rotation.
        if (!matrixInitialized) {
            setScaleType(ScaleType.MATRIX);
            currentMatrix.set(getImageMatrix());
            currentMatrix.getValues(matrixValues);
            float scaleX = matrixValues[Matrix.MSCALE_X];
            float skewY = matrixValues[Matrix.MSKEW_Y];
            baseScale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
            maxScale = baseScale * 8;
            matrixInitialized = true;
        }
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(currentMatrix);
                touchValid = true;
                downX = event.getX();
                downY = event.getY();
                // Picks the handles under the finger once; later moves only narrow this choice,
                // never widen it.
                dragMode = hitTest(event.getX(), event.getY());
                lastY = eyeCenter.y;
                break;

            // A second finger records the start spacing and midpoint as the reference for scaling
            // and panning in ACTION_MOVE.
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = spacing(event);
                savedMatrix.set(currentMatrix);
                computeMidPoint(midPoint, event);
                touchMode = ZOOM;
                break;

            case MotionEvent.ACTION_UP:
                touchMode = NONE;
                dragMode = FRAME;
                needsRedraw = true;
                invalidate();
                break;

            // On lifting one finger of a pinch, a zoom below baseScale - 0.1 is pushed back up to
            // that floor about the pinch midpoint; for baseScale 1 and current 0.5, the target is
            // 0.9 and the factor 1.8.
            case MotionEvent.ACTION_POINTER_UP: {
                touchMode = ZOOM_END;

                currentMatrix.getValues(matrixValues);
                float scaleX = matrixValues[Matrix.MSCALE_X];
                float skewY = matrixValues[Matrix.MSKEW_Y];
                float rScale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
                float targetScale = Math.max(rScale, baseScale - .1f);

                float deltaScale = targetScale / rScale;
                currentMatrix.postScale(deltaScale, deltaScale, midPoint.x, midPoint.y);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Each move restarts from savedMatrix, pans by how far the midpoint moved, then
                // scales by current over start spacing about the original midpoint.
                if (touchMode == DRAG || touchMode == ZOOM) {
                    currentMatrix.set(savedMatrix);
                    PointF curMid = new PointF();
                    computeMidPoint(curMid, event);
                    currentMatrix.postTranslate(curMid.x - midPoint.x, curMid.y - midPoint.y);

                    float currDistance = spacing(event);
                    // When a finger has lifted, spacing returns 1, which skips this scale.
                    if (currDistance > 5f) {
                        float deltaScale = currDistance / startDistance;
                        currentMatrix.postScale(deltaScale, deltaScale, midPoint.x, midPoint.y);
                    }
                    break;
                } else if (touchMode != ZOOM_END && downX != 0 && downY != 0) {

                    float moveX = event.getX(0) - downX;
                    float moveY = event.getY(0) - downY;

                    // Moves under 2 px on both axes leave downX and downY unchanged, so small
                    // steps add up until one passes the threshold.
                    if (Math.abs(moveX) < 2 && Math.abs(moveY) < 2) {
                        break;
                    }

                    // Overlapping handles: pick one by the direction of the drag
                    if ((dragMode & (RADIUS | LOWER_RIGHT | UPPER_RIGHT)) == (RADIUS | LOWER_RIGHT | UPPER_RIGHT)) {
                        // Horizontal drags pick the radius handle. Vertical ones pick a lid: down
                        // picks LOWER_RIGHT, up picks UPPER_RIGHT. Only one bit remains
                        // afterwards, so the choice holds for the rest of the gesture.
                        dragMode = Math.abs(moveX) > Math.abs(moveY) ? FRAME | RADIUS : moveY > 0 ? FRAME | LOWER_RIGHT : FRAME | UPPER_RIGHT;
                    } else if ((dragMode & (RADIUS | UPPER_RIGHT)) == (RADIUS | UPPER_RIGHT)) {
                        // Same direction rule with only the radius and upper-right handles
                        // overlapping.
                        dragMode = Math.abs(moveX) > Math.abs(moveY) ? FRAME | RADIUS : FRAME | UPPER_RIGHT;
                    } else if ((dragMode & (RADIUS | LOWER_RIGHT)) == (RADIUS | LOWER_RIGHT)) {
                        // Same direction rule with only the radius and lower-right handles
                        // overlapping.
                        dragMode = Math.abs(moveX) > Math.abs(moveY) ? FRAME | RADIUS : FRAME | LOWER_RIGHT;
                    } else if ((dragMode & (UPPER_LEFT | LOWER_LEFT)) == (UPPER_LEFT | LOWER_LEFT)) {
                        // Left-side lids overlap when the eye is small; a downward drag takes the
                        // lower lid and any other takes the upper one.
                        dragMode = moveY > 0 ? FRAME | LOWER_LEFT : FRAME | UPPER_LEFT;
                    }

                    // Handle branches are tested in this order, so if more bits remain set, the
                    // radius wins, then the upper-left, upper-right, lower-left and lower-right.
                    if ((dragMode & RADIUS) == RADIUS) {
                        // While touchValid is clear, the assignment re-arms it only when the
                        // finger is back within touchSlop of the radius handle.
                        if (touchValid || (touchValid = isNearHandle(1, event))) {
                            eyeRadius = event.getX() - eyeCenter.x;
                            // Allowed overshoot range before suspension; with touchSlop 50 px on a
                            // 1000 px view, a raw radius outside 50 to 550 clears touchValid.
                            clampedValue = Math.min(getWidth() / 2 + touchSlop, Math.max(eyeRadius, touchSlop));
                            Log.d("abcd", "" + eyeRadius);
                            Log.d("abcd", "" + clampedValue);
                            if (clampedValue != eyeRadius)
                                touchValid = false;
                            // Kept radius lies between 2*touchSlop and half the view width, then
                            // the centre is moved so the whole circle stays inside the view.
                            eyeRadius = Math.min(getWidth() / 2, Math.max(eyeRadius, 2 * touchSlop));
                            eyeCenter.y = Math.min(getHeight() - eyeRadius, Math.max(eyeCenter.y, eyeRadius));
                            eyeCenter.x = Math.min(getWidth() - eyeRadius, Math.max(eyeCenter.x, eyeRadius));
                            // Clamping may move the centre; shifting every lid Y by the same
                            // amount keeps the lid shape attached to the circle.
                            float deltaY = eyeCenter.y - lastY;
                            upperLidLeftY += deltaY;
                            upperLidRightY += deltaY;
                            lowerLidLeftY += deltaY;
                            lowerLidRightY += deltaY;
                            updateLidPaths();
                        }
                    } else if ((dragMode & UPPER_LEFT) == UPPER_LEFT) {
                        if (touchValid || (touchValid = isNearHandle(2, event))) {
                            upperLidLeftY = event.getY();
                            // An upper lid may move from touchSlop above the circle top to
                            // touchSlop below the centre before the drag suspends; the value kept
                            // stays between the circle top and the centre.
                            clampedValue = Math.min(eyeCenter.y + touchSlop, Math.max(upperLidLeftY, eyeCenter.y - eyeRadius - touchSlop));
                            Log.d("abcd", "" + upperLidLeftY);
                            Log.d("abcd", "" + clampedValue);
                            if (clampedValue != upperLidLeftY)
                                touchValid = false;
                            // Upper-lid ends stay between the circle top and the centre, so they
                            // never cross below the centre line.
                            upperLidLeftY = Math.min(eyeCenter.y, Math.max(upperLidLeftY, eyeCenter.y - eyeRadius));
                            updateLidPaths();
                        }
                    } else if ((dragMode & UPPER_RIGHT) == UPPER_RIGHT) {
                        if (touchValid || (touchValid = isNearHandle(3, event))) {
                            upperLidRightY = event.getY();
                            clampedValue = Math.min(eyeCenter.y + touchSlop, Math.max(upperLidRightY, eyeCenter.y - eyeRadius - touchSlop));
                            Log.d("abcd", "" + upperLidRightY);
                            Log.d("abcd", "" + clampedValue);
                            if (clampedValue != upperLidRightY)
                                touchValid = false;
                            upperLidRightY = Math.min(eyeCenter.y, Math.max(upperLidRightY, eyeCenter.y - eyeRadius));
                            updateLidPaths();
                        }
                    } else if ((dragMode & LOWER_LEFT) == LOWER_LEFT) {
                        if (touchValid || (touchValid = isNearHandle(4, event))) {
                            lowerLidLeftY = event.getY();
                            // Lower lids use the mirrored range: between the centre and the circle
                            // bottom, with touchSlop of overshoot allowed before suspension.
                            clampedValue = Math.min(eyeCenter.y + eyeRadius + touchSlop, Math.max(lowerLidLeftY, eyeCenter.y - touchSlop));
                            Log.d("abcd", "" + lowerLidLeftY);
                            Log.d("abcd", "" + clampedValue);
                            if (clampedValue != lowerLidLeftY)
                                touchValid = false;
                            lowerLidLeftY = Math.min(eyeCenter.y + eyeRadius, Math.max(lowerLidLeftY, eyeCenter.y));
                            updateLidPaths();
                        }
                    } else if ((dragMode & LOWER_RIGHT) == LOWER_RIGHT) {
                        if (touchValid || (touchValid = isNearHandle(5, event))) {
                            lowerLidRightY = event.getY();
                            clampedValue = Math.min(eyeCenter.y + eyeRadius + touchSlop, Math.max(lowerLidRightY, eyeCenter.y - touchSlop));
                            Log.d("abcd", "" + lowerLidRightY);
                            Log.d("abcd", "" + clampedValue);
                            if (clampedValue != lowerLidRightY)
                                touchValid = false;
                            lowerLidRightY = Math.min(eyeCenter.y + eyeRadius, Math.max(lowerLidRightY, eyeCenter.y));
                            updateLidPaths();
                        }
                    } else if (dragMode == MOVE) {
                        eyeCenter.y = event.getY();
                        eyeCenter.x = event.getX();
                        eyeCenter.y = Math.min(getHeight() - eyeRadius, Math.max(eyeCenter.y, eyeRadius));
                        eyeCenter.x = Math.min(getWidth() - eyeRadius, Math.max(eyeCenter.x, eyeRadius));
                        float deltaY = eyeCenter.y - lastY;
                        upperLidLeftY += deltaY;
                        upperLidRightY += deltaY;
                        lowerLidLeftY += deltaY;
                        lowerLidRightY += deltaY;
                        updateLidPaths();
                    }

                    // Updated only after a real step, so the next move's delta and lid shift are
                    // measured from here.
                    downX = event.getX(0);
                    downY = event.getY(0);
                    lastY = eyeCenter.y;
                    invalidate();
                }
                break;
        }
        // Applied on every event, including plain handle drags where currentMatrix is unchanged.
        setImageMatrix(currentMatrix);
        return true;
    }


    /**
     * Tells whether the finger is within touchSlop of one handle: 1 is the radius handle, tested
     * on x, codes 2 to 5 are the lid corners, tested on y, and 6 is the centre, on y; other codes
     * give false.
     */
    private boolean isNearHandle(int lid, MotionEvent event) {
        if (lid == 1) {//eye center edge
            if (Math.abs((eyeCenter.x + eyeRadius) - event.getX()) < touchSlop)
                return true;
        } else if (lid == 2) {//upper left lid
            if (Math.abs(upperLidLeftY - event.getY()) < touchSlop)
                return true;
        } else if (lid == 3) {//upper right lid
            if (Math.abs(upperLidRightY - event.getY()) < touchSlop)
                return true;
        } else if (lid == 4) {//lower left lid
            if (Math.abs(lowerLidLeftY - event.getY()) < touchSlop)
                return true;
        } else if (lid == 5) {//lower right lid
            if (Math.abs(lowerLidRightY - event.getY()) < touchSlop)
                return true;
        } else if (lid == 6) {//eye center
            if (Math.abs(eyeCenter.y - event.getY()) < touchSlop)
                return true;
        }
        return false;
    }

    /**
     * Returns FRAME with a bit for each handle whose zone holds the point. A point is tested
     * against the left column's lids or the right column's radius and lids; failing both, it
     * counts as MOVE if within touchSlop of the centre.
     */
    public int hitTest(float xPos, float yPos) {
        int hit = FRAME;

        // Column tests use x alone, and the else-if means that when both columns are near, as on a
        // tiny circle, only the left lids can be hit.
        boolean hLeft = (Math.abs((eyeCenter.x - eyeRadius) - xPos) < touchSlop);
        boolean hRight = (Math.abs((eyeCenter.x + eyeRadius) - xPos) < touchSlop);

        if (hLeft) {
            if (Math.abs(upperLidLeftY - yPos) < touchSlop) {
                hit |= UPPER_LEFT;
            }
            if (Math.abs(lowerLidLeftY - yPos) < touchSlop) {
                hit |= LOWER_LEFT;
            }
        } else if (hRight) {
            if (Math.abs(eyeCenter.y - yPos) < touchSlop) {
                hit |= RADIUS;
            }
            if (Math.abs(upperLidRightY - yPos) < touchSlop) {
                hit |= UPPER_RIGHT;
            }
            if (Math.abs(lowerLidRightY - yPos) < touchSlop) {
                hit |= LOWER_RIGHT;
            }
        }
        // Circle test uses squared distances, so no square root is needed.
        if (hit == FRAME && (((xPos - eyeCenter.x) * (xPos - eyeCenter.x) + (yPos - eyeCenter.y) * (yPos - eyeCenter.y)) < touchSlop * touchSlop)) {
            hit = MOVE;
        }
        return hit;
    }

    /**
     * Distance between the first two pointers, or 1 with a single pointer, so callers never divide
     * by zero.
     */
    private float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) return 1f;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * With fewer than two pointers the point is left unchanged.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() < 2) return;
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Stores photo positions of both eyes, taken from indices 0 and 1 of each array; if either
     * array is null, both keep their earlier values.
     */
    public void setAnchorPoints(float[] leftEye, float[] rightEye) {
        if (leftEye != null && rightEye != null) {
            leftEyePoint = new PointF(leftEye[0], leftEye[1]);
            rightEyePoint = new PointF(rightEye[0], rightEye[1]);
        }
    }

    /**
     * At first layout, centres a default circle of radius width/4 with lids, then zooms the photo
     * so the left eye sits at the view centre.
     */
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Integer division: a 1081 px wide view gives radius 270.
        eyeRadius = getWidth() / 4;
        eyeCenter = new PointF(getWidth() / 2, getHeight() / 2);
        updateLidPoints();
        updateLidPaths();

        // Without anchor points there is nothing to zoom to, so the host activity is closed.
        if (leftEyePoint == null || rightEyePoint == null) {
            ((Activity) getContext()).finish();
            return;
        }

        float eyeDistance = rightEyePoint.x - leftEyePoint.x;
        // Zoom at which half the eye spacing spans the view width; a 1080 px view with eyes 300 px
        // apart gives 1080 / 150 = 7.2.
        float requiredScale = (float) xNew / (eyeDistance / 2);

        setScaleType(ScaleType.MATRIX);
        currentMatrix.set(getImageMatrix());
        currentMatrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        baseScale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
        maxScale = baseScale * 8;
        matrixInitialized = true;
        // The translation is applied after the fit matrix, so leftEyePoint is taken in view
        // coordinates and moved to the view centre before the scale about that centre.
        currentMatrix.postTranslate(xNew / 2 - leftEyePoint.x, yNew / 2 - leftEyePoint.y);
        currentMatrix.postScale(requiredScale, requiredScale, xNew / 2, yNew / 2);
        setImageMatrix(currentMatrix);
    }

    /**
     * Converts the current outline to photo coordinates, stores centre and radius for the current
     * side, and builds the lid path in those coordinates. It then either sets up the right eye or,
     * when the right eye is done, starts ChangeEyeActivity.
     */
    public void confirmEye(String imagePath) {
        float[] imageBounds = new float[]{0, 0, getWidth(), getHeight()};
        currentMatrix.mapPoints(imageBounds);
        // Same conversion as in onDraw, but through the platform's Matrix.mapPoints; each lid Y
        // uses the same vertical mapping as the centre.
        float eyeCenterInSourceX = ((eyeCenter.x - imageBounds[0]) / (imageBounds[2] - imageBounds[0])) * (getWidth());
        float eyeCenterInSourceY = ((eyeCenter.y - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * (getHeight());
        float upperLeftLid = ((upperLidLeftY - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * (getHeight());
        float upperRightLid = ((upperLidRightY - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * (getHeight());
        float lowerLeftLid = ((lowerLidLeftY - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * (getHeight());
        float lowerRightLid = ((lowerLidRightY - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * (getHeight());
        float radiousInSource = (((eyeRadius) / currentMatrix.mapRadius(eyeRadius)) * eyeRadius);
        // Stored as [x, y, radius] in leftEyeCoords or rightEyeCoords, according to eyeSide.
        storeEyeCoords(eyeCenterInSourceX, eyeCenterInSourceY, radiousInSource);
        Log.d("abcd", "radious : " + eyeRadius);
        Log.d("abcd", "radious mapped : " + radiousInSource);
        Path path = new Path();
        path.reset();
        path.moveTo(eyeCenterInSourceX - radiousInSource, upperLeftLid);
        // Same two-part outline as the preview mask in onDraw, built in photo coordinates instead
        // of view coordinates.
        path.cubicTo(eyeCenterInSourceX - radiousInSource, upperLeftLid, eyeCenterInSourceX, upperLeftLid < upperRightLid ? upperLeftLid - radiousInSource / 2 : upperRightLid - radiousInSource / 2, eyeCenterInSourceX + radiousInSource, upperRightLid);
        path.moveTo(eyeCenterInSourceX - radiousInSource, upperLeftLid);
        path.lineTo(eyeCenterInSourceX - radiousInSource, lowerLeftLid);
        path.cubicTo(eyeCenterInSourceX - radiousInSource, lowerLeftLid, eyeCenterInSourceX, lowerLeftLid > lowerRightLid ? lowerLeftLid + radiousInSource / 2 : lowerRightLid + radiousInSource / 2, eyeCenterInSourceX + radiousInSource, lowerRightLid);
        path.lineTo(eyeCenterInSourceX + radiousInSource, upperRightLid);
        // The second confirmation passes both stored coordinate arrays and the image path, and
        // hands this path to EditorState as the secondary path.
        if (eyeSide.equals("R")) {
            Intent intent = new Intent(getContext(), ChangeEyeActivity.class);
            intent.putExtra("leftEye", leftEyeCoords);
            intent.putExtra("rightEye", rightEyeCoords);
            intent.putExtra("IMAGE_PATH", imagePath);
            EditorState.getInstance().setSecondaryPath(path);
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            // The current zoom is read before the reset so the second eye is shown at the same
            // scale, centred on rightEyePoint.
            currentMatrix.getValues(matrixValues);
            float scaleX = matrixValues[Matrix.MSCALE_X];
            float skewY = matrixValues[Matrix.MSKEW_Y];
            float scale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
            recenterEye();
            updateLidPaths();
            // After the reset only this translate and scale remain, so rightEyePoint, taken as a
            // photo coordinate, lands exactly at the view centre.
            currentMatrix.reset();
            currentMatrix.postTranslate(getWidth() / 2f - rightEyePoint.x, getHeight() / 2f - rightEyePoint.y);
            currentMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            setImageMatrix(currentMatrix);
            // The left eye's outline becomes the primary path; needsRedraw rebuilds the preview
            // for the right eye.
            EditorState.getInstance().setPrimaryPath(path);
            needsRedraw = true;
        }
        // Set on every call, so any later call is handled as the right eye.
        eyeSide = "R";
        invalidate();
    }


    /**
     * Each holds [x, y, radius] in photo coordinates once that side is confirmed; null until then.
     */
    float[] leftEyeCoords;
    float[] rightEyeCoords;

    private void storeEyeCoords(float x, float y, float radious) {
        if (eyeSide.equals("L")) {
            leftEyeCoords = new float[]{x, y, radious};
        } else {
            rightEyeCoords = new float[]{x, y, radious};
        }
    }

    /**
     * Moves the circle to the view centre but keeps each lid's vertical gap from the centre; an
     * upper-left lid 150 px above the old centre ends up 150 px above the new one.
     */
    private void recenterEye() {
        float upperLeftGap = eyeCenter.y - upperLidLeftY;
        float upperMidGap = eyeCenter.y - upperMidY;
        float upperRightGap = eyeCenter.y - upperLidRightY;
        float lowerLeftGap = lowerLidLeftY - eyeCenter.y;
        float lowerMidGap = lowerMidY - eyeCenter.y;
        float lowerRightGap = lowerLidRightY - eyeCenter.y;
        eyeCenter.x = getWidth() / 2;
        eyeCenter.y = getHeight() / 2;
        upperLidLeftY = eyeCenter.y - upperLeftGap;
        upperMidY = eyeCenter.y - upperMidGap;
        upperLidRightY = eyeCenter.y - upperRightGap;
        lowerLidLeftY = eyeCenter.y + lowerLeftGap;
        lowerMidY = eyeCenter.y + lowerMidGap;
        lowerLidRightY = eyeCenter.y + lowerRightGap;
    }
}
