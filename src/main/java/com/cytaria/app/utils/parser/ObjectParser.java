/*
 * Parses PHP serialized text such as a:1:{s:1:"k";i:5;} with one shared cursor, position, which
 * every read method moves past what it consumed. parseValue dispatches on the type letter, and
 * arrays and objects call it again for each key and each value, so nesting is handled by
 * recursion. A second parseValue call on the same instance continues after the previous value.
 */
package com.cytaria.app.utils.parser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * PHP Serialized data parser
 */
public class ObjectParser {
	/**
	 * NULL value marker.
	 */
	public static final Object NULL_VALUE = new NullMarker();
	private boolean utf8 = true;
	private final String input;
	private int position;
	private Pattern keyPattern = null;

	public ObjectParser(String input) {
		this.input = input;
	}

	/**
	 * @return the parsed value
	 */
	public Object parseValue() {
		char c = input.charAt(position);
		switch (c) {
		case 'O':
			// Each type letter is followed by a colon, so adding 2 skips both before the reader
			// runs.
			position += 2;
			return parseObject();
		case 'a':
			position += 2;
			return parseArray();
		case 's':
			position += 2;
			return readString();
		case 'b':
			position += 2;
			return readBoolean();
		case 'd':
			position += 2;
			return readDouble();
		case 'i':
			position += 2;
			Integer i = readInteger();
			// An i value too large for an int, such as i:9999999999;, makes readInteger rewind and
			// return null, so the value is read again here as a Double.
			return i != null ? i : readDouble();
		case 'N':
			position += 2;
			return NULL_VALUE;
		default:
			throw new IllegalStateException("Encountered unknown type ["
					+ c + "]");
		}
	}

	private Object parseObject() {
		SerializedObject result = new SerializedObject();
		int classNameLength = readLength();
		result.className = input.substring(position, position
				+ classNameLength);
		// Skips the closing quote and colon after the class name, as in O:8:"stdClass":2:{.
		position += classNameLength + 2;
		int elementCount = readLength();
		for (int x = 0; x < elementCount; ++x) {
			Object key = parseValue();
			Object value = parseValue();
			if (isKeyAccepted(key)) {
				result.properties.put(key, value);
			}
		}
		++position;
		return result;
	}

	private Map<Object, Object> parseArray() {
		int elementCount = readLength();
		Map<Object, Object> result = new LinkedHashMap<Object, Object>();
		for (int x = 0; x < elementCount; ++x) {
			Object key = parseValue();
			Object value = parseValue();
			if (isKeyAccepted(key)) {
				result.put(key, value);
			}
		}
		// Skips the closing brace. Keys that isKeyAccepted rejects are still parsed, so the cursor
		// stays aligned.
		++position;
		return result;
	}

	private boolean isKeyAccepted(Object key) {
		return keyPattern == null || !(key instanceof String)
				|| keyPattern.matcher((String) key).matches();
	}

	private int readLength() {
		int delimiter = input.indexOf(':', position);
		int result = Integer.valueOf(input.substring(position, delimiter));
		// Skips the colon and the character after it, which is the opening quote of a string or
		// the { of an array or object.
		position = delimiter + 2;
		return result;
	}

	/**
	 * The declared length counts UTF-8 bytes, so "é" adds 2. The loop ends only when the count
	 * hits byteLength exactly.
	 */
	private String readString() {
		int byteCount = 0;
		int byteLength = readLength();
		int length = 0;
		while (byteCount != byteLength) {
			// correct for double byte characters
			char c = input.charAt(length + position);
			if (utf8) {
				if (c <= 0x7F && c >= 0x01) {
					++byteCount;
				} else if (c >= 0xD800 && c <= 0xDFFF) {
					// each half of a surrogate pair stands for two of the four UTF-8 bytes
					byteCount += 2;
				} else if (c > 0x7FF) {
					// Characters from 0x800 up, surrogates aside, take three bytes: s:4:"a€";
					// counts 1 + 3 = 4 over two chars.
					byteCount += 3;
				} else {
					byteCount += 2;
				}
			} else {
				++byteCount;
			}
			length++;
		}
		String result = input.substring(position, position + length);
		// Skips the closing quote and the semicolon.
		position += length + 2;
		return result;
	}

	private Boolean readBoolean() {
		int delimiter = input.indexOf(';', position);
		String result = input.substring(position, delimiter);
		if (result.equals("1")) {
			result = "true";
		} else if (result.equals("0")) {
			result = "false";
		}
		position = delimiter + 1;
		// Boolean.valueOf gives true only for "true", ignoring case, so any text other than 1 or
		// true yields false.
		return Boolean.valueOf(result);
	}

	private Double readDouble() {
		int delimiter = input.indexOf(';', position);
		String result = input.substring(position, delimiter);
		position = delimiter + 1;
		return Double.valueOf(result);
	}

	private Integer readInteger() {
		int delimiter = input.indexOf(';', position);
		int startPosition = position;
		String result = input.substring(position, delimiter);
		position = delimiter + 1;
		Integer i;
		try {
			i = Integer.valueOf(result);
		} catch (Exception e) {
			position = startPosition;
			return null;
		}
		return i;
	}
}
