/*
 * Shows a bitmap fit-centred and lets the user mark both eyes, either by picking one of the
 * detected faces or by dragging two square markers. onSizeChanged computes imageRect and the scale
 * factors that map bitmap pixels to view coordinates, and drawing, touch handling and
 * openSelectEyeLash all depend on them, so it must run first. While eyeFaces is set, only face
 * boxes are drawn and a touch picks one; on release, applyEyeFaces moves the markers onto that
 * face's eye landmarks and clears eyeFaces, which switches the view to marker mode. In marker
 * mode, dragging a marker moves it and draws a 3x magnifier next to it.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.example.util.ImageFileHelper;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

public class EyeOverlayView2 extends ImageView {

    Paint zoomPaint;
    private RectF leftEyeRect;
    private RectF rightEyeRect;

    /**
     * Half the side of each marker; markers are squares 2 * handleSize wide, so the centre is at
     * left + handleSize and top + handleSize.
     */
    private float handleSize = getResources().getDimension(R.dimen.dp15);
    private Paint crossPaint;
    private Paint boxPaint;
    private float baseSize;
    private boolean leftSelected;
    private boolean rightSelected;
    /**
     * -1 means no face box has been touched.
     */
    private int selectedIndex = -1;
    private PointF leftEyePoint;
    private PointF rightEyePoint;
    /**
     * When non-null, the view is in face-picking mode and no markers are drawn.
     */
    private SparseArray<Face> eyeFaces;
    /**
     * The area the bitmap fills in view coordinates; together with scaleX and scaleY it maps
     * bitmap pixels to view pixels.
     */
    RectF imageRect;
    float scaleX;
    float scaleY;
    private Paint faceRectPaint;
    /**
     * Half the side of the magnifier square, three marker half-sides.
     */
    private float zoomSize = handleSize * 3;
    PointF zoomCenter = new PointF();
    private Matrix shaderMatrix;
    Bitmap bitmap;

    /**
     * The white background fills the letterbox bands that FIT_CENTER leaves around the image.
     */
    public EyeOverlayView2(Context context, Bitmap bitmap) {
        this(context, null, bitmap);
        setBackgroundColor(Color.WHITE);
    }

    public EyeOverlayView2(Context context, AttributeSet attrs, Bitmap bitmap) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(bitmap);

        // baseSize is 20dp; box strokes use a quarter of it (5dp) and their shadow an eighth of
        // it.
        baseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(baseSize / 4);
        boxPaint.setColor(Color.WHITE);
        boxPaint.setTextSize(baseSize);

        crossPaint = new Paint();
        crossPaint.setAntiAlias(true);
        crossPaint.setStyle(Paint.Style.FILL);
        crossPaint.setStrokeWidth(getResources().getDimension(R.dimen.dp1));
        crossPaint.setColor(Color.WHITE);
        crossPaint.setShadowLayer(crossPaint.getStrokeWidth() / 2, 0, 0, Color.BLACK);

        faceRectPaint = new Paint();
        faceRectPaint.setAntiAlias(true);
        faceRectPaint.setStyle(Paint.Style.STROKE);
        faceRectPaint.setStrokeWidth(baseSize / 4);
        faceRectPaint.setColor(Color.GREEN);

        boxPaint.setShadowLayer(baseSize / 8, 0, 0, Color.BLACK);

        shaderMatrix = new Matrix();
        zoomPaint = new Paint();
        zoomPaint.setAntiAlias(true);
        zoomPaint.setFilterBitmap(true);
        // The shader samples the full-resolution bitmap, and CLAMP repeats the edge pixels when
        // the magnifier reaches past the image.
        zoomPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        this.bitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (eyeFaces != null) {
            for (int i = 0; i < eyeFaces.size(); i++) {
                // Each box is the face's bitmap rectangle times the scale, plus the image offset.
                // For example, x = 100 with scaleX 0.5 and imageRect.left 40 gives a left edge of
                // 90.
                canvas.drawRect(
                        imageRect.left + eyeFaces.valueAt(i).getPosition().x * scaleX
                        , imageRect.top + eyeFaces.valueAt(i).getPosition().y * scaleY
                        , imageRect.left + (eyeFaces.valueAt(i).getPosition().x + eyeFaces.valueAt(i).getWidth()) * scaleX
                        , imageRect.top + (eyeFaces.valueAt(i).getPosition().y + eyeFaces.valueAt(i).getHeight()) * scaleY
                        , faceRectPaint);
            }
        } else {
            // Only runs if the markers do not exist yet; these defaults are centred on the view
            // rather than on imageRect.
            if (leftEyeRect == null) {
                leftEyeRect = new RectF(getWidth() / 2 - getWidth() / 8 - handleSize, getHeight() / 2 / 2,
                        getWidth() / 2 - getWidth() / 8 + handleSize, getHeight() / 2 / 2 + handleSize * 2);
                rightEyeRect = new RectF(getWidth() / 2 + getWidth() / 8 - handleSize, getHeight() / 2 / 2,
                        getWidth() / 2 + getWidth() / 8 + handleSize, getHeight() / 2 / 2 + handleSize * 2);
            }

            canvas.drawRect(leftEyeRect, boxPaint);
            canvas.drawRect(rightEyeRect, boxPaint);
            //draw cross lines
            canvas.drawLine(leftEyeRect.left + handleSize, leftEyeRect.top + handleSize / 2, leftEyeRect.left + handleSize, leftEyeRect.bottom - handleSize / 2, crossPaint);
            // Each cross passes through the marker's centre, with its arms inset by handleSize / 2
            // from the edges.
            canvas.drawLine(rightEyeRect.left + handleSize, rightEyeRect.top + handleSize / 2, rightEyeRect.left + handleSize, rightEyeRect.bottom - handleSize / 2, crossPaint);

            canvas.drawLine(leftEyeRect.left + handleSize / 2, leftEyeRect.top + handleSize, leftEyeRect.right - handleSize / 2, leftEyeRect.top + handleSize, crossPaint);
            canvas.drawLine(rightEyeRect.left + handleSize / 2, rightEyeRect.top + handleSize, rightEyeRect.right - handleSize / 2, rightEyeRect.top + handleSize, crossPaint);

            //draw center point
            canvas.drawCircle(leftEyeRect.centerX(), leftEyeRect.centerY(), crossPaint.getStrokeWidth(), crossPaint);
            canvas.drawCircle(rightEyeRect.centerX(), rightEyeRect.centerY(), crossPaint.getStrokeWidth(), crossPaint);

            drawZoomPreview(canvas);
        }
    }

    private void drawZoomPreview(Canvas canvas) {
        // Centre of the selected marker, or (0, 0) when none is selected, in which case nothing
        // below is drawn.
        zoomCenter.set(leftSelected ? leftEyeRect.centerX() : rightSelected ? rightEyeRect.centerX() : 0,
                leftSelected ? leftEyeRect.centerY() : rightSelected ? rightEyeRect.centerY() : 0);
        if (leftSelected || rightSelected) {
            shaderMatrix.reset();
            // Starting from the image matrix lines the shader's bitmap up with the displayed
            // image. postScale by 3 around zoomCenter then keeps the point under the marker fixed
            // while magnifying its surroundings.
            shaderMatrix.set(getImageMatrix());
            shaderMatrix.postScale(3f, 3f, zoomCenter.x, zoomCenter.y);
            zoomPaint.getShader().setLocalMatrix(shaderMatrix);

            canvas.save();
            // If the marker is too close to the top, the magnifier goes below it; otherwise it
            // goes above. For example, with handleSize 15 and zoomSize 45, a centre at y 80 gives
            // 65 <= 90, so distance is -90 and the preview shifts 90 down. The translation moves
            // the shader too, so the preview still shows the area around the marker.
            float distance = zoomCenter.y - handleSize <= zoomSize * 2 ? -zoomSize * 2 : zoomSize * 2;
            canvas.translate(0, -distance);

            // The magnified fill is drawn first, then the outline and crosshair on top of it.
            canvas.drawRect(new RectF(zoomCenter.x - zoomSize, zoomCenter.y - zoomSize, zoomCenter.x + zoomSize, zoomCenter.y + zoomSize), zoomPaint);
            canvas.drawRect(new RectF(zoomCenter.x - zoomSize, zoomCenter.y - zoomSize, zoomCenter.x + zoomSize, zoomCenter.y + zoomSize), boxPaint);

            canvas.drawLine(zoomCenter.x, zoomCenter.y - zoomSize / 2, zoomCenter.x, zoomCenter.y + zoomSize / 2, crossPaint);
            canvas.drawLine(zoomCenter.x - zoomSize / 2, zoomCenter.y, zoomCenter.x + zoomSize / 2, zoomCenter.y, crossPaint);
            canvas.drawCircle(zoomCenter.x, zoomCenter.y, crossPaint.getStrokeWidth(), crossPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        imageRect = ImageFileHelper.calculateFitRect(bitmap.getWidth(), bitmap.getHeight(), w, h);
        // View pixels per bitmap pixel; for example, a 1000-wide bitmap shown 500 wide gives 0.5.
        scaleX = imageRect.width() / bitmap.getWidth();
        scaleY = imageRect.height() / bitmap.getHeight();

        // Points from setEyePoints are in bitmap pixels and stay so; only the markers are placed
        // in view coordinates.
        if (leftEyePoint != null && rightEyePoint != null) {
            float leftX = leftEyePoint.x * scaleX + imageRect.left;
            float leftY = leftEyePoint.y * scaleY + imageRect.top;
            float rightX = rightEyePoint.x * scaleX + imageRect.left;
            float rightY = rightEyePoint.y * scaleY + imageRect.top;
            leftEyeRect = new RectF(leftX - handleSize, leftY - handleSize, leftX + handleSize, leftY + handleSize);
            rightEyeRect = new RectF(rightX - handleSize, rightY - handleSize, rightX + handleSize, rightY + handleSize);
        } else {
                // The default markers sit width / 8 either side of the image's centre, with their
                // top at a quarter of the image height. For example, an image 800 wide starting at
                // 0 gives centres at x 300 and 500.
                leftEyeRect = new RectF(imageRect.left + imageRect.width() / 2 - imageRect.width() / 8 - handleSize, imageRect.top + imageRect.height() / 2 / 2,
                        imageRect.left + imageRect.width() / 2 - imageRect.width() / 8 + handleSize, imageRect.top + imageRect.height() / 2 / 2 + handleSize * 2);
                rightEyeRect = new RectF(imageRect.left + imageRect.width() / 2 + imageRect.width() / 8 - handleSize, imageRect.top + imageRect.height() / 2 / 2,
                        imageRect.left + imageRect.width() / 2 + imageRect.width() / 8 + handleSize, imageRect.top + imageRect.height() / 2 / 2 + handleSize * 2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Always returning true below keeps the gesture, so MOVE and UP events keep arriving after
        // DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (eyeFaces != null) {
                    for (int i = 0; i < eyeFaces.size(); i++) {
                        RectF rectF = new RectF(
                                imageRect.left + eyeFaces.valueAt(i).getPosition().x * scaleX
                                , imageRect.top + eyeFaces.valueAt(i).getPosition().y * scaleY
                                , imageRect.left + (eyeFaces.valueAt(i).getPosition().x + eyeFaces.valueAt(i).getWidth()) * scaleX
                                , imageRect.top + (eyeFaces.valueAt(i).getPosition().y + eyeFaces.valueAt(i).getHeight()) * scaleY);
                        // Every box that contains the touch is selected in turn, so with
                        // overlapping boxes the last index wins. faceRectPaint is shared, so every
                        // box turns red, while invalidate(rect) redraws only the region of the
                        // touched box.
                        if (rectF.contains(event.getX(), event.getY())) {
                            faceRectPaint.setColor(Color.RED);
                            selectedIndex = i;
                            Rect rect = new Rect();
                            new RectF(
                                    imageRect.left + eyeFaces.valueAt(i).getPosition().x * scaleX
                                    , imageRect.top + eyeFaces.valueAt(i).getPosition().y * scaleY
                                    , imageRect.left + (eyeFaces.valueAt(i).getPosition().x + eyeFaces.valueAt(i).getWidth()) * scaleX
                                    , imageRect.top + (eyeFaces.valueAt(i).getPosition().y + eyeFaces.valueAt(i).getHeight()) * scaleY).round(rect);
                            invalidate(rect);
                        }
                    }
                } else if (leftEyeRect.contains(event.getX(), event.getY())) {
                    leftSelected = true;
                } else if (rightEyeRect.contains(event.getX(), event.getY())) {
                    rightSelected = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (leftSelected) {
                    // The touch point becomes the marker's centre. The left marker is clamped
                    // inside the image and to the left of the right marker, and its top stays at
                    // least 2 * handleSize above the image bottom so the whole marker stays
                    // inside.
                    leftEyeRect.offsetTo(
                            Math.max(imageRect.left, Math.min(rightEyeRect.left - handleSize, event.getX() - handleSize))
                            , Math.max(imageRect.top, Math.min(imageRect.bottom - handleSize * 2, event.getY() - handleSize)));
                    invalidate();
                } else if (rightSelected) {
                    // The right marker's left edge may not go left of the left marker's centre,
                    // and it stays at least 2 * handleSize inside the right and bottom edges of
                    // the image.
                    rightEyeRect.offsetTo(
                            Math.max(leftEyeRect.centerX(), Math.min(imageRect.right - handleSize * 2, event.getX() - handleSize))
                            , Math.max(imageRect.top, Math.min(imageRect.bottom - handleSize * 2, event.getY() - handleSize)));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A face is applied only on release, and only if the touch started inside one of
                // the boxes.
                if (eyeFaces != null && selectedIndex != -1) {
                    applyEyeFaces();
                }
                // Clearing both flags hides the magnifier on the next draw.
                leftSelected = rightSelected = false;
                invalidate();
                break;
        }
        return true;
    }

    private void applyEyeFaces() {
        // The face's left and right eye landmarks become leftEyePoint and rightEyePoint. An eye
        // the face lacks keeps its previous value.
        for (Landmark landmark : eyeFaces.valueAt(selectedIndex).getLandmarks()) {
            if (landmark.getType() == Landmark.LEFT_EYE) {
                leftEyePoint = landmark.getPosition();
            } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                rightEyePoint = landmark.getPosition();
            }
        }

        // Markers move only when both points are known; each becomes a 2 * handleSize square
        // centred on its landmark in view coordinates.
        if (leftEyePoint != null && rightEyePoint != null) {
            float leftX = leftEyePoint.x * scaleX + imageRect.left;
            float leftY = leftEyePoint.y * scaleY + imageRect.top;
            float rightX = rightEyePoint.x * scaleX + imageRect.left;
            float rightY = rightEyePoint.y * scaleY + imageRect.top;
            leftEyeRect = new RectF(leftX - handleSize, leftY - handleSize, leftX + handleSize, leftY + handleSize);
            rightEyeRect = new RectF(rightX - handleSize, rightY - handleSize, rightX + handleSize, rightY + handleSize);
        }
        // Clearing eyeFaces switches onDraw and onTouchEvent to marker mode; selectedIndex keeps
        // its value, but nothing reads it after this.
        eyeFaces = null;
    }

    /**
     * Only stores the points, which onSizeChanged reads; to affect the markers, call this before
     * the view is laid out.
     */
    public void setEyePoints(PointF leftEyePoint, PointF rightEyePoint) {
        this.leftEyePoint = leftEyePoint;
        this.rightEyePoint = rightEyePoint;
    }

    /**
     * Converts the marker centres back to bitmap pixels, the inverse of the mapping in
     * onSizeChanged. For example, a centre x of 290 with imageRect.left 40 and scaleX 0.5 gives
     * 500. The context must be an Activity, because of the cast below.
     */
    public void openSelectEyeLash(String imagePath) {
        Intent intent = new Intent(getContext(), SelectEyeLashActivity.class);
        intent.putExtra("leftEye", new float[]{(leftEyeRect.centerX() - imageRect.left) / scaleX, (leftEyeRect.centerY() - imageRect.top) / scaleY});
        intent.putExtra("rightEye", new float[]{(rightEyeRect.centerX() - imageRect.left) / scaleX, (rightEyeRect.centerY() - imageRect.top) / scaleY});
        intent.putExtra("IMAGE_PATH", imagePath);

        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * Turns on face-picking mode; the view is not invalidated here, so the boxes appear on the
     * next redraw.
     */
    public void setEyeFaces(SparseArray<Face> eyeFaces) {
        this.eyeFaces = eyeFaces;
    }
}
