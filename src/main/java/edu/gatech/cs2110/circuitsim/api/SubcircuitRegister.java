package edu.gatech.cs2110.circuitsim.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a MockRegister field that is set to a register of the subcircuit: its only register when
 * onlyRegister is true, else the one labelled like the field. It must have this many bits.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SubcircuitRegister {
	/**
	 * This is compared with the width of the register's out port.
	 */
	int bits();

	/**
	 * When true, the field name is never used and any count but one fails.
	 */
	boolean onlyRegister();
}
