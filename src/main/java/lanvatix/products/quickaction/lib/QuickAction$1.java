package lanvatix.products.quickaction.lib;

import android.view.animation.Interpolator;

public class QuickAction$1 implements Interpolator {
    public QuickAction$1(QuickAction quickAction) {
    }

    @Override
    public float getInterpolation(float t) {
        // A parabola that peaks at 1.2 near t = 0.71. For example, t = 0 gives -0.01 and t = 1
        // gives 0.9975.
        float x = t*1.55f-1.1f;
        return (1.2f-x*x);
    }
}
