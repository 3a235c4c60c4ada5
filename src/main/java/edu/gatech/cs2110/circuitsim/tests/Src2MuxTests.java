/*
 * Tests the SRC2MUX subcircuit, which uses the 1-bit src2mux to choose between the 16-bit src2out
 * and an immediate taken from ir.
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

@DisplayName("SRC2MUX")
@ExtendWith(CircuitSimExtension.class)
@SubcircuitTest(file = "lcm.sim", subcircuit = "SRC2MUX")
public class Src2MuxTests {

	@SubcircuitPin(bits = 16)
	private InputPin ir;

	@SubcircuitPin(bits = 16)
	private InputPin src2out;

	@SubcircuitPin(bits = 1)
	private InputPin src2mux;

	@SubcircuitPin(bits = 16)
	private OutputPin src2;

	/**
	 * The rows imply src2mux 1 sign-extends the low 5 bits of ir. DE0F gives 01111 = 15, which is
	 * 000F. DE1F gives 11111 = -1, which is FFFF.
	 */
	@ParameterizedTest(name = "src2out:{0}, ir:{1}, src2mux:{2} → src2:{3}")
	@CsvSource({
			"BEEF,  DEAD,      0,  BEEF",
			"BEEF,  DE0F,      1,  000F",
			"BEEF,  DE1F,      1,  FFFF",
	})
	public void src2(String src2outIn, String irIn, int src2muxIn, String src2Out) {
		src2out.set(Integer.parseInt(src2outIn, 16));
		ir.set(Integer.parseInt(irIn, 16));
		src2mux.set(src2muxIn);

		Assertions.assertEquals(Integer.parseInt(src2Out, 16), src2.get(), "src2");
	}
}
