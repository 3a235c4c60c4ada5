/*
 * Checks machinecode.txt in the working directory: 13 instruction words followed by 6 data words.
 * Blank lines are skipped, and every other line must be exactly four hex digits. An instruction
 * line passes only if the SHA-256 digest of its two bytes equals the stored digest for its
 * address. On a mismatch the message shows the disassembled text. Data lines are compared directly
 * with their expected values.
 */
package edu.gatech.cs2110.circuitsim.tests;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.Scanner;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("machinecode.txt")
public class MachineCodeTests {

	private static final String MACHINE_CODE_FILENAME = "machinecode.txt";

	/**
	 * Holds one 32-byte SHA-256 digest per instruction address, indexed by address. The 13 rows
	 * set how many instruction lines are expected.
	 */
	private static final byte[][] EXPECTED_INSTRUCTIONS = {
			{ -58, 15, 92, -101, 117, 33, -86, 111, 19, 16, -49, 34, -92, -55, 25, -105,
					-29, 8, 11, -37, 118, -99, 35, 116, 44, -39, -57, 82, -121, -24, -61, 53 }, // 0x0
			{ -27, -70, -19, 47, 117, 78, 19, 75, 77, 87, -62, 111, 92, 1, 38, -40, -69, 12,
					42, 60, -14, -45, -69, -33, 60, 9, -105, 52, 93, -76, 66, 115 }, // 0x1
			{ -123, -9, -115, -63, 79, -6, -6, 79, -96, 84, 79, 29, -92, -15, -115, 38,
					-41, 22, 70, -17, -14, 19, -59, 121, 36, -79, -109, 125, 27, 102, 2, -72 }, // 0x2
			{ 3, 125, 3, -4, -100, -59, -107, 26, -28, -47, 124, 52, 30, -9, 74, -37, 57,
					-46, -39, -62, 80, -27, -123, 66, -110, -71, 52, 110, -125, 59, 14, 12 }, // 0x3
			{ -60, -70, 88, 86, -15, -35, -113, 104, -69, -95, -125, 9, 5, 44, -12, 88,
					-84, -97, 120, -100, 82, 31, 4, 78, 16, -59, 74, 53, 69, 124, 51, -75 }, // 0x4
			{ -34, 23, 32, 110, 99, -11, -93, 19, 21, -118, -75, -12, -40, -40, -26, -82,
					70, 73, -85, -125, 43, -126, 3, -51, 25, -81, -99, 76, 96, 24, 5, -33 }, // 0x5
			{ 120, -118, 61, -97, -46, -42, 10, 45, -54, 29, 80, -102, 31, 53, -54, 62, 1,
					-78, -112, -29, -35, -63, -21, 26, -57, -88, -54, 32, -70, -12, -2, 28 }, // 0x6
			{ 71, 119, 13, -88, 103, -30, -71, -91, -106, 102, -43, -112, 64, -39, 112,
					-119, -55, 60, -32, -93, -96, -32, 35, -118, 34, -54, 123, 73, -117, 41,
					-82, -34 }, // 0x7
			{ -87, 64, -86, 112, -23, 18, 53, -126, 13, -35, 108, -110, -78, 104, -11, -128,
					99, 110, -112, 12, -62, -8, -115, 36, -120, -115, -88, -62, 7, -115, 79,
					10 }, // 0x8
			{ -14, -86, -3, 94, -43, 25, 86, 80, -49, -116, 41, 39, 116, -126, -101, -79,
					-30, -42, 42, 47, 29, 109, -27, 48, -46, -127, 89, -3, -48, -86, -30, -70 }, // 0x9
			{ 15, -123, -68, 18, 99, 105, 37, 65, -21, -96, 118, 32, -111, -74, 8, -69, 62,
					109, 54, 78, 23, 15, -59, -109, -71, -65, -27, -102, 42, -11, 56, -111 }, // 0xA
			{ -100, 34, 24, -19, -42, 33, 27, -33, -74, 110, -48, 124, -113, -56, -14, -7,
					-79, 0, 57, 87, 98, 7, 91, 15, 113, -3, 16, -75, 54, 33, 78, 20 }, // 0xB
			{ 102, -66, 79, -77, 46, 34, -63, -75, -113, 94, 16, 92, -90, -5, -1, 82, -105,
					-58, -95, -31, -117, 115, 120, -45, 70, -11, 111, 46, 121, 113, 75,
					-95 }, // 0xC
	};

