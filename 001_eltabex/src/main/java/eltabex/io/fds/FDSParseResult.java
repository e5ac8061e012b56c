package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.IPyroObject;

/** What reading an FDS file gave: the objects added to the model and the problems met. */
public class FDSParseResult
{
	/** What could not be read as written. */
	public final FDSWarningReport warningReport = new FDSWarningReport();
	/** The objects added to the model, in the order they were read. */
	public final List<IPyroObject> addedObjects = new ArrayList<>();
}
