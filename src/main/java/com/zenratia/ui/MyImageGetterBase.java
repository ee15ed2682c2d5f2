/*
 * Supplies emoji drawables for Html text, sized from a font size and the configured emoji size. A
 * cached bitmap is scaled and returned at once. Otherwise a background load is started and a blank
 * placeholder is returned. Subclasses receive the loaded bitmap through onAfterLoaded and must
 * re-render so that a later getDrawable call finds the image in the cache.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.FontSize;
import com.zenratia.ImageCache;
import com.zenratia.R;
import com.zenratia.TPConfig;

import java.lang.ref.WeakReference;

import jp.quasatro.util.TkUtil;

public abstract class MyImageGetterBase implements Html.ImageGetter {

    /**
     * Held weakly so the getter does not keep the activity alive; getDrawable returns null once it
     * is collected.
     */
    public final WeakReference<Context> mContextRef;

    public float mFontSize = FontSize.listTitleSize;

    public abstract void onAfterLoaded(Bitmap bitmap);

    public MyImageGetterBase(Activity activity) {
        mContextRef = new WeakReference<>(activity);
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    @Override
    public Drawable getDrawable(String source) {
        Context context = mContextRef.get();
        if (context == null) {
            return null;
        }

        Bitmap image = ImageCache.getImage(source);

        float baseSize = mFontSize;
        float size;
        // Small is one dp below the base size, Medium equals it, and any other value, including an
        // unset one, is one dp above it. With a base of 14dp and a density of 2, Medium gives
        // 28px: width 28*1.15 = 32.2, truncated to 32, and height 28.
        if ("Small".equals(TPConfig.emojiSize)) {
            // 小
            size = TkUtil.dpToPx(context, baseSize - 1);
        } else if ("Medium".equals(TPConfig.emojiSize)) {
            // 中
            size = (int) TkUtil.dpToPx(context, baseSize + 0);
        } else {
            // 大
            size = (int) TkUtil.dpToPx(context, baseSize + 1);
        }
        float sizeFactor = 1.15f;

        int widthPx = (int) (size * sizeFactor);
        int heightPx = (int) size;

        Drawable d = null;
        if (image == null) {
            new ImageLoadTaskForEmojiView(context, source, new ImageLoadTaskForEmojiView.OnAfterLoadLogicListener() {

                @Override
                public void onAfterLoad(Bitmap bitmap) {
                    MyImageGetterBase.this.onAfterLoaded(bitmap);
                }
            }).parallelExecute();

            // 読み込み完了までは空白画像で代用する
            Resources resources = context.getResources();
            d = resources.getDrawable(R.drawable.blank_image_for_twitter_emoji);

        } else {
            // The bitmap is scaled to a heightPx square, while the bounds below are widthPx wide.
            // Horizontal gravity centres the square, which leaves a small gap on each side.
            Bitmap bmp = DeviceProperties.resize(image, heightPx, heightPx);
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), bmp);
            // 横中央・上寄せ
            bd.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            d = bd;
        }

        d.setBounds(0, 0, widthPx, heightPx);

        return d;
    }

}
