/*
 * Looks up a class-relative resource, throwing NullPointerException when it is absent.
 */
package evdator.feature.comps;

import java.net.URL;
import java.util.Objects;

public class FeatureUtil
{
    public static <T> URL getRequiredResource (
        Class<T> clazz, String name)
        {return Objects.requireNonNull(clazz.getResource(name));}
}
