package edu.gatech.cs2110.circuitsim.api;

import circuitsim.standin.Circuit;

/**
 * Drives a net of the subcircuit under test, as an input pin does.
 */
public class InputPin {

	private final Circuit circuit;
	private final Circuit.Port port;

	public InputPin(Circuit circuit, Circuit.Port port) {
		this.circuit = circuit;
		this.port = port;
	}

	/**
	 * Drives the low bits of value (a negative value as two's complement); the circuit has settled
	 * when this returns.
	 */
	public void set(int value) {
		// Each call settles the whole circuit before returning, so setting a clock before D makes
		// an unmocked register latch the old D.
		circuit.set(port, value);
	}
}
