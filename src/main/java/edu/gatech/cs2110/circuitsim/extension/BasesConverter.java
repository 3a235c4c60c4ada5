package edu.gatech.cs2110.circuitsim.extension;

import org.junit.jupiter.params.converter.SimpleArgumentConverter;

/**
 * Converts a CSV value to an int: "0b..." is binary, "0x..." hex, anything else decimal.
 */
public class BasesConverter extends SimpleArgumentConverter {

	@Override
	protected Object convert(Object source, Class<?> targetType) {
		String text = source.toString();
		// Prefixes match in lowercase only. parseInt does not wrap, so "0xFFFFFFFF" throws instead
		// of giving -1.
		if (text.startsWith("0b")) return Integer.parseInt(text.substring(2), 2);
		if (text.startsWith("0x")) return Integer.parseInt(text.substring(2), 16);
		return Integer.parseInt(text);
	}
}
