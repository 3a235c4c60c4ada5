package edu.gatech.cs2110.circuitsim.api;

import circuitsim.standin.Circuit;

import org.junit.jupiter.api.Assertions;

/**
 * Reads a net of the subcircuit under test, as an output pin does.
 */
public class OutputPin {

	private final Circuit circuit;
	private final Circuit.Port port;
	private final String name;

	public OutputPin(Circuit circuit, Circuit.Port port, String name) {
		this.circuit = circuit;
		this.port = port;
		this.name = name;
	}

	/**
	 * The settled value as an unsigned number; a value with an unknown bit fails the test.
	 */
	public int get() {
		int unknown = circuit.unknown(port), value = circuit.value(port);
		if (unknown != 0) {
			StringBuilder bits = new StringBuilder();
			for (int i = port.bits() - 1; i >= 0; i--) {
				// Bits run from the most significant down, with 'x' for each unknown bit: value
				// 0100 and unknown 0001 on 4 bits print 010x.
				bits.append((unknown >>> i & 1) != 0 ? 'x' : (char) ('0' + (value >>> i & 1)));
			}
			Assertions.fail(name + " has unknown bits (" + bits + "): is it connected?");
		}
		return value;
	}

	/**
	 * The settled value sign-extended from its bit size, so 0xFC68 on 16 bits reads -920.
	 */
	public int getSext() {
		int shift = 32 - port.bits();
		// The left shift puts bit bits-1 at the top, and the arithmetic right shift copies it
		// down. At 32 bits the shift is 0 and nothing changes.
		return get() << shift >> shift;
	}
}
