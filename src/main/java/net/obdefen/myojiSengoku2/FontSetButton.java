/*
 * Button subclass whose constructors and onLayout only call Button's, so it behaves like a plain
 * button.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontSetButton extends Button {

    public FontSetButton(Context context) {
        super(context);
    }

    public FontSetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSetButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Delegates only to Button, adding no layout behaviour.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
