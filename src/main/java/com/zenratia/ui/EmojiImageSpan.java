/*
 * Draws an emoji image span aligned to the text line and then raised slightly. draw() places the
 * drawable's bottom at the baseline plus the font descent, minus mShiftYRatio of the drawable's
 * height. The drawable is held only weakly and is fetched again through getDrawable() once it has
 * been collected.
 */
package com.zenratia.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class EmojiImageSpan extends ImageSpan {

    /**
     * Weak cache of the drawable; it may be cleared at any time, and getCachedDrawable() refills
     * it.
     */
    public WeakReference<Drawable> mDrawableRef;
    
    /*
     * vertical shift ratio for emoji, relative to the height of the drawable.
     */
    public float mShiftYRatio = 0.1f;

    public EmojiImageSpan(Drawable b) {
        super(b);
    }

    public EmojiImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public EmojiImageSpan(Drawable b, float aShiftRatio) {
        super(b);
        this.mShiftYRatio = aShiftRatio;
    }

    /**
     * Returns the cached drawable if it is still reachable; otherwise it calls getDrawable() and
     * caches the result in a new weak reference.
     */
    private Drawable getCachedDrawable() {
        Drawable thisDrawable = null;
        if (mDrawableRef != null) {
            thisDrawable = mDrawableRef.get();
        }
        if (thisDrawable == null) {
            thisDrawable = getDrawable();
            mDrawableRef = new WeakReference<>(thisDrawable);
        }

        return thisDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        Drawable drawable = getCachedDrawable();

        canvas.save();

        // Example: baseline y 100, bounds bottom 40, descent 8 and ratio 0.1 give 100 − 40 + 8 − 4
        // = 64, so the image ends 4px above the descent line.
        int transY = (int)(y - drawable.getBounds().bottom + paint.getFontMetricsInt().descent - (drawable.getBounds().bottom * mShiftYRatio)) ;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
