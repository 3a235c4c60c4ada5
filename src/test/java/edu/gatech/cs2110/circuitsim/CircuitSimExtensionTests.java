/*
 * Runs each deliberately mis-declared nested grader through the JUnit engine test kit. It checks
 * that exactly one test fails and that the exception message contains the expected text. The
 * nested classes are static and are found by name, joining this class's name and the first CSV
 * column with $, so renaming one breaks its row. Each grader's empty test fails inside
 * CircuitSimExtension.beforeEach, except UnknownValue, whose failure comes from OutputPin.get in
 * the test body.
 */
package edu.gatech.cs2110.circuitsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import edu.gatech.cs2110.circuitsim.api.InputPin;
import edu.gatech.cs2110.circuitsim.api.MockRegister;
import edu.gatech.cs2110.circuitsim.api.OutputPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitRegister;
import edu.gatech.cs2110.circuitsim.api.SubcircuitTest;
import edu.gatech.cs2110.circuitsim.extension.CircuitSimExtension;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.Events;
import org.junit.platform.testkit.engine.EngineTestKit;

/**
 * What a student sees when the submission doesn't fit a grader: each small grader below runs on
 * sample/ and must end in one failed test whose message names what is wrong.
 */
public class CircuitSimExtensionTests {

	/**
	 * The | delimiter lets a message such as "has 2 bits, but needs 3" keep its comma. The padding
	 * around each value is trimmed.
	 */
	@ParameterizedTest(name = "{0} fails with \"{1}\"")
	@CsvSource(delimiter = '|', value = {
			"MissingFile        | missing circuit file `nothere.sim'",
			"MissingSubcircuit  | no subcircuit named `Nope' in lcm.sim",
			"MissingPin         | no pin named `fn' in subcircuit ALU",
			"WrongBitSize       | pin `func' has 2 bits, but needs 3",
			"WrongDirection     | pin `out' must be an input pin",
			"NoOnlyRegister     | subcircuit ALU needs exactly one register, but has 0",
			"UnknownValue       | pin `pc' has unknown bits (xxxxxxxxxxxxxxxx)",
	})
	public void failsNamingTheProblem(String grader, String message) throws ClassNotFoundException {
		// For example, the selector resolves
		// edu.gatech.cs2110.circuitsim.CircuitSimExtensionTests$MissingPin. Only test events are
		// counted, so container events do not affect the count.
		Events tests = EngineTestKit.engine("junit-jupiter")
				.selectors(selectClass(Class.forName(getClass().getName() + "$" + grader)))
				.execute().testEvents();
		assertEquals(1, tests.failed().count(), "failed tests");
		// contains rather than equals lets the message carry more text, such as the ": is it
		// connected?" that OutputPin appends.
		String actual = tests.failed().list().get(0).getRequiredPayload(TestExecutionResult.class)
				.getThrowable().orElseThrow().getMessage();
		assertTrue(actual.contains(message), actual);
	}

	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "nothere.sim", subcircuit = "ALU")
	static class MissingFile {
		@Test
		void run() {
		}
	}

	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "lcm.sim", subcircuit = "Nope")
	static class MissingSubcircuit {
		@Test
		void run() {
		}
	}

	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "lcm.sim", subcircuit = "ALU")
	static class MissingPin {
		@SubcircuitPin(bits = 2)
		InputPin fn;

		@Test
		void run() {
		}
	}

	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "lcm.sim", subcircuit = "ALU")
	static class WrongBitSize {
		@SubcircuitPin(bits = 3)
		InputPin func;

		@Test
		void run() {
		}
	}

	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "lcm.sim", subcircuit = "ALU")
	static class WrongDirection {
		/**
		 * The out field has the right width but is declared InputPin, so only the direction check
		 * can fail.
		 */
		@SubcircuitPin(bits = 16)
		InputPin out;

		@Test
		void run() {
		}
	}

	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "lcm.sim", subcircuit = "ALU")
	static class NoOnlyRegister {
		/**
		 * onlyRegister ignores the field name reg, and ALU's zero registers produce the count
		 * message.
		 */
		@SubcircuitRegister(bits = 16, onlyRegister = true)
		MockRegister reg;

		@Test
		void run() {
		}
	}

	/** With the PC register taken out and Q never set, nothing drives the pc output pin. */
	@ExtendWith(CircuitSimExtension.class)
	@SubcircuitTest(file = "lcm.sim", subcircuit = "PC")
	static class UnknownValue {
		/**
		 * Building this MockRegister removes the PC register. OutputPin.get reads at call time, so
		 * the order in which fields are set does not matter.
		 */
		@SubcircuitRegister(bits = 16, onlyRegister = true)
		MockRegister pcReg;

		@SubcircuitPin(bits = 16)
		OutputPin pc;

		@Test
		void run() {
			// All 16 bits read unknown, so get fails with each bit shown as x.
			pc.get();
		}
	}
}
