/*
 * Checks the ALU subcircuit in lcm.sim through pin fields that CircuitSimExtension fills in:
 * 16-bit a and b, a 2-bit func select, and a 16-bit out. There is one parameterized test per func
 * code, and each one sets the operands, selects func and then reads out.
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

@DisplayName("ALU")
@ExtendWith(CircuitSimExtension.class)
@SubcircuitTest(file = "lcm.sim", subcircuit = "ALU")
public class ALUTests {

	@SubcircuitPin(bits = 16)
	private InputPin a;

	@SubcircuitPin(bits = 16)
	private InputPin b;

	@SubcircuitPin(bits = 2)
	private InputPin func;

	@SubcircuitPin(bits = 16)
	private OutputPin out;

	/**
	 * Results are read with getSext so the 16-bit output compares as a signed int. For example,
	 * -500 + 420 leaves 0xFFB0 on out, which sign-extends to -80.
	 */
	@ParameterizedTest(name = "a:{0}, b:{1}, func:00 (a + b) → out:{2}")
	@CsvSource({
			"0,    0,    0",
			"500,  420,  920",
			"500, -420,   80",
			"-500,  420,  -80",
			"-500, -420, -920",
	})
	public void add(int aIn, int bIn, int outOut) {
		a.set(aIn);
		b.set(bIn);
		func.set(0); // 0x0 = 0b00
		Assertions.assertEquals(outOut, out.getSext(), "out");
	}

	/**
	 * Operands are hex strings parsed with radix 16 and compared with the unsigned get(). An
	 * all-ones result must equal 0xFFFF (65535), not -1.
	 */
	@ParameterizedTest(name = "a:{0}, b:{1}, func:01 (a & b) → out:{2}")
	@CsvSource({
			"FFFF,    0,    0",
			"FF00, A000, A000",
			"EEEE, 1111,    0",
			"0FF0, BEEF,  EE0",
			"FFFF, FFFF, FFFF",
	})
	public void and(String aIn, String bIn, String outOut) {
		a.set(Integer.parseInt(aIn, 16));
		b.set(Integer.parseInt(bIn, 16));
		func.set(1); // 0x1 = 0b01
		Assertions.assertEquals(Integer.parseInt(outOut, 16), out.get(), "out");
	}

	/**
	 * Only a is driven for NOT. For example, ABCD inverts to 5432 because each nibble pair sums to
	 * F.
	 */
	@ParameterizedTest(name = "a:{0} func:10 (~a) → out:{1}")
	@CsvSource({
			"FFFF,    0",
			"0F0F, F0F0",
			"   0, FFFF",
			"ABCD, 5432",
			"5432, ABCD",
	})
	public void not(String aIn, String outOut) {
		a.set(Integer.parseInt(aIn, 16));
		func.set(2); // 0x2 = 0b10
		Assertions.assertEquals(Integer.parseInt(outOut, 16), out.get(), "out");
	}

	@ParameterizedTest(name = "a:{0} func:11 (pass a) → out:{1}")
	@CsvSource({
			"   0,    0",
			" 420,  420",
			"-324, -324",
			"  -1,   -1",
			"-128, -128",
	})
	public void passA(int aIn, int outOut) {
		// Negative inputs such as -1 are set on the 16-bit pin, and getSext turns the stored
		// 0xFFFF back into -1.
		a.set(aIn);
		func.set(3); // 0x3 = 0b11
		Assertions.assertEquals(outOut, out.getSext(), "out");
	}
}
