/*
 * TextView subclass whose constructors and onLayout only call TextView's versions, so it behaves
 * like a plain TextView.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontSetTextView extends TextView {

    public FontSetTextView(Context context) {
        super(context);
    }

    public FontSetTextView(Context context, AttributeSet attrs) {
        // android.widget.TextViewのコンストラクタと同じ
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

}
