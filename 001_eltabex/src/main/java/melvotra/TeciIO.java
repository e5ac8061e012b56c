package melvotra;

import java.awt.Color;
import java.io.ObjectStreamClass;

import melvotra.util.ColorPool;

/**
 * Helps an ObjectInputStream read objects of this library written by the library version given: it
 * finds their classes through the library's own class loader (which also sees the application's
 * classes) and shares the equal immutable values read (colours).
 */
public class TeciIO {
	private final int d_version;

	public TeciIO(int version) {
		d_version = version;
	}

	/** The version of the library that wrote the stream. */
	public int getVersion() {
		return d_version;
	}

	/** The class of the stream's class description, or null if the library's loader does not know it. */
	public Class<?> resolveClass(ObjectStreamClass osc) {
		try {
			return Class.forName(osc.getName(), false, TeciIO.class.getClassLoader());
		} catch(ClassNotFoundException e) {
			return null;
		}
	}

	/** The object to use for one read from the stream. */
	public Object resolveObject(Object obj) {
		return obj instanceof Color c ? ColorPool.get(c) : obj;
	}
}
