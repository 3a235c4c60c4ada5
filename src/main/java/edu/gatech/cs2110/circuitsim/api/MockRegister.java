package edu.gatech.cs2110.circuitsim.api;

import circuitsim.standin.Circuit;

/**
 * A register taken out of the simulation: Q drives the net that its out port drove, and D, the
 * enable, the clock and the reset read the nets at its other ports.
 */
public class MockRegister {

	private final InputPin q;
	private final OutputPin d, en, clk, rst;

	public MockRegister(Circuit circuit, Circuit.Register register, String name) {
		// The register is removed first, so only getQ drives the out net; until the test sets Q,
		// that net reads unknown.
		circuit.remove(register);
		q = new InputPin(circuit, register.out);
		// Each name goes into the failure message that OutputPin.get gives for unknown bits.
		d = new OutputPin(circuit, register.in, "D (in) of register " + name);
		en = new OutputPin(circuit, register.enable, "enable of register " + name);
		clk = new OutputPin(circuit, register.clock, "clock of register " + name);
		rst = new OutputPin(circuit, register.clear, "reset (clear) of register " + name);
	}

	public InputPin getQ() {
		return q;
	}

	public OutputPin getD() {
		return d;
	}

	public OutputPin getEn() {
		return en;
	}

	public OutputPin getClk() {
		return clk;
	}

	public OutputPin getRst() {
		return rst;
	}
}
