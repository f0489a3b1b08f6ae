package android.support.v4.b;

import android.graphics.Paint;
import android.view.View;

/**
 * The per-view calls that m answers with fixed defaults.
 */
interface y {
    int a(View v);

    void a(View v, int type, Paint paint);

    void a(View v, boolean hasTransientState);

    boolean b(View v);
}
