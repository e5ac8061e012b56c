/*
 * Builds a new Feature around a fresh RunSimulation on each call.
 */
package evdator.feature.runsim;

import evdator.feature.Feature;

public class RunSimFeature {
	
	public static Feature create() {
		return new Feature(new RunSimulation());
	}
	
}
