package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.Collection;

import eltabex.io.fds.FDSRenderRecord;

/** Decides from the FDS records a record check matched whether the check passed. */
public interface IResultCondition extends Serializable
{
	boolean checkCondition(Collection<FDSRenderRecord> records);

	/** The text naming the condition (what the editor shows and selects by). */
	String getID();

	String getDescription();
}
