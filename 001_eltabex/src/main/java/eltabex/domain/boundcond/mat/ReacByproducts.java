/*
 * Records what one pyrolysis reaction produces: a heat value plus residues, each pairing a
 * material or species with its yield fraction. Residues are stored in an identity-keyed map, so
 * each object appears at most once and iteration follows insertion order. The constructor takes
 * the parallel yield and id lists for materials and species, and the getters split them back into
 * parallel lists by type. Dependents see each residue as a weak link; replacing one moves its
 * fraction to the replacement and merges with an existing entry. readResolve re-keys any null
 * residue to the default fuel species.
 */
package eltabex.domain.boundcond.mat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class ReacByproducts implements IDirectDependent, Serializable {

  static final long serialVersionUID = 1;
  /** Map of residue type (material or species) to its residue */
  private final Map<NamedPyroObject, Residue> d_residues;
  public UnitDouble d_heat;

  public ReacByproducts() {
    // Produces no residues and a null heat.
    this(null, null, null, null, null);
  }

  /**
   * Residue fields are final, so the copy shares the same Residue instances and heat object while
   * owning its own map.
   */
  public ReacByproducts(ReacByproducts bp) {
    d_residues = new LinkedIdentityHashMap<>();
    for (Residue r : bp.getResidues())
      d_residues.put(r.d_type, r);
    d_heat = bp.d_heat;
  }

  /**
   * A list pair is ignored when either list is null or their sizes differ. Materials go in before
   * species, so iteration lists materials first. A repeated id keeps only its last fraction; e.g.
   * matlId [char, char] with nuMatl [0.2, 0.3] leaves one residue of 0.3.
   */
  public ReacByproducts(List<Double> nuMatl, List<Material> matlId, List<Double> nuSpec, List<ExSpec> specId, UnitDouble heat) {
    d_residues = new LinkedIdentityHashMap<>();
    if ((nuMatl != null) && (matlId != null) && (nuMatl.size() == matlId.size())) {
      for (int i = 0; i < nuMatl.size(); i++)
        d_residues.put(matlId.get(i), new Residue(nuMatl.get(i), matlId.get(i)));
    }

    if ((nuSpec != null) && (specId != null) && (nuSpec.size() == specId.size())) {
      for (int i = 0; i < nuSpec.size(); i++)
        d_residues.put(specId.get(i), new Residue(nuSpec.get(i), specId.get(i)));
    }
    d_heat = heat;
  }

  @Override
  public int hashCode() {
    int hash = 11;
    hash = 31 * hash + theUtil.hashCode(d_heat);
    hash = 31 * hash + theUtil.hashCode(d_residues);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ReacByproducts == false)
      return false;
    ReacByproducts byp = (ReacByproducts) obj;
    // Residue maps are compared without regard to order, since two equal sets of residues may have
    // been inserted differently.
    return Objects.equals(d_heat, byp.d_heat) && equal(d_residues, byp.d_residues);
  }

  /* equality independent of iteration order */
  private static boolean equal(Map<NamedPyroObject, Residue> residues1, Map<NamedPyroObject, Residue> residues2) {
    if (residues1.size() != residues2.size())
      return false;

    // Marks entries of residues2 already matched, so each entry can pair with at most one entry of
    // residues1. With equal sizes and every r1 matched, the pairing is one-to-one: {A:0.2, B:0.8}
    // equals {B:0.8, A:0.2} but not {A:0.2, A':0.2} unless A' equals B.
    BitSet found2 = new BitSet(residues2.size());

    for (Residue r1 : residues1.values()) {
      boolean found = false;
      int ix2 = 0;
      for (Residue r2 : residues2.values()) {
        if (found2.get(ix2)) {
          ++ix2;
          continue;
        }
        if (r1.equals(r2)) {
          found = true;
          found2.set(ix2);
          ++ix2;
          break;
        } else
          ++ix2;
      }
      if (!found)
        return false;
    }
    return true;
  }

  public Collection<Residue> getResidues() {
    return d_residues.values();
  }

  public List<Material> getMaterials() {
    // This list and getNuMaterials iterate the same map in the same order, so index i of each
    // refers to the same residue; the species getters pair up the same way.
    List<Material> mats = new ArrayList<>();
    for (Residue r : d_residues.values()) {
      if (r.d_type instanceof Material)
        mats.add((Material) r.d_type);
    }
    return mats;
  }

  public List<ExSpec> getSpecies() {
    List<ExSpec> specs = new ArrayList<>();
    for (Residue r : d_residues.values()) {
      if (r.d_type instanceof ExSpec)
        specs.add((ExSpec) r.d_type);
    }
    return specs;
  }

  public List<Double> getNuMaterials() {
    List<Double> nuMats = new ArrayList<>();
    for (Residue r : d_residues.values()) {
      if (r.d_type instanceof Material)
        nuMats.add(r.d_fraction);
    }
    return nuMats;
  }

  public List<Double> getNuSpecies() {
    List<Double> nuSpecs = new ArrayList<>();
    for (Residue r : d_residues.values()) {
      if (r.d_type instanceof ExSpec)
        nuSpecs.add(r.d_fraction);
    }
    return nuSpecs;
  }

  public void addResidue(NamedPyroObject residue, double nuResidue) {
    // A residue already present for this object is overwritten, not summed.
    d_residues.put(residue, new Residue(nuResidue, residue));
  }

  /**
   * Recursively follows residue materials; returns true when any reaction reached from residue
   * uses this exact byproducts instance, i.e. when making residue a product here would lead back
   * to this reaction.
   */
  public boolean residueCreatesCycle(Material residue) {
    for (Reaction reac : residue.getPyrolysis().getReactions()) {
      ReacByproducts byprod = reac.d_byproducts;
      if (byprod == this) {
        return true;
      } else {
        for (Material mat : byprod.getMaterials()) {
          if (residueCreatesCycle(mat)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    for (Residue r : d_residues.values()) {
      // Each residue type is registered as a weak dependency.
      deps.add(DLink.WEAK, r.d_type);
    }
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    // For a material, candidates must be null or materials, and any candidate whose residue chain
    // contains old is dropped. When a candidate's chain repeats a material, the loop stops and
    // later candidates are left unchecked.
    if (old instanceof Material) {
      Util.keepIfNullOr(objs, Material.class);

      List<Material> toRemove = new ArrayList<>();

      Iterator<T> replit = objs.iterator();
      while (replit.hasNext()) {
        Material residue = (Material) replit.next();
        if (residue == null)
          continue;
        Set<Material> descendants = residue.getResidueMaterials();
        if (descendants == null)//residue loop found, stop checking
          break;
        if (descendants.contains(old))
          toRemove.add(residue);
      }
      // Removal happens after the loop so the iterator is never invalidated.
      objs.removeAll(toRemove);
    }
    if (old instanceof ExSpec)
      Util.keepIfNullOr(objs, ExSpec.class);
  }

  @Override
  public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
    // A null task means this object does not refer to old.
    if (!(d_residues.containsKey(old))) {
      return null;
    }
    return new AUndoableTask() {
      private Map<NamedPyroObject, Residue> d_oldRes;

      @Override
      public void undo() {
        d_residues.clear();
        d_residues.putAll(d_oldRes);
        d_oldRes = null;
      }

      @Override
      public void run() {
        // Snapshots the whole map before changing it, so undo can restore the exact prior entries
        // and order.
        d_oldRes = new LinkedIdentityHashMap<NamedPyroObject, Residue>(d_residues);
        Residue oldRes = d_residues.remove(old);

        // Looked up after old is removed. An existing entry is merged: old 0.3 plus existing 0.5
        // gives one entry of 0.8. A null replacement simply drops the old residue.
        Residue existingRes = d_residues.get(replacement);
        if (existingRes == null && replacement != null) {
          Residue newRes = new Residue(oldRes.d_fraction, (NamedPyroObject) replacement);
          d_residues.put((NamedPyroObject) replacement, newRes);
        } else if (replacement != null) {
          Residue combinedComp = new Residue(oldRes.d_fraction + existingRes.d_fraction, (NamedPyroObject) replacement);
          d_residues.put((NamedPyroObject) replacement, combinedComp);
        }
      }
    };
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    return EmptyTask.INSTANCE;
  }

  /**
   * Immutable pair of a yield fraction and the material or species it applies to.
   */
  public static final class Residue implements Serializable {
    static final long serialVersionUID = -7132955491265279813L;
    public final double d_fraction;
    public final NamedPyroObject d_type;

    public Residue(double fraction, NamedPyroObject type) {
      d_fraction = fraction;
      d_type = type;
    }

    @Override
    public int hashCode() {
      int hash = 7;
      hash = 31 * hash + theUtil.hashCode(d_fraction);
      hash = 31 * hash + theUtil.hashCode(d_type);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Residue == false) {
        return false;
      }
      Residue res = (Residue) obj;
      // Fractions are compared exactly with ==, with no tolerance.
      return (d_fraction == res.d_fraction) && Objects.equals(d_type, res.d_type);
    }
  }

  private Object readResolve() throws ObjectStreamException {
    // Iterates over a copy so entries can be removed from and added to d_residues during the loop.
    // A null key is moved to the default fuel, overwriting any residue already stored under that
    // species.
    for (Map.Entry<NamedPyroObject, Residue> entr : new LinkedIdentityHashMap<NamedPyroObject, Residue>(d_residues).entrySet()) {
      if (entr.getKey() == null) {
        Residue newRes = new Residue(entr.getValue().d_fraction, ExSpecList.getDefaultFuel(true));
        //replace the null key with the default fuel
        d_residues.remove(entr.getKey());
        d_residues.put(newRes.d_type, newRes);
      }
    }
    return this;
  }
}
