package edu.gatech.cs2110.circuitsim;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.platform.testkit.engine.EngineTestKit;

/**
 * Each grader, run through JUnit on the correct submission in sample/ (the working directory),
 * runs all its cases and passes them.
 */
public class GraderJobTests {

	/**
	 * cases counts started test events, so each parameterized invocation counts as one case.
	 */
	@ParameterizedTest(name = "{0} passes its {1} cases on sample/")
	@CsvSource({
			"ALUTests,         20",
			"AddrTests,        10",
			"CCLogicTests,      5",
			"Src2MuxTests,      3",
			"PCTests,           7",
			"FSMTests,         15",
			"MachineCodeTests,  1",
	})
	public void graderPassesOnSample(String grader, int cases) throws ClassNotFoundException {
		// Both started and succeeded must equal cases, so a grader that gains, loses or skips a
		// case fails here.
		EngineTestKit.engine("junit-jupiter")
				.selectors(selectClass(Class.forName("edu.gatech.cs2110.circuitsim.tests." + grader)))
				.execute().testEvents()
				.assertStatistics(stats -> stats.started(cases).succeeded(cases));
	}
}
