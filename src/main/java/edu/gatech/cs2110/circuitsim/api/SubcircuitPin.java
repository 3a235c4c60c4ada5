package edu.gatech.cs2110.circuitsim.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an InputPin or OutputPin field that is set to the subcircuit's pin labelled like the
 * field, which must have this many bits.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SubcircuitPin {
	/**
	 * This is compared with the pin's port width, and a mismatch fails the test before it runs.
	 */
	int bits();
}
