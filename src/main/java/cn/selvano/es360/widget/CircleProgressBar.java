/*
 * Draws progress as a green stroked arc that starts at twelve o'clock and sweeps clockwise by
 * progress/max of a full turn, in place of the horizontal bar.
 */
package cn.selvano.es360.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A progress bar drawn as a circle, as far round as its progress (0 to 100). */
public class CircleProgressBar extends ProgressBar {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		mPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Inset by 3, half the 6-pixel stroke, so the stroke stays inside the view.
		mOval.set(3, 3, getWidth() - 3, getHeight() - 3);
		// Progress 40 of max 100 sweeps 144 degrees.
		canvas.drawArc(mOval, -90, 360f * getProgress() / getMax(), false, mPaint);
	}
}
