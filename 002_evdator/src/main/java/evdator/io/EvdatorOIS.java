package evdator.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import melvotra.TeciIO;
import melvotra.io.LegacyDictionary;
import melvotra.util.TriConsumer;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO.Version;
import evdator.legacy.v0000.data.schematics.FloorSort;

/**
 * Reads the version and revision from the stream. This should be the first data read from a stream. TECI data will
 * follow after.
 * <p>
 * Defines additional features for opening Evdator files made from older revision of Evdator.
 */
public class EvdatorOIS extends ObjectInputStream
{
    private static final Logger LOGGER = Logger.getLogger(EvdatorOIS.class.getName());
    /** file version */
    private final int d_version;
    /** revision number of file */
    private String d_revision;
    /** Teci IO instance */
    private final TeciIO d_teciio;
    /** class lookup tool */
    private final LegacyDictionary d_classLookup;
    /** warnings */
    private final WarningReport<Warning> d_warnings;
    /** feature upgrade helpers */
    private final Collection<IInputStreamFeatureHandler> d_featureHandlers;
    /** true if result IDs should be reset */
    private final boolean d_resetResultsIds;
    
    /**
     * The default decision maker.
     */
    static final public DecisionMaker DM_DEFAULT = new DecisionMaker();
    
    /**
     * Constructs a new EvdatorOIS.
     * 
     * @param in
     *            the input stream that will be used for reading
     * @param resetResultIds
     *            reset result IDs when IDs collide
     * @param helpers
     *            all the helpers that will read from the input stream
     * @throws IOException
     *             if problem reading the stream
     */
    public EvdatorOIS(InputStream in, boolean resetResultIds, Collection<IInputStreamFeatureHandler> helpers) throws IOException
    {
        // The header must be read in the order MerlinOOS writes it: version int, Teci version int,
        // then the revision object.
        super(in);
        d_featureHandlers = helpers;
        d_resetResultsIds = resetResultIds;
        int version = readInt();
        d_version = version;
        d_warnings = new WarningReport<>(Warning.class, //
                Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
        int teciver = readInt();
        d_teciio = new TeciIO(teciver);
        
        try
        {
            // A String is read without a class descriptor, so resolveClass is not reached while
            // d_classLookup is still unset.
            d_revision = (String) readObject();
        }
        catch (ClassNotFoundException e)
        {
            // The revision is always written as a String. If asserts are off, an empty revision is
            // used instead.
            assert false;
            d_revision = "";
        }
        // resolveObject is called only after this. The header string is therefore never passed to
        // the feature handlers.
        enableResolveObject(true);
        
        // This must follow the assignment of d_featureHandlers, because the dictionary asks each
        // handler to register its mappings.
        d_classLookup = initLegDictionary(version);
    }
    
    /**
     * Gets the version of the file that is being read from.
     * 
     * @param is
     *            an object input stream
     * @return the file version
     */
    static public int getVersion(ObjectInputStream is)
    {
        // A stream that is not an EvdatorOIS counts as newer than every version. isPrior then
        // gives false and isSameOrLater gives true.
        return (is instanceof EvdatorOIS) ? ((EvdatorOIS) is).getVersion() : Integer.MAX_VALUE;
    }
    
    /**
     * Indicates whether the input-stream's file version is older than the version passed.
     * 
     * @param is
     *            an object input stream
     * @param version
     *            a version number
     * @return if the input-stream's file version is prior to the version passed
     */
    static public boolean isPrior(ObjectInputStream is, Version version)
    {
        return getVersion(is) < version.num;
    }
    
    /**
     * Indicates whether the input-stream's file version is the same as the version passed.
     * 
     * @param is
     *            an object input stream
     * @param version
     *            a version number
     * @return if the input-stream's file version is the same as the version passed
     */
    static public boolean isVersion(ObjectInputStream is, Version version)
    {
        return getVersion(is) == version.num;
    }
    
    /**
     * Indicates whether the input-stream's file version is more recent than the version passed.
     * 
     * @param is
     *            an object input stream
     * @param version
     *            a version number
     * @return if the input-stream's file version is later than the version passed
     */
    static public boolean isLater(ObjectInputStream is, Version version)
    {
        return getVersion(is) > version.num;
    }
    
    /**
     * Indicates whether the input-stream's file version is the same as or more recent than the version passed.
     * 
     * @param is
     *            an object input stream
     * @param version
     *            a version number
     * @return if the input-stream's file version is the same as or later than the version passed
     */
    static public boolean isSameOrLater(ObjectInputStream is, Version version)
    {
        return getVersion(is) >= version.num;
    }
    
    /**
     * Indicates whether the input-stream's file version is in the range [version1Inc, version2NInc).
     * 
     * @param is
     *            an object input stream
     * @param version1Inc
     *            a version number, inclusive
     * @param version2NInc
     *            a version number, NOT inclusive
     * @return if the input-stream's file version is in the range specified
     */
    static public boolean isBetween(ObjectInputStream is, Version version1Inc, Version version2NInc)
    {
        final int version = getVersion(is);
        // The range is half-open. For example, isBetween(is, VER_0200, VER_204) is true for file
        // versions 200 through 203.
        return version1Inc.num <= version && version < version2NInc.num;
    }
    
    /**
     * @return true if result IDs should be reset
     */
    public boolean getResetResultsIds()
    {
        return d_resetResultsIds;
    }
    
    /**
     * @return The warnings gathered during file opening.
     */
    public WarningReport<Warning> getWarnings()
    {
        return d_warnings;
    }
    
    /**
     * @return true if the version is supported by this reader.
     */
    public boolean canOpenVersion()
    {
        // As written, every version is accepted, so the old-version rejections in openModel and
        // readModel are not reached.
        return true;
    }
    
    /**
     * Indicates whether the input-stream's file version is beyond the current version.
     * 
     * @return if the input-stream's file version is beyond the current version
     */
    public boolean isNewer()
    {
        return d_version > Version.curr().num;
    }
    
    /**
     * @return The version of the file.
     */
    public int getVersion()
    {
        return d_version;
    }
    
    /**
     * @return The revision that created the file.
     */
    public String getRevision()
    {
        return d_revision;
    }
    
    /**
     * Reads the model from the stream.
     * <p>
     * The model version is needed to determine how to read the stream, which has to be read outside of this method.
     * 
     * @param decisionMaker
     *            The tool that resolves file-open inconsistencies.
     * @return the model data
     * @throws IOException
     *             if there is an error reading the stream
     * @throws ClassNotFoundException
     *             for a bigger problem
     */
    public EvdatorData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException
    {
        LOGGER.log(Level.FINE, "Loading model (v "+d_version+") "+d_revision+"...");
        
        if (!canOpenVersion())
            throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), getClass().getName()));

        // resolveClass and resolveObject run for each object in the graph during this call.
        final EvdatorData vd = (EvdatorData) readObject();
        
        boolean modified = false;
        
        // The |= operator does not short-circuit, so every handler runs even after one reports a
        // change.
        for (IInputStreamFeatureHandler handler : d_featureHandlers)
            modified |= handler.applyAlwaysFirstUpdates(decisionMaker, getWarnings(), vd);
        
        // One tracker is shared by every version step and handler, so a change recorded in one
        // step is seen by later steps.
        ChangeTracker changes = new ChangeTracker();

        // Every version in declaration order is passed to every handler, whatever the file's
        // version. Each handler must compare changeVersion with fileVersion itself to skip steps
        // the file already has.
        for (Version version : Version.values())
            for (IInputStreamFeatureHandler handler : d_featureHandlers)
                modified |= handler.applyVersionUpdates(version.num, d_version, decisionMaker, changes, getWarnings(), vd);
        
        for (IInputStreamFeatureHandler handler : d_featureHandlers)
            modified |= handler.applyAlwaysPostUpdates(decisionMaker, getWarnings(), vd);
        
        // The flag marks data changed by the upgrade, and it is cleared when no handler acted.
        vd.modified = modified;
        
        return vd;
    }
    
    /**
     * Creates a new warning that will appear on a list the user can see.
     * 
     * @param warning
     *            A description of the warning.
     * @param actionTaken
     *            A description of the action taken to protect the user (losing data, reformatting data, etc).
     */
    private void addWarning(String warning, String actionTaken)
    {
        d_warnings.addWarning(new Warning(warning, actionTaken));
    }
    
    /**
     * Initializes the legacy class dictionary. This will add all the legacy class to new class mappings done at each
     * version change.
     * 
     * @param version
     *            The file version of the file being loaded.
     * @return The legacy class dictionary.
     */
    private LegacyDictionary initLegDictionary(int version)
    {
        // Handler mappings are registered before the built-in ones below.
        LegacyDictionary ld = new LegacyDictionary(version);
        
        // (for each input file handler),
        // add the registered class-name mappings to the legacy dictionary //
        d_featureHandlers.forEach((handler) -> handler.registerLegacyClass(ld));
        // Each mapping is keyed by the num of the version where the class name changed.
        TriConsumer<Version, String, Class<?>> add = (v, l, c) -> ld.addLegClass(v.num, l, c);
        
        add.accept(Version.VER_ALPHA, "evdator.data.schematics.FloorSort", FloorSort.class);

        return ld;
    }
    
    @Override
    protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
    {
        // Lookup order is the legacy dictionary, then Teci, then the default. The first non-null
        // class wins.
        String name = osc.getName();
        Class<?> clazz;
        clazz = d_classLookup.resolveClass(name);
        if (clazz != null)
            return clazz;
        clazz = d_teciio.resolveClass(osc);
        if (clazz != null)
            return clazz;

        return super.resolveClass(osc);
    }
    
    @Override
    protected Object resolveObject(Object obj)
    {
        List<IInputStreamFeatureHandler> resolver = d_featureHandlers.stream()
                .filter((handler) -> handler.isResolveObject(getVersion(), obj))
                .collect(Collectors.toList());

        // At most one handler may claim an object. If asserts are off, the first match in
        // collection order is used. A claimed object is never passed to Teci.
        assert resolver.size() <= 1;
        if (!resolver.isEmpty())
        {
            return resolver.getFirst().getResolveObject(obj);
        }

        return d_teciio.resolveObject(obj);
    }
    
    /**
     * Replaces each composite child node of the root with a new composite node made by the factory, holding the same
     * members, and repeats this for the new nodes.
     * 
     * @param <T>
     *            The types of composite elements that are in this composite.
     * @param root
     *            the root node in which to find and replace
     * @param compFactory
     *            a factory that makes nodes of the same class as the composite node that will replace it
     */
    static public <T extends ICompElement> void findAndReplaceComposites(Composite<T> root, Function<String, Composite<T>> compFactory)
    {
        // Replacements are collected and applied after the loop, so the children are not changed
        // while being iterated.
        Collection<Composite<?>> removeList = new ArrayList<>();
        Collection<Composite<T>> addList = new ArrayList<>();
        
        for (IMerlinObj child : root.getChildren())
        {
            if (child instanceof Composite<?>)
            {
                Composite<?> childComp = (Composite<?>) child;
                Composite<T> newNode = compFactory.apply(childComp.getName());
                newNode.addAll((Collection) childComp.getMembers());
                removeList.add(childComp);
                addList.add(newNode);
                // The recursion goes into the new node. Its members come from the old child, so
                // nested composites are replaced depth first.
                findAndReplaceComposites(newNode, compFactory);
            }
        }
        
        root.removeAll(removeList);
        root.addAll(addList);
    }

    // =================================================================================================================
    // nested class(es)

    /**
     * Makes the decisions for when the opener has to resolve an issue with the file being opened.
     */
    static public class DecisionMaker
    {
    }
    
    /**
     * Tracks the objects that have to be changed to the next version. This is passed to the version transition handlers
     * as they are processed.
     */
    static public class ChangeTracker
    {
        /** objects that will be changed */
        public final Map<Integer, Collection<ICompElement>> changeObjs = new HashMap<>();
    }
}
