package melvotra.scene3d.navtools;

/** How a tool snaps its points. */
public enum SnapMode
{
	/** no snapping */
	NONE,
	/** to anything near the cursor */
	ANY,
	/** to what the tool's filter accepts near the cursor */
	FILTERED_ONE_PASS,
	/** to anything near the cursor, then to what the filter accepts at the snapped point */
	FILTERED_TWO_PASS
}
