/*
 * Root of the flow path tree: it holds flow paths and nested groups, hands out default names and
 * serializes schematic topology. Groups created under the root or under any node are FlowPathNode
 * instances. Both classes write their default fields first and then each deep ISchematicObj
 * member's topology, and they read back in that same order.
 */
package evdator.feature.flowpaths;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

class FlowPathRoot extends Composite<FlowPath> {
    private static final long serialVersionUID = 1L;

    private NameGenerator d_nameGen;

    public FlowPathRoot() {
        super(Intl.intl("Flow Paths"));
        
        d_nameGen = new NameGenerator(Intl.intl("flowpath"));
    }

    /**
     * Each generated name is registered with the generator before it is returned.
     */
    public String nextName() {
        String name = d_nameGen.generateName();
        d_nameGen.registerName(name);
        return name;
    }

    /**
     * Clears both the members and the name generator, so naming starts over with the tree.
     */
    public void reset() {
        this.clear();
        d_nameGen.reset();
    }

    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);

        if(!(obj instanceof FlowPathRoot)) {
            return;
        }

        FlowPathRoot root = (FlowPathRoot)obj;
        // Takes the other root's generator object itself rather than a copy, so both roots share
        // it afterwards.
        d_nameGen = root.d_nameGen;
    }

    @Override
    public Composite<FlowPath> newGroup(String name) {
        return new FlowPathNode(name);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Flow Path Group");
    }

    /**
     * Must mirror writeObject: topology is read per deep ISchematicObj member in iteration order,
     * so that order and the member set must match what was written.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();

        for(ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.readTopology(in);
        }
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.defaultWriteObject();

        for(ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.writeTopology(out);
        }
    }

    /**
     * Group node that repeats the root's topology serialization and creates FlowPathNode
     * subgroups.
     */
    static class FlowPathNode extends Composite<FlowPath> {
        public FlowPathNode(String name) {
            super(name);
        }

        @Override
        public String getNewGroupName() {
            return Intl.intl("Flow Path Group");
        }

        @Override
        public Composite<FlowPath> newGroup(String name) {
            return new FlowPathNode(name);
        }

        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
            in.defaultReadObject();

            for(ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.readTopology(in);
            }
        }

        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            out.defaultWriteObject();

            for(ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.writeTopology(out);
            }
        }
    }
}
