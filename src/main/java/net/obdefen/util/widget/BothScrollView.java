/*
 * Decides per gesture whether touches go to the child or scroll this view: once a single finger
 * moves past the touch slop, onInterceptTouchEvent takes the stream and onTouchEvent scrolls by
 * each move's delta. Both methods share lastX/lastY, and every scroll passes through the clamped
 * scrollTo.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 1つの子ビュー(地図)を縦横どちらにもドラッグでスクロールできる FrameLayout。
 * 子のタップは子に渡し、指が動いたときだけスクロールとして横取りする。
 * 2本指の間(拡大・縮小)はスクロールしない。拡大縮小は各画面が自分で行う。
 */
public class BothScrollView extends FrameLayout {
	private final int touchSlop;
	private float lastX, lastY;
	private boolean dragging;

	public BothScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 子は画面より大きくてよいので、指定サイズか中身の大きさで測る。 */
	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		child.measure(childSpec(child.getLayoutParams().width), childSpec(child.getLayoutParams().height));
	}

	private static int childSpec(int size) {
		// MATCH_PARENT and WRAP_CONTENT are negative, so they get UNSPECIFIED and the child takes
		// its unbounded content size.
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from the DOWN point: 6 px right plus 5 px down totals 11, which starts a
			// drag when the slop is 10.
			if (ev.getPointerCount() == 1
					&& Math.abs(ev.getX() - lastX) + Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == 1) {
				// A finger moving 20 px left gives scrollBy(20, 0); the position updates even on
				// multi-finger moves, so the next single-finger move does not jump.
				scrollBy(Math.round(lastX - ev.getX()), Math.round(lastY - ev.getY()));
			}
			lastX = ev.getX();
			lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// 残る指の位置から続ける
			int rest = ev.getActionIndex() == 0 ? 1 : 0;
			lastX = ev.getX(rest);
			lastY = ev.getY(rest);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Android のスクロールビューと同じく、ドラッグでも scrollTo でも子の(拡大率込みの)範囲の外へ出ない。 */
	@Override
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		// A 1000 px child at scale 1.5 in a 600 px view allows x from 0 to 900; a smaller child
		// gives 0.
		int maxX = Math.max(0, Math.round(child.getWidth() * child.getScaleX()) - getWidth());
		int maxY = Math.max(0, Math.round(child.getHeight() * child.getScaleY()) - getHeight());
		super.scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
	}
}
