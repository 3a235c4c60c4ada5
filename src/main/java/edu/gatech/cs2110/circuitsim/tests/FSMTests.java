/*
 * Checks a one-hot state machine subcircuit from outside, through its pins and its single 4-bit
 * state register, which the extension binds to the fields below. The wiring tests drive the clk
 * and reset inputs and read the same signals back at the register. The output tests force the
 * register's Q to each state and read a, b and c, so only the output logic is exercised. The
 * transition test forces Q and g and reads the register's D input, which is the next-state logic's
 * result. No test produces a clock edge.
 */
package edu.gatech.cs2110.circuitsim.tests;

import edu.gatech.cs2110.circuitsim.api.InputPin;
import edu.gatech.cs2110.circuitsim.api.MockRegister;
import edu.gatech.cs2110.circuitsim.api.OutputPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitPin;
import edu.gatech.cs2110.circuitsim.api.SubcircuitRegister;
import edu.gatech.cs2110.circuitsim.api.SubcircuitTest;
import edu.gatech.cs2110.circuitsim.extension.BasesConverter;
import edu.gatech.cs2110.circuitsim.extension.CircuitSimExtension;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.converter.ConvertWith;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Tests the output logic and the state transitions of the one-hot state machine.
 */
@ExtendWith(CircuitSimExtension.class)
@SubcircuitTest(file = "timedlab2.sim", subcircuit = "One-Hot State Machine")
@DisplayName("One-Hot State Machine")
public class FSMTests {
    // The following annotations indicate which pins to map
    // to which fields of this test class before running tests.
    @SubcircuitPin(bits = 1) private InputPin g;
    /**
     * Clock and reset are tested only as wires to the register; their effect on the state is never
     * simulated here.
     */
    @SubcircuitPin(bits = 1) private InputPin clk;
    @SubcircuitPin(bits = 1) private InputPin reset;
    @SubcircuitPin(bits = 1) private OutputPin a;
    @SubcircuitPin(bits = 1) private OutputPin b;
    @SubcircuitPin(bits = 1) private OutputPin c;
    
    // The only register in the subcircuit; its 4-bit Q output holds the current state
    @SubcircuitRegister(bits = 4, onlyRegister = true)
    private MockRegister stateReg;

    @DisplayName("Clock is connected")
    @Test
    public void clockConnected() {
        // Both levels are checked, so a register clock input tied to a constant cannot pass by
        // matching just one of them.
        clk.set(1);
        Assertions.assertEquals(1, stateReg.getClk().get(), "clk pin on state register");
        clk.set(0);
        Assertions.assertEquals(0, stateReg.getClk().get(), "clk pin on state register");
    }

    @DisplayName("Reset is connected")
    @Test
    public void resetConnected() {
        // Same two-level check as for the clock, here for the pin feeding the register's reset
        // input.
        reset.set(1);
        Assertions.assertEquals(1, stateReg.getRst().get(), "reset pin on state register");
        reset.set(0);
        Assertions.assertEquals(0, stateReg.getRst().get(), "reset pin on state register");
    }

    @DisplayName("Output a")
    @Test
    public void outputA() {
        // State 0000 is included with the four one-hot codes; every output is expected to be 0
        // there.
        stateReg.getQ().set(0b0000);
        Assertions.assertEquals(0, a.get(), "output a in state 0000");
        // Output a is expected to be 1 only in states 0001 and 0010.
        stateReg.getQ().set(0b0001);
        Assertions.assertEquals(1, a.get(), "output a in state 0001");
        stateReg.getQ().set(0b0010);
        Assertions.assertEquals(1, a.get(), "output a in state 0010");
        stateReg.getQ().set(0b0100);
        Assertions.assertEquals(0, a.get(), "output a in state 0100");
        stateReg.getQ().set(0b1000);
        Assertions.assertEquals(0, a.get(), "output a in state 1000");
    }

    @DisplayName("Output b")
    @Test
    public void outputB() {
        stateReg.getQ().set(0b0000);
        Assertions.assertEquals(0, b.get(), "output b in state 0000");
        // Output b is expected to be 1 only in states 0010 and 1000.
        stateReg.getQ().set(0b0001);
        Assertions.assertEquals(0, b.get(), "output b in state 0001");
        stateReg.getQ().set(0b0010);
        Assertions.assertEquals(1, b.get(), "output b in state 0010");
        stateReg.getQ().set(0b0100);
        Assertions.assertEquals(0, b.get(), "output b in state 0100");
        stateReg.getQ().set(0b1000);
        Assertions.assertEquals(1, b.get(), "output b in state 1000");
    }

    @DisplayName("Output c")
    @Test
    public void outputC() {
        stateReg.getQ().set(0b0000);
        Assertions.assertEquals(0, c.get(), "output c in state 0000");
        // Output c is expected to be 1 only in states 0100 and 1000.
        stateReg.getQ().set(0b0001);
        Assertions.assertEquals(0, c.get(), "output c in state 0001");
        stateReg.getQ().set(0b0010);
        Assertions.assertEquals(0, c.get(), "output c in state 0010");
        stateReg.getQ().set(0b0100);
        Assertions.assertEquals(1, c.get(), "output c in state 0100");
        stateReg.getQ().set(0b1000);
        Assertions.assertEquals(1, c.get(), "output c in state 1000");
    }

    /**
     * Each row is one input, current state and expected next state; the state columns are written
     * with a 0b prefix and converted to int by BasesConverter. For example, row "0, 0b0001,
     * 0b0100" means that in state 0001 with g at 0, D must read 0100. State 0000 goes to 0001 for
     * either value of g.
     */
    @ParameterizedTest(name = "g:{0}, state:{1} \u2192 next state:{2}")
    @CsvSource({
        //@formatter:off
        //  G,  state,    next
            "  0,  0b0000,   0b0001",
            "  1,  0b0000,   0b0001",
            "  0,  0b0001,   0b0100",
            "  1,  0b0001,   0b0010",
            "  0,  0b0010,   0b0010",
            "  1,  0b0010,   0b0001",
            "  0,  0b0100,   0b1000",
            "  1,  0b0100,   0b0010",
            "  0,  0b1000,   0b0100",
            "  1,  0b1000,   0b0001",
        //@formatter:on
    })
    public void transition(int gIn, @ConvertWith(BasesConverter.class) int stateIn,
                           @ConvertWith(BasesConverter.class) int nextStateOut) {
        // Writing Q directly stands in for the stored state, so D shows the next state without
        // clocking the register.
        stateReg.getQ().set(stateIn);
        g.set(gIn);
        // Because nothing is clocked, Q still holds stateIn when D is read.
        Assertions.assertEquals(nextStateOut, stateReg.getD().get(), "next state");
    }
}
