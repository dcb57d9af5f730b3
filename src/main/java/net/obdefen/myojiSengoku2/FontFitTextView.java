/*
 * Shrinks the text size on every layout until the text, measured as one line with a Paint, fits
 * the view width. It stops at 10 pixels. It never enlarges the text, because it starts from the
 * current size.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

// TextViewを継承して自動的にフォントサイズを変更するクラス
public class FontFitTextView extends TextView {

    // 最低フォントサイズ
    private static final float MIN_TEXT_SIZE = 10;

    public FontFitTextView(Context context) {
        // android.widget.TextViewのコンストラクタと同じ
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        // android.widget.TextViewのコンストラクタと同じ
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resize();
    }

    // onLayoutにてTextViewのテキストがViewのサイズに収まるように調整
    private void resize() {
        // The Paint copies the view's typeface and size, so its measurements match what the view
        // would draw.
        Paint paint = new Paint();
        // 可能な限り横幅いっぱいに文字を描画
        int width = getWidth();

        // このTextViewのテキストサイズを取得
        float textSize = getTextSize();

        // Paintにテキストサイズと書体を設定
        paint.setTextSize(textSize);
        paint.setTypeface(getTypeface());

        // TextViewのテキストビュー幅を取得しつつループ
        float textWidth = paint.measureText(getText().toString());
        // Steps down one pixel at a time. With width 200 and text measuring 230 at 30px, it keeps
        // shrinking until the width is at most 200 or the size reaches 10. Empty text measures 0
        // and keeps its size.
        while (width < textWidth) {
            // 最低文字サイズより大きければ文字サイズをデクリメント
            if (textSize > MIN_TEXT_SIZE) {
                // 適当にデクリメント
                textSize -= 1;
                // 指定サイズにして、再度幅を取得
                paint.setTextSize(textSize);

                textWidth = paint.measureText(getText().toString());
            } else {
                textSize = MIN_TEXT_SIZE;
                break;
            }
        }

        // ループが終了したところで、そのtextSizeをセット
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
