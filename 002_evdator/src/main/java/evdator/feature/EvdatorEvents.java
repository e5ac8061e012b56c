package evdator.feature;

import java.io.File;

import evdator.io.contamx.PrjData;

public class EvdatorEvents {
	/**
	 * Shared instance; the private constructor means it is the only EvdatorEvents.
	 */
	public final static Object EVT_OBJ = new EvdatorEvents();
	
	private EvdatorEvents() {
	}
	
	/**
	 * Generated when a batch of simulations begins
	 */
	public static class SimulationBatchBegin {
	}
	
	/**
	 * Generated when a batch of simulations completes.
	 */
	public static class SimulationBatchEnd {
	}
	
	/**
	 * Generated when a single model simulation completes, successful or not.
	 */
	public static class SimulationComplete {
		/** Final prjData from simulation execution. */
		public final PrjData prjData;
		/** The PRJ file representing this simulation run. */
		public final File prjFile;
		/** Return value from CONTAM simulation */
		public final int code;
		
		/**
		 * Also fired on failure, so check code before relying on prjData or prjFile.
		 */
		public SimulationComplete(PrjData prjData, File prjFile, int code) {
			this.prjData = prjData;
			this.prjFile = prjFile;
			this.code = code;
		}
	}
}
