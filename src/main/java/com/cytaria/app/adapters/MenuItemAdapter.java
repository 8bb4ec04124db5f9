/*
 * Builds the rows of the side menu. Each position shows its label with a background color and a
 * left icon taken from parallel arrays at the same index. The icon resource ids are turned into
 * drawables once in the constructor, and the row padding is captured from an inflated view so
 * later rows reuse it.
 */
package com.cytaria.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytaria.app.R;
import com.cytaria.app.utils.DeviceUtils;

/**
 * Adapter that prepares the left menu panel's content.
 *
 */
public class MenuItemAdapter extends ArrayAdapter<String> {

    /** Extra left padding applied to every entry but the first one. */
    private int iconSpacing;
    private int[] colors;

    private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;

    private Drawable[] icons;

    public MenuItemAdapter(Context context, String[] items, int[] colors, int[] icons) {
        super(context, R.layout.menu_item, items);
		this.paddingLeft = 0;
		this.paddingRight = 0;
		this.paddingTop = 0;
		this.paddingBottom = 0;
        this.colors = colors;

        // colors and icons need at least as many entries as items, since getView indexes both by
        // position.
        this.icons = new Drawable[icons.length];
        for (int i = 0; i != icons.length; ++i) {
            this.icons[i] = context.getResources().getDrawable(icons[i]);
        }

        this.iconSpacing = DeviceUtils.dpToPx(10, context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView item = (TextView)((convertView == null) ? LayoutInflater.from(getContext()).inflate(R.layout.menu_item, null) : convertView);

		// Captured once because setPadding below changes recycled rows; reading them again would
		// add iconSpacing on top of an earlier shift. While the captured bottom padding is zero,
		// the padding is read again.
		if(this.paddingBottom == 0) {
			this.paddingLeft = item.getPaddingLeft();
			this.paddingBottom = item.getPaddingBottom();
			this.paddingRight = item.getPaddingRight();
			this.paddingTop = item.getPaddingTop();
		}

		item.setText(getItem(position));
        item.setBackgroundColor(this.colors[position]);
        item.setCompoundDrawablesWithIntrinsicBounds(this.icons[position], null, null, null);
		item.setPadding(this.paddingLeft + ((position == 0) ? 0 : this.iconSpacing), this.paddingTop, this.paddingRight, this.paddingBottom);

        return item;
    }
}
