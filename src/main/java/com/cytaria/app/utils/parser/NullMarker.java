package com.cytaria.app.utils.parser;

/**
 * Marker for nulling values
 */
final class NullMarker {
	// Simply overridden in order to provide a friendlier toString() value
	@Override
	public String toString() {
		// Only one instance exists, so it is matched by identity.
		return "NULL";
	}
}
