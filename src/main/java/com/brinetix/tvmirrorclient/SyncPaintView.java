package com.brinetix.tvmirrorclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.mirror.client.PaintConfig;
import app.mirror.client.util.DimensionUtil;

/**
 * The pen layer over the mirrored frame. Strokes are drawn here in the pen colour and size, or
 * rubbed out in eraser mode, and every touch and pen setting is passed to TvRemoteActivity, which
 * sends it to the TV so the same strokes appear there.
 */
public class SyncPaintView extends View {
	public Bitmap bitmap;
	public Canvas bitmapCanvas;
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int penColor = PaintConfig.strokeColor;
	public int penSize = PaintConfig.strokeWidth;
	public boolean eraser;
	public float lastX;
	public float lastY;

	public SyncPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setPenColor(int color) {
		penColor = color;
		sendSetting();
	}

	public void setPenSize(int size) {
		penSize = size;
		sendSetting();
	}

	public void setEraser(boolean eraser) {
		this.eraser = eraser;
		sendSetting();
	}

	/** Wipes the local strokes only; the caller tells the TV. */
	public void clear() {
		if (bitmap != null)
			bitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}

	/** Starts a fresh layer and brings the TV's pen in step with this one. */
	public void reset() {
		clear();
		sendSetting();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w <= 0 || h <= 0)
			return;
		Bitmap old = bitmap;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		if (old != null)
			bitmapCanvas.drawBitmap(old, 0, 0, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The setting goes ahead of each stroke, since ones made before the pen
				// websocket was up are lost.
				sendSetting();
				lastX = x;
				lastY = y;
				drawSegment(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				drawSegment(x, y);
				break;
			default:
				return true;
		}
		TvRemoteActivity activity = TvRemoteActivity.getInstance();
		if (activity != null)
			activity.sendTouchEvent(event);
		return true;
	}

	private void drawSegment(float x, float y) {
		if (bitmapCanvas != null) {
			if (eraser) {
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				paint.setStrokeWidth(DimensionUtil.dpToPx(getContext(), PaintConfig.eraserSize));
			} else {
				paint.setXfermode(null);
				paint.setColor(penColor);
				paint.setStrokeWidth(DimensionUtil.dpToPx(getContext(), penSize));
			}
			bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
		}
		lastX = x;
		lastY = y;
		invalidate();
	}

	private void sendSetting() {
		// The activity is null while its first onCreate builds this view.
		TvRemoteActivity activity = TvRemoteActivity.getInstance();
		if (activity != null)
			activity.sendSetting(penSize, penColor, eraser);
	}
}
