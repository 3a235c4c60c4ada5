package edu.gatech.cs2110.circuitsim.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the .sim file, read from the working directory, and the subcircuit in it that a grader
 * class exercises.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubcircuitTest {
	/**
	 * This is a relative path, so it resolves against the working directory.
	 */
	String file();

	/**
	 * This is matched ignoring case and every character but letters and digits.
	 */
	String subcircuit();
}
