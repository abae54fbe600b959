/*
 * Shows one drawable through an image matrix that starts fitted and centred, then follows pinch
 * and drag gestures. onTouchEvent feeds every event to both detectors. The scale listener zooms
 * about the pinch focus and pans by the focus movement; the gesture listener pans one-finger drags
 * and reports taps. Each change passes through applyMatrix, which centres the image on any axis
 * where it fits and closes gaps where it doesn't. fitImage resets the matrix when the drawable or
 * the view size changes.
 */
package studio.elrono.babylooks;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的ImageView，单击时通知OnMyClickListener
 */

public class ScaleImageView extends ImageView {
    /**
     * The single matrix that every gesture edits in place; applyMatrix and fitImage hand it to the
     * view.
     */
    private Matrix matrix = new Matrix();
    /**
     * The lowest zoom allowed; recomputed by fitImage.
     */
    private float fitScale = 1f;//图片适应控件时的缩放比例
    private float lastFocusX;
    private float lastFocusY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnMyClickListener onMyClickListener;

    public interface OnMyClickListener {
        void onClick(View view);
    }

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Starting focus, so onScale pans only by movement within this pinch.
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                //缩放范围：适应控件到5倍
                float current = getCurrentScale();
                // Keeps the total scale between fitScale and five times fitScale. At fitScale 0.5
                // and current 2.4, a factor of 1.2 would reach 2.88, so it is cut to 2.5 / 2.4,
                // about 1.04.
                float factor = Math.max(fitScale / current,
                        Math.min(detector.getScaleFactor(), fitScale * 5 / current));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                //双指移动时平移图片
                matrix.postTranslate(detector.getFocusX() - lastFocusX, detector.getFocusY() - lastFocusY);
                // Updated after panning, so the next step moves only by the new focus change.
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onMyClickListener != null) {
                    onMyClickListener.onClick(ScaleImageView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                //放大后单指拖动
                if (e2.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    // distanceX and distanceY are old minus new positions, hence the negation to
                    // move the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
        // With long press off, a slow tap still reaches onSingleTapUp.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnMyClickListener(OnMyClickListener listener) {
        onMyClickListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (matrix != null) {//父类构造函数中调用时matrix尚未初始化
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size refits, dropping any zoom the user made.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming
        // after ACTION_DOWN.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    //图片居中并完整显示在控件中
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Needs a laid-out view and a drawable with real size; otherwise the old matrix stays, and
        // onSizeChanged retries once the view is sized.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole image. A 1200x800 image in a 600x600 view gives 0.5,
        // drawn at 600x400 and shifted 100 down to centre it.
        fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
        setImageMatrix(matrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The x entry is the scale, since every scale here is uniform and nothing rotates.
        return values[Matrix.MSCALE_X];
    }

    //限制平移范围：图片比控件小时居中，否则不留空白
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's bounds into view coordinates to find where the image now lies.
        matrix.mapRect(rect);
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // If the image fits on this axis, its centre moves to the view's centre. Start 50 and
            // end 350 in a 600 view give 100, moving it to 150..450.
            return (size - end - start) / 2;
        }
        // Otherwise gaps are closed: a left edge at 20 shifts by -20, a right edge at 580 in 600
        // shifts by 20, and no gap means no shift.
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
