/*
 * Holds a parsed PHP object: its class name, plus its properties in a HashMap, which does not keep
 * their order.
 */
package com.cytaria.app.utils.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Serialized PHP object
 */
public class SerializedObject {
	public String className;
	public Map<Object, Object> properties = new HashMap<Object, Object>();

	@Override
	public String toString() {
		return '"' + className + "\" : " + properties.toString();
	}

}
