// Stand-in for the smoothie item loader: a subclass tells how to key, load and display the item of
// each row of an org.b.a.b_2 list.
package org.b.a;

import android.view.View;
import android.widget.Adapter;

public abstract class q {

    /** Returns the item of key when it is already in memory, else null. Runs on the UI thread. */
    public abstract Object a(Object key);

    /** Returns the key of the item of the row at position. Runs on the UI thread. */
    public abstract Object b(Adapter adapter, int position);

    /** Loads the item of key. Runs off the UI thread. */
    public abstract Object b(Object key);

    /** Shows item in the row view; loaded is true when it was loaded off the UI thread. Runs on the UI thread. */
    public abstract void a(View view, Object item, boolean loaded);
}
