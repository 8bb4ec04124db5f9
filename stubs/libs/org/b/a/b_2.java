// Stand-in for the smoothie list view: a ListView whose rows get their items from the item manager
// set with setItemManager, which loads them off the UI thread.
package org.b.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class b_2 extends ListView {
    private k itemManager;

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemManager(k itemManager) {
        this.itemManager = itemManager;
    }

    /** Wraps the app's adapter, without headers, to hand each row it binds to the item manager. */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HeaderViewListAdapter(null, null, adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = adapter.getView(position, convertView, parent);
                if (itemManager != null) {
                    itemManager.a(adapter, view, position);
                }
                return view;
            }
        });
    }
}
