/*
 * Fixed sequence indices for the tree roots, such as AHSFeature's SEQ_IX. The values are spaced
 * apart, so a new index can be placed between two existing ones.
 */
package evdator.feature;

public class TreeRootSeq {
	public static final int MATERIALS_IX = 3;
	public static final int VIEWS_IX = 13;
	public static final int IMPORTED_GEOMETRY_IX = 23;
	public static final int SPECIES_IX = 33;
	public static final int FLOW_ELEMENTS_IX = 43;
	public static final int FLOW_PATHS_IX = 47;
	public static final int SOURCE_SINK_ELEMENTS_IX = 53;
	public static final int SOURCE_SINK_IX = 57;
	public static final int WIND_PROFILES_IX = 63;
	public static final int AHS_SYSTEMS_IX = 73;
	public static final int AHS_POINTS_IX = 77;
	public static final int LEVELS_IX = 83;
	public static final int RESULTS_IX = 103;
}
