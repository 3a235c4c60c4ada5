// Stand-in for CircuitSim, the simulator that the graders' .sim files come from (no registry serves
// it). One circuit of a .sim file, as SimFile builds it: bit-level nets whose bits are 0, 1 or
// unknown, and the components that drive them, evaluated in passes until nothing changes.
package circuitsim.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Circuit {
	static final byte X = 2;
	private static final int MAX_PASSES = 1000;

	/** A component's connection point: the net of each of its bits and what it drives on them. */
	public static final class Port {
		final int[] nets;
		int value;
		int unknown = -1; // bits the port doesn't drive

		Port(int bits) {
			nets = new int[bits];
		}

		public int bits() {
			return nets.length;
		}
	}

	/** A pin of the circuit; an input pin drives its port, an output pin only reads it. */
	public record Pin(String label, boolean input, Port port) {
	}

	/** A component that computes what its ports drive from the values that they read. */
	interface Part {
		void eval(Circuit circuit);
	}

	/** A register: starts at 0, clears while clear is 1, loads on a rising clock unless enable is 0. */
	public static final class Register implements Part {
		public final String label;
		public final Port in, enable, clock, clear, out;
		private int state, stateUnknown;
		private byte lastClock = X;

		Register(String label, Port in, Port enable, Port clock, Port clear, Port out) {
			this.label = label;
			this.in = in;
			this.enable = enable;
			this.clock = clock;
			this.clear = clear;
			this.out = out;
		}

		@Override
		public void eval(Circuit circuit) {
			byte clk = circuit.bit(clock, 0);
			if (circuit.bit(clear, 0) == 1) {
				state = stateUnknown = 0;
			} else if (circuit.bit(enable, 0) != 0 && clk == 1 && lastClock != 1) {
				state = circuit.value(in);
				stateUnknown = circuit.unknown(in);
			}
			lastClock = clk;
			circuit.drive(out, state, stateUnknown);
		}
	}

	private final String name;
	private final byte[] nets;
	private final List<Port> ports;
	private final List<Part> parts;
	private final List<Pin> pins;
	private final List<Register> registers;
	private boolean changed;

	Circuit(String name, int netCount, List<Port> ports, List<Part> parts, List<Pin> pins) {
		this.name = name;
		this.nets = new byte[netCount];
		this.ports = ports;
		this.parts = new ArrayList<>(parts);
		this.pins = pins;
		this.registers = parts.stream().filter(Register.class::isInstance).map(Register.class::cast).toList();
		settle();
	}

	public String name() {
		return name;
	}

	public List<Pin> pins() {
		return pins;
	}

	public List<Register> registers() {
		return registers;
	}

	/** Drives port with the low bits of value, as an input pin does, and lets the circuit settle. */
	public void set(Port port, int value) {
		drive(port, value, 0);
		settle();
	}

	/** The bits of port that read 1. */
	public int value(Port port) {
		int value = 0;
		for (int i = 0; i < port.bits(); i++) value |= (bit(port, i) == 1 ? 1 : 0) << i;
		return value;
	}

	/** The bits of port that read unknown: undriven, or driven unknown. */
	public int unknown(Port port) {
		int unknown = 0;
		for (int i = 0; i < port.bits(); i++) unknown |= (bit(port, i) == X ? 1 : 0) << i;
		return unknown;
	}

	/** Takes register out of the simulation: nothing drives its out port until set is called on it. */
	public void remove(Register register) {
		parts.remove(register);
		register.out.unknown = -1;
		settle();
	}

	byte bit(Port port, int i) {
		return nets[port.nets[i]];
	}

	void drive(Port port, int value, int unknown) {
		changed |= put(port, value, unknown);
	}

	/** Sets what port drives, kept to its bits; tells whether that changed. */
	static boolean put(Port port, int value, int unknown) {
		unknown |= ~mask(port.bits());
		value &= ~unknown;
		boolean changed = port.value != value || port.unknown != unknown;
		port.value = value;
		port.unknown = unknown;
		return changed;
	}

	/** The low bits ones, the others zeros. */
	static int mask(int bits) {
		return bits == 32 ? -1 : (1 << bits) - 1;
	}

	private void settle() {
		for (int pass = 0; pass < MAX_PASSES; pass++) {
			Arrays.fill(nets, X);
			for (Port port : ports) {
				for (int i = 0; i < port.bits(); i++) {
					if ((port.unknown >>> i & 1) != 0) continue;
					byte bit = (byte) (port.value >>> i & 1);
					if (nets[port.nets[i]] != X && nets[port.nets[i]] != bit) {
						throw new IllegalStateException("Short circuit in " + name + ": a net is driven with 0 and 1");
					}
					nets[port.nets[i]] = bit;
				}
			}
			changed = false;
			for (Part part : parts) part.eval(this);
			if (!changed) return;
		}
		throw new IllegalStateException("Circuit " + name + " does not settle (it oscillates)");
	}
}