	/**
	 * Holds the data words expected at addresses 0xD through 0x12, right after the instructions.
	 */
	private static final int[] EXPECTED_DATA = {
			0x0000, 0x0000, 0x0007, 0x0000, 0x0000, 0x0000
	};

	/**
	 * 13 + 6 = 19 non-blank lines are required in total.
	 */
	private static final int EXPECTED_LINES = EXPECTED_INSTRUCTIONS.length + EXPECTED_DATA.length;

	@DisplayName("Verify instruction hex")
	@Test
	public void instructionsAreCorrect() throws Exception {
		// The relative path resolves against the JVM's working directory.
		File machineCode = new File(MACHINE_CODE_FILENAME);
		if (!machineCode.exists()) throw new FileNotFoundException("missing machine code file `" + MACHINE_CODE_FILENAME + "'!");

		try (Scanner scanner = new Scanner(machineCode)) {

			int linesFound = 0;
			LCMDisassembler disassembler = new LCMDisassembler();
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				// Blank and whitespace-only lines are skipped and do not use up an address.
				if (line.length() == 0) continue;

				linesFound++;
				// Checked before parsing, so an extra line fails at once instead of reading past
				// the expected arrays.
				if (linesFound > EXPECTED_LINES) throw new IllegalArgumentException("Too many lines! Need " + linesFound);

				// Length is checked after trimming, so a short value such as 7 must be written
				// 0007.
				if (line.length() != 4) throw new IllegalArgumentException(String.format("Instruction at address 0x%X is not exactly four nibbles", linesFound - 1));

				final int lineValue;
				try {
					lineValue = Integer.parseInt(line, 16);
				} catch (NumberFormatException e) {
					// The parse error is wrapped so the message names the address and the
					// offending text.
					throw new IllegalArgumentException(String.format("Instruction at address 0x%X (%s) is not a valid integer", linesFound - 1, line), e);
				}

				if (linesFound <= EXPECTED_INSTRUCTIONS.length) {
					String disassembled;
					try {
						disassembled = disassembler.disassemble(lineValue);
					} catch (IllegalArgumentException e) {
						// A failed disassembly only changes the message. Pass or fail depends on
						// the digest alone.
						disassembled = null;
					}

					byte[] expectedChecksum = EXPECTED_INSTRUCTIONS[linesFound - 1];

					MessageDigest md = MessageDigest.getInstance("SHA-256");
					// Hashes the word high byte first. For example, 0x1234 is hashed as the bytes
					// 0x12 and 0x34.
					byte[] checksum = md.digest(new byte[] {
							(byte) ((lineValue >> 8) & 0xff), (byte) (lineValue & 0xff)
					});

					if (!MessageDigest.isEqual(checksum, expectedChecksum)) {
						Assertions.fail(String.format("instruction at address 0x%X is %s, which is incorrect", linesFound - 1,
								disassembled == null ? String.format("not a valid LC-M instruction (0x%X)", lineValue) : "`" + disassembled + "'"));
					}
				} else {
					int expectedData = EXPECTED_DATA[linesFound - EXPECTED_INSTRUCTIONS.length - 1];

					Assertions.assertEquals(expectedData, lineValue, String.format("data at address 0x%X is incorrect", linesFound - 1));
				}
			}

			// The in-loop check only catches excess lines, so a short file is caught here after
			// the loop.
			if (linesFound != EXPECTED_LINES) throw new IllegalArgumentException("Too few lines! Need " + EXPECTED_LINES + ", but found " + linesFound);
		}
	}
}
