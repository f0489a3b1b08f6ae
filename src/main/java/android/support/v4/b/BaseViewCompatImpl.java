/*
 * Implementation of ViewCompatImpl that treats every view alike. Queries give constant answers and
 * setters do nothing, so callers see no layer and always get overlapping rendering.
 */
package android.support.v4.b;

import android.graphics.Paint;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Fixed defaults: getLayerType returns 0, both setters ignore their arguments,
 * hasOverlappingRendering returns true.
 */
class BaseViewCompatImpl implements ViewCompatImpl {
    WeakHashMap<View, Object> viewPropertyAnimatorCompatMap = null;

    @Override
    public int getLayerType(View v) {
        // 0 is View.LAYER_TYPE_NONE.
        return 0;
    }

    @Override
    public void setLayerType(View v, int type, Paint paint) {
    }

    @Override
    public void setHasTransientState(View v, boolean hasTransientState) {
    }

    @Override
    public boolean hasOverlappingRendering(View v) {
        return true;
    }
}
