// Small replacement for IconicDroid's IconicFontDrawable, written for this project (stubs/): setIcon,
// setIconColor, and the public intrinsicWidth/intrinsicHeight/iconPadding sizes in px that the callers
// set. It draws the icon's glyph from the font file in assets, scaled to fit the bounds less the
// padding and centred.
package com.atermenji.android.iconicdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.atermenji.android.iconicdroid.icon.Icon;

import java.util.HashMap;
import java.util.Map;

public class IconicFontDrawable extends Drawable {

    /** Typefaces by asset path, loaded once per process. */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private final Context mContext;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mPathBounds = new RectF();
    private final Matrix mMatrix = new Matrix();

    private Icon mIcon;

    /** Padding in px, on every side. */
    public int iconPadding;

    /** Intrinsic width in px (-1: none). */
    public int intrinsicWidth = -1;

    /** Intrinsic height in px (-1: none). */
    public int intrinsicHeight = -1;

    public IconicFontDrawable(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPaint.setStyle(Paint.Style.FILL);
    }

    /** Sets the icon. */
    public void setIcon(Icon icon) {
        mIcon = icon;
        mPaint.setTypeface(icon == null ? null : loadTypeface(mContext, icon.getFontPath()));
        invalidateSelf();
    }

    /** Sets the icon colour. */
    public void setIconColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    private static Typeface loadTypeface(Context context, String path) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(path);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                sTypefaces.put(path, typeface);
            }
            return typeface;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mIcon == null) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.width() - 2 * iconPadding;
        float height = bounds.height() - 2 * iconPadding;
        if (width <= 0 || height <= 0) {
            return;
        }
        String glyph = new String(Character.toChars(mIcon.getIconUtfValue()));
        mPaint.setTextSize(height);
        mPath.reset();
        mPaint.getTextPath(glyph, 0, glyph.length(), 0, 0, mPath);
        mPath.computeBounds(mPathBounds, true);
        if (mPathBounds.width() <= 0 || mPathBounds.height() <= 0) {
            return;
        }
        float scale = Math.min(width / mPathBounds.width(), height / mPathBounds.height());
        mMatrix.setTranslate(-mPathBounds.centerX(), -mPathBounds.centerY());
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
        mPath.transform(mMatrix);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
