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

/**
 * Exercises the ADDR subcircuit: addr1mux picks between src1out (0) and pc (1), addr2mux picks the
 * offset added to it.
 */
@DisplayName("ADDR")
@ExtendWith(CircuitSimExtension.class)
@SubcircuitTest(file = "lcm.sim", subcircuit = "ADDR")
public class AddrTests {

	@SubcircuitPin(bits = 16)
	private InputPin ir;

	@SubcircuitPin(bits = 1)
	private InputPin addr1mux;

	@SubcircuitPin(bits = 2)
	private InputPin addr2mux;

	@SubcircuitPin(bits = 16)
	private InputPin src1out;

	@SubcircuitPin(bits = 16)
	private InputPin pc;

	@SubcircuitPin(bits = 16)
	private OutputPin addr;

	/**
	 * The rows imply addr2mux 0 adds zero, 1 adds the sign-extended low 9 bits of ir, 2 adds the
	 * sign-extended low 6 bits. For example, with ir B0F1 the 9-bit field 011110001 is 241, so
	 * AAAA + 241 = AB9B. With ir BF21 the 6-bit field 100001 extends to -31, and AAAA - 31 = AA8B.
	 */
	@ParameterizedTest(name = "pc:{0}, ir:{1}, src1out:{2}, addr1mux:{3}, addr2mux:{4} → addr:{5}")
	@CsvSource({
			"DEAD, BEEF, AAAA,      0,    0,  AAAA",
			"DEAD, BEEF, AAAA,      1,    0,  DEAD",
			"DEAD, B101, AAAA,      0,    1,  A9AB",
			"DEAD, B0F1, AAAA,      0,    1,  AB9B",
			"DEAD, B101, AAAA,      1,    1,  DDAE",
			"DEAD, B0F1, AAAA,      1,    1,  DF9E",
			"DEAD, BF21, AAAA,      0,    2,  AA8B",
			"DEAD, BF11, AAAA,      0,    2,  AABB",
			"DEAD, BF21, AAAA,      1,    2,  DE8E",
			"DEAD, BF11, AAAA,      1,    2,  DEBE",
	})
	public void addr(String pcIn, String irIn, String src1outIn,
					 int addr1muxIn, int addr2muxIn,
					 String addrOut) {
		pc.set(Integer.parseInt(pcIn, 16));
		ir.set(Integer.parseInt(irIn, 16));
		src1out.set(Integer.parseInt(src1outIn, 16));
		addr1mux.set(addr1muxIn);
		addr2mux.set(addr2muxIn);

		Assertions.assertEquals(Integer.parseInt(addrOut, 16), addr.get(), "addr");
	}
}
