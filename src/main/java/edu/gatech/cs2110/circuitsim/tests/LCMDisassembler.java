/*
 * Turns a 16-bit instruction word into assembly text for the failure messages in MachineCodeTests.
 * Each Instruction constant pairs a predicate on the word with a formatter. disassemble walks the
 * constants in declaration order, returns the text of the first one that accepts the word, and
 * throws when none does.
 */
package edu.gatech.cs2110.circuitsim.tests;

import java.util.function.Function;

@SuppressWarnings("NullAway")
class LCMDisassembler {

    /**
     * ADD needs bits 5..3 all zero, and ADDI needs bit 5 set. So opcode 0001 with bits 5..3 equal
     * to 001, 010 or 011 matches neither and is rejected.
     */
    enum Instruction {
        ADD(i -> ((i >> 12) & 0xf) == 0b0001 && ((i >> 3) & 0b111) == 0b000, i -> String.format("add r%d, r%d, r%d", (i >> 9) & 0b111, (i >> 6) & 0b111, i & 0b111)),
        ADDI(i -> ((i >> 12) & 0xf) == 0b0001 && (i & 0b100000) != 0, i -> String.format("add r%d, r%d, %d", (i >> 9) & 0b111, (i >> 6) & 0b111, sext(i & 0b11111, 5))),
        AND(i -> ((i >> 12) & 0xf) == 0b0101 && ((i >> 3) & 0b111) == 0b000, i -> String.format("and r%d, r%d, r%d", (i >> 9) & 0b111, (i >> 6) & 0b111, i & 0b111)),
        ANDI(i -> ((i >> 12) & 0xf) == 0b0101 && (i & 0b100000) != 0, i -> String.format("and r%d, r%d, %d", (i >> 9) & 0b111, (i >> 6) & 0b111, sext(i & 0b11111, 5))),
        /**
         * A zero nzp field prints "noop". Otherwise a letter is appended for each set bit. For
         * example, 0x0E05 has nzp 111 and offset 5, and prints "brnzp 5".
         */
        BR(i -> ((i >> 12) & 0xf) == 0b0000, i -> ((i >> 9) & 0b111) == 0b000 ? "noop" : String.format("br%s%s%s %d",
                ((i >> 11) & 0b1) == 0 ? "" : "n", ((i >> 10) & 0b1) == 0 ? "" : "z", ((i >> 9) & 0b1) == 0 ? "" : "p", sext(i & 0b111111111, 9))),
        LDR(i -> ((i >> 12) & 0xf) == 0b0110, i -> String.format("ldr r%d, r%d, %d", (i >> 9) & 0b111, (i >> 6) & 0b111, sext(i & 0b111111, 6))),
        LEA(i -> ((i >> 12) & 0xf) == 0b1110, i -> String.format("lea r%d, %d", (i >> 9) & 0b111, sext(i & 0b111111111, 9))),
        NOT(i -> ((i >> 12) & 0xf) == 0b1001 && (i & 0b111111) == 0b111111, i -> String.format("not r%d, r%d", (i >> 9) & 0b111, (i >> 6) & 0b111)),
        STR(i -> ((i >> 12) & 0xf) == 0b0111, i -> String.format("str r%d, r%d, %d", (i >> 9) & 0b111, (i >> 6) & 0b111, sext(i & 0b111111, 6))),
        HALT(i -> i == 0xf000, i -> "halt"),
        ;

        private final Function<Integer, Boolean> accepts;
        private final Function<Integer, String> toString;

        private Instruction(Function<Integer, Boolean> accepts, Function<Integer, String> toString) {
            this.accepts = accepts;
            this.toString = toString;
        }

        /**
         * If bit bits-1 of src is set, ORs in -1 << bits to fill every higher bit. src must hold
         * only its low bits. Example: sext(0b11111, 5) gives -32 | 31 = -1.
         */
        private static int sext(int src, int bits) {
            return (0 == (src & (1 << (bits - 1))) ? 0 : -1 << bits) | src;
        }
    }

    String disassemble(int instruction) {
        // Rejects negatives and values of 0x10000 or more, so the masks in the predicates only
        // ever see a 16-bit word.
        if (instruction < 0 || instruction >= (1 << 16)) throw new IllegalArgumentException("Instruction is more than 16 bits!");

        for (Instruction instr : Instruction.values()) {
            if (instr.accepts.apply(instruction)) {
                return instr.toString.apply(instruction);
            }
        }
        throw new IllegalArgumentException("Invalid instruction");
    }
}
