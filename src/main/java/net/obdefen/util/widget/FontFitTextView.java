/*
 * Shrinks the text one pixel at a time until its measured width fits the view's full width, never
 * going below 8 px. Each layout pass first applies a font loaded from the app's assets and then
 * re-runs the fit, so the measurement uses that font.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * フォントの大きさをTextViewの幅に合わせて調整するTextView
 */
public class FontFitTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;

	public FontFitTextView(Context context) {
		super(context);
	}

	public FontFitTextView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The font is set before resize() so that getTypeface() inside resize returns the asset
		// font being measured.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "rounded-mplus-1p-heavy.ttf"));
		resize();
	}

	private void resize() {
		Paint paint = new Paint();
		int width = getWidth();
		float size = getTextSize();

		paint.setTextSize(size);
		paint.setTypeface(getTypeface());
		float textWidth = paint.measureText(getText().toString());

		// Example: width 100 and text measuring 130 at 20 px; the loop measures at 19, 18, ... and
		// stops at the first size that fits, or clamps to 8 once size has dropped to 8 or below.
		while (width < textWidth) {
			if (MIN_TEXT_SIZE >= size) {
				size = MIN_TEXT_SIZE;
				break;
			}
			size--;
			paint.setTextSize(size);
			textWidth = paint.measureText(getText().toString());
		}
		// COMPLEX_UNIT_PX matches the pixel value that getTextSize returned; the one-argument
		// setTextSize would read it as sp and scale it again.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

}
