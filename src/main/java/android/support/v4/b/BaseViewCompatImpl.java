package android.support.v4.b;

import android.graphics.Paint;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Fixed defaults: a(View) returns 0, both setters ignore their arguments, b returns true.
 */
class m implements y {
    WeakHashMap<View, Object> a = null;

    @Override
    public int a(View v) {
        return 0;
    }

    @Override
    public void a(View v, int type, Paint paint) {
    }

    @Override
    public void a(View v, boolean hasTransientState) {
    }

    @Override
    public boolean b(View v) {
        return true;
    }
}
