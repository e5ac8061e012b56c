/*
 * Holds the top of the source/sink element tree, with nested groups built as
 * SourceSinkElementNode. It also holds a name generator, and both add and nextName register names
 * with it. reset and restoreFrom change the tree and the generator together. getDefault picks the
 * first element found anywhere in the tree.
 */
package evdator.feature.sourcesink;

import java.util.Collection;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;

public class SourceSinkElementRoot extends Composite<SourceSinkElement> {
    static final long serialVersionUID = 1L;
    /**
     * The same generator is used by nextName and add; restoreFrom replaces it by reference.
     */
    private NameGenerator d_nameGen;

    /**
     * Constructor.
     */
    public SourceSinkElementRoot() {
        super(Intl.intl("Source/Sink Elements"));
        d_nameGen = new NameGenerator(Intl.intl("SourceSinkElement"));
    }

    public void reset() {
        clear();
        d_nameGen.reset();
    }

    /** {@inheritDoc} */
    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);
        if (obj instanceof SourceSinkElementRoot) {
            SourceSinkElementRoot root = (SourceSinkElementRoot)obj;
            // The other root's generator object is taken over, not copied, so both roots then
            // register names in one instance.
            d_nameGen = root.d_nameGen;
        }
    }

    // region nameGen

    public String nextName() {
        String name = d_nameGen.generateName();
        // The name is registered before it is returned, so it is marked as used before any element
        // carries it.
        d_nameGen.registerName(name);
        return name;
    }

    public NameGenerator getNameGenerator() {
        return d_nameGen;
    }

    // endregion

    /** {@inheritDoc} */
    @Override
    public void add(ICompElement elem) {
        super.add(elem);
        // Names of elements added from outside nextName are registered with the same generator as
        // well.
        d_nameGen.registerName(elem.getName());
    }

    public SourceSinkElement getDefault() {
        // Returns the first element in getDeepMembers order, or null when the tree holds no
        // elements.
        Collection<SourceSinkElement> elements = this.getDeepMembers(SourceSinkElement.class);
        if (!elements.isEmpty()) {
            return elements.iterator().next();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Composite<SourceSinkElement> newGroup(String name) {
        return new SourceSinkElementNode(name);
    }

    /** {@inheritDoc} */
    @Override
    public String getNewGroupName() {
        return Intl.intl("Source/Sink Element Group");
    }

    /**
     * Group node under the root; its newGroup returns another node of the same type, so groups can
     * nest to any depth.
     */
    static class SourceSinkElementNode extends Composite<SourceSinkElement> {
        private static final long serialVersionUID = 1L;

        public SourceSinkElementNode(String name) {
            super(name);
        }

        /** {@inheritDoc} */
        @Override
        public Composite<SourceSinkElement> newGroup(String name) {
            return new SourceSinkElementNode(name);
        }

        /** {@inheritDoc} */
        @Override
        public String getNewGroupName() {
            return Intl.intl("Source/Sink Element Group");
        }
    }
}
