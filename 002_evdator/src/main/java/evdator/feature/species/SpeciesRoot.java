/*
 * Holds the top of the species tree together with a name generator that every added name is
 * registered with, and that generator is used to suggest new species names. Groups below the root
 * are SpeciesNode objects, which in turn create further SpeciesNode groups.
 */
package evdator.feature.species;

import static evdator.Intl.intl;

import melvotra.util.NameGenerator;

import evdator.data.Composite;
import evdator.data.ICompElement;

public class SpeciesRoot extends Composite<Species>
{
    static final long serialVersionUID = 1L;

    private NameGenerator d_nameGen = new NameGenerator(intl("Species"));

    public SpeciesRoot()
    {
        super(intl("Species"));
    }

    public void reset()
    {
        clear();
        // Resets the generator while clearing the contents, so the tree and the generator start
        // over together.
        d_nameGen.reset();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        super.restoreFrom(obj);
        if (obj instanceof SpeciesRoot)
        {
            SpeciesRoot root = (SpeciesRoot)obj;
            // Takes the other root's generator object itself, so both roots then share one
            // generator.
            d_nameGen = root.d_nameGen;
        }
    }

    public String nextName()
    {
        // The generated name is registered at once, before any element with that name is added.
        String name = d_nameGen.generateName();
        d_nameGen.registerName(name);
        return name;
    }

    public NameGenerator getNameGenerator()
    {
        return d_nameGen;
    }
    
    @Override
    public void add(ICompElement elem)
    {
        super.add(elem);
        // Every element added here, species or group, has its name registered after the base add.
        d_nameGen.registerName(elem.getName());
    }
    
    @Override
    public Composite<Species> newGroup(String name)
    {
        return new SpeciesNode(name);
    }

    @Override
    public String getNewGroupName()
    {
        return intl("Species Group");
    }
    
    static class SpeciesNode extends Composite<Species>
    {
        private static final long serialVersionUID = 1L;

        public SpeciesNode(String name)
        {
            super(name);
        }

        @Override
        public Composite<Species> newGroup(String name)
        {
            return new SpeciesNode(name);
        }
        @Override
        public String getNewGroupName()
        {
            return intl("Species Group");
        }
    }

}
