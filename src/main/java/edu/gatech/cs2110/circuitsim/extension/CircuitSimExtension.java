/*
 * Connects a JUnit grader class to a simulated circuit. beforeEach reads the test class's
 * @SubcircuitTest and builds the named subcircuit. It then walks the declared fields and gives
 * each annotated one a pin or register handle bound to that one Circuit. All handles of one test
 * share the circuit, so setting an InputPin changes what every OutputPin reads, and building a
 * MockRegister removes the real register from it. A mismatch between grader and file surfaces as
 * AssertionFailedError, so JUnit shows a failed test with a readable message; a missing file
 * throws FileNotFoundException instead.
 */
package edu.gatech.cs2110.circuitsim.extension;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import circuitsim.standin.Circuit;
import circuitsim.standin.SimFile;

import edu.gatech.cs2110.circuitsim.api.InputPin;
import edu.gatech.cs2110.circuitsim.api.MockRegister;
import edu.gatech.cs2110.circuitsim.api.OutputPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitRegister;
import edu.gatech.cs2110.circuitsim.api.SubcircuitTest;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.opentest4j.AssertionFailedError;

/**
 * Before each test, loads a fresh copy of the @SubcircuitTest circuit from the working directory
 * and sets the test instance's @SubcircuitPin and @SubcircuitRegister fields. Names match after
 * lowercasing and dropping all but letters and digits, so field ldpc finds pin "LD.PC".
 */
public class CircuitSimExtension implements BeforeEachCallback {

	@Override
	public void beforeEach(ExtensionContext context) throws Exception {
		Object test = context.getRequiredTestInstance();
		// The test class must carry @SubcircuitTest, since spec is dereferenced on the next line.
		SubcircuitTest spec = test.getClass().getAnnotation(SubcircuitTest.class);
		File file = new File(spec.file());
		if (!file.exists()) throw new FileNotFoundException("missing circuit file `" + spec.file() + "'!");

		SimFile sim = SimFile.load(file.toPath());
		// findFirst takes the first circuit in file order whose name normalizes the same. If a
		// file holds both "ALU" and "alu", the earlier one wins. The exact stored name is then
		// handed to build, which matches exactly.
		String name = sim.circuitNames().stream().filter(n -> matches(n, spec.subcircuit())).findFirst()
				.orElseThrow(() -> new AssertionFailedError("no subcircuit named `" + spec.subcircuit() + "' in " + spec.file()));
		Circuit circuit = sim.build(name);

		// getDeclaredFields covers only the test class itself, not its superclasses. A field with
		// neither annotation is made accessible and left unset.
		for (Field field : test.getClass().getDeclaredFields()) {
			SubcircuitPin pin = field.getAnnotation(SubcircuitPin.class);
			SubcircuitRegister register = field.getAnnotation(SubcircuitRegister.class);
			field.setAccessible(true);
			// Whether a pin is an input depends only on the field's declared type. Any field type
			// other than InputPin asks for an output pin and receives an OutputPin.
			if (pin != null) field.set(test, pin(circuit, field, pin.bits()));
			if (register != null) field.set(test, register(circuit, field, register));
		}
	}

	private static Object pin(Circuit circuit, Field field, int bits) {
		boolean input = field.getType() == InputPin.class;
		Circuit.Pin pin = circuit.pins().stream().filter(p -> matches(p.label(), field.getName())).findFirst()
				.orElseThrow(() -> new AssertionFailedError("no pin named `" + field.getName() + "' in subcircuit " + circuit.name()));
		// Direction is checked before width, so a pin wrong in both reports only its direction.
		if (pin.input() != input) {
			throw new AssertionFailedError("pin `" + pin.label() + "' must be an " + (input ? "input" : "output") + " pin");
		}
		if (pin.port().bits() != bits) {
			throw new AssertionFailedError("pin `" + pin.label() + "' has " + pin.port().bits() + " bits, but needs " + bits);
		}
		return input ? new InputPin(circuit, pin.port()) : new OutputPin(circuit, pin.port(), "pin `" + pin.label() + "'");
	}

	private static MockRegister register(Circuit circuit, Field field, SubcircuitRegister spec) {
		// With onlyRegister, the field name plays no part. Otherwise every register whose label
		// normalizes like the field name is kept, and the first in part order is used, so
		// duplicate labels do not fail.
		List<Circuit.Register> registers = spec.onlyRegister() ? circuit.registers()
				: circuit.registers().stream().filter(r -> matches(r.label, field.getName())).toList();
		// Example: an ALU with no registers under onlyRegister gives size 0 and this message. The
		// empty check below can then only fire for a lookup by label.
		if (spec.onlyRegister() && registers.size() != 1) {
			throw new AssertionFailedError("subcircuit " + circuit.name() + " needs exactly one register, but has " + registers.size());
		}
		if (registers.isEmpty()) {
			throw new AssertionFailedError("no register labelled `" + field.getName() + "' in subcircuit " + circuit.name());
		}
		Circuit.Register register = registers.get(0);
		// The register's width is taken from its out port.
		if (register.out.bits() != spec.bits()) {
			throw new AssertionFailedError("register " + field.getName() + " has " + register.out.bits() + " bits, but needs " + spec.bits());
		}
		// The MockRegister constructor removes this register from the shared circuit, so its Q
		// input is undriven until set is called.
		return new MockRegister(circuit, register, field.getName());
	}

	private static boolean matches(String name, String wanted) {
		return normalize(name).equals(normalize(wanted));
	}

	private static String normalize(String name) {
		// Locale.ROOT keeps the lowercasing independent of the machine's default locale. Example:
		// "PC_Reg" becomes "pcreg", which matches field pcReg.
		return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}
}
