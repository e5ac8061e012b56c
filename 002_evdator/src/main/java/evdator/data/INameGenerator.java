package evdator.data;

import java.io.Serializable;

/** Makes the names of new objects; saved with the model so numbering goes on after a reload. */
public interface INameGenerator extends Serializable
{
	/** Moves on to the next name and returns it. */
	String nextName();

	String getCurrentName();

	/** Starts the numbering again. */
	void reset();
}
