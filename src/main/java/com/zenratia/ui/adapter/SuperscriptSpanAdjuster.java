/*
 * A span that raises text by ratio times the font's ascent. Ascent is negative, so ascent -20 with
 * ratio 0.5 shifts the baseline by -10, which moves it up. Drawing and measuring get the same
 * shift.
 */
package com.zenratia.ui.adapter;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * ベースラインを文字の高さ (ascent) の ratio 倍だけ上げる上付きスパン
 */
public class SuperscriptSpanAdjuster extends MetricAffectingSpan {

    private final double ratio;

    public SuperscriptSpanAdjuster(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }
}
