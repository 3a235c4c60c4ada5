/*
 * Checks that the CC-Logic subcircuit turns a 16-bit input into a 3-bit nzp code with exactly one
 * bit set: negative, zero or positive.
 */
package edu.gatech.cs2110.circuitsim.tests;

import edu.gatech.cs2110.circuitsim.api.InputPin;
import edu.gatech.cs2110.circuitsim.api.OutputPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitTest;
import edu.gatech.cs2110.circuitsim.extension.CircuitSimExtension;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

@DisplayName("CC Logic")
@ExtendWith(CircuitSimExtension.class)
@SubcircuitTest(file = "lcm.sim", subcircuit = "CC-Logic")
public class CCLogicTests {

	@SubcircuitPin(bits = 16)
	private InputPin input;

	@SubcircuitPin(bits = 3)
	private OutputPin nzp;

	@ParameterizedTest(name = "input:{0} → nzp:{1}")
	@CsvSource({
			"-2048, 100",
			"   -1, 100",
			"    0, 010",
			"    1, 001",
			" 2048, 001",
	})
	public void nzp(int inputIn, String nzpOut) {
		input.set(inputIn);
		// Expected codes are binary strings parsed with radix 2, so "100" is 4 (n) and "001" is 1
		// (p). Because -2048 and -1 expect n, the input must be treated as signed.
		Assertions.assertEquals(Integer.parseInt(nzpOut, 2), nzp.get(), "nzp");
	}
}
