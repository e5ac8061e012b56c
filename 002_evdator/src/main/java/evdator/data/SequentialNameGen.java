package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;

import melvotra.util.theUtil;

/**
 * Produces names of the form base name plus a zero-padded counter, e.g. base "run-", width 3 and
 * index 7 give "run-007".
 */
public class SequentialNameGen implements INameGenerator{
	static final long serialVersionUID = 1L;
	private String d_baseName;
	private final int d_minNumWidth;
	private String d_formatStr;

	public SequentialNameGen(String baseName, int minNumWidth) {
		d_minNumWidth = minNumWidth;
		setBaseName(baseName);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		//for backwards compatibility
		if (d_baseName == null) {
			// Streams without d_baseName carry only the format string, so base name and width are
			// parsed back out of it, e.g. "run-%04d" gives "run-" and 4.
			int bnumix = d_formatStr.lastIndexOf("%0");
			assert bnumix != -1;
			// Skips the "%0" prefix and the trailing "d".
			int numWidth = Integer.parseInt(d_formatStr.substring(bnumix+2, d_formatStr.length()-1));
			String baseName = d_formatStr.substring(0, bnumix);
			try {
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_baseName", baseName);
				// d_minNumWidth is final, so it cannot be assigned directly here.
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_minNumWidth", numWidth);
			} catch (Throwable t) {
				assert false;
				t.printStackTrace();
			}
		}
	}

	/**
	 * @return The base file name, e.g. "unnamed-simulation-"
	 */
	public String getBaseName() {
		return d_baseName;
	}

	/**
	 * Sets the base name for each file name.
	 * @param baseName
	 */
	public void setBaseName(String baseName) {
		// A null baseName throws here.
		if (baseName.equals(d_baseName))
			return;
		d_baseName = baseName;
		d_formatStr = baseName + "%0"+d_minNumWidth+"d";
	}

	/**
	 * @return the minimum width in characters of the numeric part of the file name.
	 * If more chars are required to contain the numeric part, more are used.
	 */
	public int getMinNumWidth() {
		return d_minNumWidth;
	}

	/**
	 * Increments the file number.
	 * @return The name for the new file number.
	 */
	@Override
	public String nextName() {
		// Incremented before formatting, so the first name after a reset uses index 1.
		d_index++;
		return getCurrentName();
	}

	/**
	 * @return The name for the current file number
	 */
	@Override
	public String getCurrentName() {
		return String.format(d_formatStr, d_index);
	}

	@Override
	public void reset() {
		d_index = 0;
	}
	private int d_index = 0;
}
