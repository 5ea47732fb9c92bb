/*
 * Stand-in for it.sephiroth.android.library.imagezoom.ImageViewTouch (the outside ImageViewTouch
 * zoom library; the registry serves only Android archives without setImageBitmapReset). Written
 * from the app's calls only.
 *
 * An ImageView that shows its bitmap fitted and centred, turned by the given rotation, and lets
 * the user zoom with two fingers and move the zoomed image with one.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix userMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private int rotation;
	private float lastX;
	private float lastY;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = currentZoom();
				float factor = detector.getScaleFactor();
				float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
				factor = target / zoom;
				userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * Shows bitmap turned by rotation degrees. With reset the zoom and position start over;
	 * without it they are kept.
	 */
	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		this.rotation = rotation;
		setImageBitmap(bitmap);
		if (reset) {
			userMatrix.reset();
		}
		fitBase();
		applyMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fitBase();
			applyMatrix();
		}
	}

	/** The base matrix fits the turned bitmap into the view, centred. */
	private void fitBase() {
		baseMatrix.reset();
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = getDrawable().getIntrinsicWidth();
		float h = getDrawable().getIntrinsicHeight();
		baseMatrix.postTranslate(-w / 2f, -h / 2f);
		baseMatrix.postRotate(rotation);
		if (rotation % 180 != 0) {
			float t = w;
			w = h;
			h = t;
		}
		float scale = Math.min(getWidth() / w, getHeight() / h);
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
	}

	private float currentZoom() {
		float[] values = new float[9];
		userMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Keeps a zoomed image over the view's centre, then shows base and user matrix combined. */
	private void applyMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(userMatrix);
		if (getDrawable() != null) {
			RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float dx = 0;
			float dy = 0;
			if (rect.width() <= getWidth()) {
				dx = getWidth() / 2f - rect.centerX();
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
			if (rect.height() <= getHeight()) {
				dy = getHeight() / 2f - rect.centerY();
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
			userMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && currentZoom() > 1f) {
				userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				applyMatrix();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int kept = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(kept);
			lastY = event.getY(kept);
			break;
		default:
			break;
		}
		return true;
	}
}
