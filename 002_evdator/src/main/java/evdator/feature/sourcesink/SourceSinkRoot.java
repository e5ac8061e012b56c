/*
 * Holds the top of the source/sink tree, with its own name generator and nested SourceSinkNode
 * groups. The root and its nodes serialize their default fields first, then write the topology of
 * each schematic member, and read it back in the same order. This stores the connections between
 * objects alongside the tree. reset and restoreFrom change the tree and the generator together.
 */
package evdator.feature.sourcesink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

public class SourceSinkRoot extends Composite<SourceSink> {
    private static final long serialVersionUID = 1L;
    private NameGenerator d_nameGen;

    public SourceSinkRoot() {
        super(Intl.intl("Source/Sinks"));
        d_nameGen = new NameGenerator(Intl.intl("SourceSink"));
    }

    public void reset() {
        clear();
        d_nameGen.reset();
    }

    /** {@inheritDoc} */
    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);

        if (obj instanceof SourceSinkRoot) {
            SourceSinkRoot root = (SourceSinkRoot)obj;
            // The other root's generator is taken by reference, so both roots then share one
            // generator.
            d_nameGen = root.d_nameGen;
        }
    }

    public String nextName() {
        String name = d_nameGen.generateName();
        // The name is registered before it is returned, so the generator has it marked as taken.
        d_nameGen.registerName(name);
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public Composite<SourceSink> newGroup(String name) {
        return new SourceSinkNode(name);
    }

    /** {@inheritDoc} */
    @Override
    public String getNewGroupName() {
        return Intl.intl("Source/Sink Group");
    }

    /**
     * Called by Java serialization. The loop must visit members in the same getDeepMembers order
     * as writeObject, or each readTopology call would read another object's data.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // read element tree
        in.defaultReadObject();

        // read connected relationships
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.readTopology(in);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Write element tree
        out.defaultWriteObject();

        // Topology is written after the default fields, so readObject can rebuild the tree first
        // and then read each member's topology in the matching order.
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.writeTopology(out);
        }
    }

    /**
     * Group node; newGroup returns another node, so groups can nest to any depth. Each node reads
     * and writes topology the same way the root does.
     */
    static class SourceSinkNode extends Composite<SourceSink> {
        public SourceSinkNode(String name) {
            super(name);
        }

        /** {@inheritDoc} */
        @Override
        public Composite<SourceSink> newGroup(String name) {
            return new SourceSinkNode(name);
        }

        /** {@inheritDoc} */
        @Override
        public String getNewGroupName() {
            return Intl.intl("Source/Sink Group");
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Read element tree
            in.defaultReadObject();

            // Read connections
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.readTopology(in);
            }
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Write element tree
            out.defaultWriteObject();

            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.writeTopology(out);
            }
        }
    }
}
