package com.cytaria.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Helper for loading custom fonts
 */
public class FontSpan extends MetricAffectingSpan {
	private Typeface typeface;
	/**
	 * The cache is static, so all spans share the typefaces loaded under each name.
	 */
	private static android.support.v4.util.LruCache<String, Typeface> cache;
	
	static {
		cache = new android.support.v4.util.LruCache<String, Typeface>(12);
	}

	public FontSpan(Context context, String fontName) {
		this.typeface = cache.get(fontName);
		if (this.typeface == null) {
			// The bundled Maven Pro Bold font is always loaded; the name only serves as cache key
			this.typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					String.format("fonts/Maven Pro Bold.otf", fontName));
			cache.put(fontName, this.typeface);
		}
	}

	/**
	 * Measuring and drawing set the same typeface, so the measured width matches the drawn glyphs.
	 */
	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint p) {
		p.setTypeface(typeface);
	}

}
