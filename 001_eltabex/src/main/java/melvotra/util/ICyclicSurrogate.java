package melvotra.util;

import java.util.HashSet;

/**
 * An object compared by content whose content may lead back to itself; comparedSet holds the pairs
 * under comparison, which count as equal when met again (see theUtil.equal).
 */
public interface ICyclicSurrogate {
	boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> comparedSet);
}
