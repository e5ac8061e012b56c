package melvotra.util;

/** A problem reported to the user, described by pieces of information by type (the columns of a report). */
public interface IWarning {
	Comparable<?> getWarningInfo(int type);
}
