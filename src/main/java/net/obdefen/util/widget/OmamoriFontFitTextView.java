/*
 * Shrinks the text one pixel at a time until it fits the width left inside the horizontal padding,
 * stopping at 8 px. Each layout pass re-runs the fit using the view's current typeface and sets
 * the result in pixels.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * フォントの大きさをTextViewの幅に合わせて調整するTextView
 */
public class OmamoriFontFitTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;

	public OmamoriFontFitTextView(Context context) {
		super(context);
	}

	public OmamoriFontFitTextView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resize();
	}

	private void resize() {
		Paint paint = new Paint();
		// Padding is removed from the width; for example, width 200 with 10 px on each side leaves
		// 180 for the text.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		float size = getTextSize();

		paint.setTextSize(size);
		paint.setTypeface(getTypeface());
		float textWidth = paint.measureText(getText().toString());

		// Each step lowers the size by 1 px and measures again, and the size is clamped to 8 once
		// it reaches 8 or below.
		while (width < textWidth) {
			if (MIN_TEXT_SIZE >= size) {
				size = MIN_TEXT_SIZE;
				break;
			}
			size--;
			paint.setTextSize(size);
			textWidth = paint.measureText(getText().toString());
		}
		// The pixel unit matches getTextSize, so a size that already fits is applied back
		// unchanged.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

}
