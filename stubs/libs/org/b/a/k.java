// Stand-in for the smoothie item manager: loads the items of the rows an org.b.a.b_2 list shows on
// background threads and displays them on the UI thread.
package org.b.a;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class k {
    private final q loader;
    private final int preload;
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Row view -> key of the item it shows now; a recycled row gets its new key, so late loads skip it.
    private final Map<View, Object> rows = new WeakHashMap<View, Object>();
    private final Set<Object> loading = new HashSet<Object>();

    k(q loader, int preload, int threads) {
        this.loader = loader;
        this.preload = preload;
        this.executor = Executors.newFixedThreadPool(threads);
    }

    /** Called on the UI thread each time the list binds view to position of adapter. */
    void a(Adapter adapter, View view, int position) {
        Object key = loader.b(adapter, position);
        rows.put(view, key);
        Object item = loader.a(key);
        if (item != null) {
            loader.a(view, item, false);
        } else {
            load(key);
        }
        for (int i = position + 1; i <= position + preload && i < adapter.getCount(); i++) {
            Object next = loader.b(adapter, i);
            if (loader.a(next) == null) {
                load(next);
            }
        }
    }

    private void load(final Object key) {
        if (!loading.add(key)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object item = null;
                try {
                    item = loader.b(key);
                } finally {
                    final Object loaded = item;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.remove(key);
                            if (loaded == null) {
                                return;
                            }
                            for (Map.Entry<View, Object> row : rows.entrySet()) {
                                if (key.equals(row.getValue())) {
                                    loader.a(row.getKey(), loaded, true);
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
