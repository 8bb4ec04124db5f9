// Stand-in for the smoothie item manager builder.
package org.b.a;

public class l {
    private final q loader;
    private boolean preload;
    private int preloadCount;
    private int threads = 1;

    public l(q loader) {
        this.loader = loader;
    }

    /** Whether the items of the rows after a shown row are loaded ahead. */
    public l a(boolean preload) {
        this.preload = preload;
        return this;
    }

    /** How many rows after a shown row are loaded ahead. */
    public l a(int preloadCount) {
        this.preloadCount = preloadCount;
        return this;
    }

    /** How many threads load items. */
    public l b(int threads) {
        this.threads = threads;
        return this;
    }

    public k a() {
        return new k(loader, preload ? preloadCount : 0, threads);
    }
}
