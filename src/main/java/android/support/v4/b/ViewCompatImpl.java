package android.support.v4.b;

import android.graphics.Paint;
import android.view.View;

/**
 * The per-view calls that BaseViewCompatImpl answers with fixed defaults.
 */
interface ViewCompatImpl {
    int getLayerType(View v);

    void setLayerType(View v, int type, Paint paint);

    void setHasTransientState(View v, boolean hasTransientState);

    boolean hasOverlappingRendering(View v);
}
