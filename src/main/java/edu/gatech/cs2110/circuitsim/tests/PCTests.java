/*
 * Tests the PC subcircuit with its 16-bit register replaced by a MockRegister. Tests read what the
 * circuit drives into the register's clock, reset, enable and D ports, and set its Q output
 * directly. The connection tests toggle one input pin and read the matching register port.
 * pcMuxWorks sets Q, addr and pcmux, then reads D to check the next-PC choice without clocking.
 */
package edu.gatech.cs2110.circuitsim.tests;

import edu.gatech.cs2110.circuitsim.api.InputPin;
import edu.gatech.cs2110.circuitsim.api.MockRegister;
import edu.gatech.cs2110.circuitsim.api.OutputPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitRegister;
import edu.gatech.cs2110.circuitsim.api.SubcircuitTest;
import edu.gatech.cs2110.circuitsim.extension.CircuitSimExtension;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

@DisplayName("PC")
@ExtendWith(CircuitSimExtension.class)
@SubcircuitTest(file = "lcm.sim", subcircuit = "PC")
public class PCTests {

	@SubcircuitPin(bits = 16)
	private InputPin addr;

	@SubcircuitPin(bits = 1)
	private InputPin pcmux;

	@SubcircuitPin(bits = 1)
	private InputPin ldpc;

	@SubcircuitPin(bits = 1)
	private InputPin clk;

	@SubcircuitPin(bits = 1)
	private InputPin rst;

	@SubcircuitRegister(onlyRegister = true, bits = 16)
	private MockRegister pcReg;

	@SubcircuitPin(bits = 16)
	private OutputPin pc;

	@DisplayName("Clock is connected")
	@Test
	public void clockConnected() {
		clk.set(1);
		Assertions.assertEquals(1, pcReg.getClk().get(), "clk pin on PC register");

		clk.set(0);
		Assertions.assertEquals(0, pcReg.getClk().get(), "clk pin on PC register");
	}

	@DisplayName("Reset is connected")
	@Test
	public void resetConnected() {
		rst.set(1);
		Assertions.assertEquals(1, pcReg.getRst().get(), "reset pin on PC register");

		rst.set(0);
		Assertions.assertEquals(0, pcReg.getRst().get(), "reset pin on PC register");
	}

	@DisplayName("LD.PC is connected")
	@Test
	public void ldpcConnected() {
		ldpc.set(1);
		Assertions.assertEquals(1, pcReg.getEn().get(), "enable pin on PC register");

		ldpc.set(0);
		Assertions.assertEquals(0, pcReg.getEn().get(), "enable pin on PC register");
	}

	@DisplayName("Output of PC register is connected to the PC output pin")
	@Test
	public void outputConnected() {
		pcmux.set(0);
		// Q is set under both pcmux values to show that the pc output follows the register
		// whichever way the mux is set.
		pcReg.getQ().set(0xdead);
		Assertions.assertEquals(0xdead, pc.get(), "PC output pin");

		pcmux.set(1);
		pcReg.getQ().set(0xbeef);
		Assertions.assertEquals(0xbeef, pc.get(), "PC output pin");
	}

	/**
	 * The rows show pcmux 0 gives Q + 1 wrapped to 16 bits (FFFF becomes 0000), and pcmux 1 passes
	 * addr through.
	 */
	@ParameterizedTest(name = "current pc:{0}, addr:{1}, pcmux:{2} → new pc:{3}")
	@CsvSource({
			"DEAD, BEEF,    0,  DEAE",
			"FFFF, BEEF,    0,  0000",
			"DEAD, BEEF,    1,  BEEF",
	})
	public void pcMuxWorks(String pcIn, String addrIn, int pcmuxIn, String pcOut) {
		pcReg.getQ().set(Integer.parseInt(pcIn, 16));
		addr.set(Integer.parseInt(addrIn, 16));
		pcmux.set(pcmuxIn);

		// D is read rather than pc because it holds the value the register would load. The test
		// drives no clock edge, so Q and pc keep the value set above.
		Assertions.assertEquals(Integer.parseInt(pcOut, 16), pcReg.getD().get(), "new pc (D port of PC register)");
	}
}
