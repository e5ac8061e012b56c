/*
 * A warning that describes a simulation problem through its severity level, cause text, suggested
 * fix, the objects involved and whether it concerns data or results. The shorter constructors
 * chain to the full one and default the type to DATA. getWarningInfo adds one kind of info, the
 * names of the cause objects, and defers every other kind to Warning.
 */
package evdator.data.schematics;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import melvotra.util.Warning;

import evdator.data.IMerlinObj;
import evdator.data.INamed;

public class SimError extends Warning
{
    /**
     * Info key that makes getWarningInfo return the joined names of the cause objects.
     */
    public static final int WARNINGINFO_OBJS = 2;

    /**
     * Severity ranks CRITICAL (10) above MODERATE (5).
     */
    public static enum Level implements Comparable<Level> { MODERATE(5), CRITICAL(10); public final int severity; Level(int severity) { this.severity = severity; }};
    public static enum Type { DATA, RESULTS }


    public final Level level;
    public final String cause;
    public final String fix;
    public final Collection<? extends IMerlinObj> causeObjs;
    public final Type type;


    public SimError(Level level, String cause, String fix, IMerlinObj... causeObjs)
    {
        // Arrays.asList wraps the varargs array in a fixed-size list.
        this(level, cause, fix, Arrays.asList(causeObjs));
    }

    public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs)
    {
        this(level, cause, fix, causeObjs, Type.DATA);
    }

    public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs, Type type)
    {
        super(cause, fix);

        this.level = level;
        this.cause = cause;
        this.fix = fix;
        this.causeObjs = causeObjs;
        this.type = type;
    }

    @Override
    public Comparable<?> getWarningInfo(int type)
    {
        if(type == WARNINGINFO_OBJS)
        {
            // Objects that are not INamed add an empty entry, so "A", an unnamed object and "B"
            // give "A; ; B".
            List<String> names = causeObjs.stream().map(o -> (o instanceof INamed ? ((INamed)o).getName() : ""))
                                                   .collect(Collectors.toList());
            return String.join("; ", names);
        }

        return super.getWarningInfo(type);
    }
}
