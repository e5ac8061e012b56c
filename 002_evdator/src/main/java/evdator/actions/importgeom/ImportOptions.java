/*
 * Keeps the import settings in an inner property set, with one added behaviour: a material cache
 * that is rebuilt when the file or the NEW_MODEL value changes. The supplier stored under
 * MAT_CACHE builds its MaterialCache on first use from the model's materials, then returns that
 * same instance until it is replaced.
 */
package evdator.actions.importgeom;

import java.io.File;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialCache;
import evdator.util.MerlinUtil;

/**
 * Options used by the geometry import actions.
 */
public class ImportOptions implements IPropertySet {

    public static final Prop<File> FILE = new Prop<>("ImportOptions.FILE", null);
    public static final Prop<EvdatorData> MD = new Prop<>("ImportOptions.MD", null);
    public static final Prop<Boolean> NEW_MODEL = new Prop<>("ImportOptions.NEW_MODEL", true);
    /**
     * The default supplier returns null. The constructor replaces it at once.
     */
    public static final Prop<Supplier<MaterialCache>> MAT_CACHE = new Prop<>("ImportOptions.MAT_CACHE", () -> null);

    private final IPropertySet d_props = new PropertySet();

    public ImportOptions(EvdatorData md) {
        d_props.set(MD, md);
        resetMaterialCache();
    }

    private void resetMaterialCache() {
        // The one-element array gives the lambda a mutable slot and a lock of its own. Each reset
        // makes a new array, so suppliers handed out earlier keep their own cached instance.
        MaterialCache[] cache = {null};
        d_props.set(MAT_CACHE, () -> {
            synchronized (cache) {
                if (cache[0] == null) {
                    // NEW_MODEL true keeps only the model's permanent materials, and false keeps
                    // all of them. The flag is read when the cache is first built, not at reset
                    // time.
                    Predicate<Material> matFilter = d_props.get(NEW_MODEL)
                        ? mat -> d_props.get(MD).materials.isPermanent(mat) : Filters.<Material>acceptAll();
                    Collection<Material> availableMats = MerlinUtil.flatten(d_props.get(MD).materials.getChildren(), Material.class, matFilter);
                    cache[0] = new MaterialCache(availableMats);
                }
                return cache[0];
            }
        });
    }


    public void reset(File file) {
        d_props.set(FILE, file);
        resetMaterialCache();
    }

    public void cleanup() {
        d_props.remove(FILE);
        d_props.remove(MAT_CACHE);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        // Unchanged values are ignored, so setting NEW_MODEL to its current value keeps the cache,
        // while a real change discards it.
        if (Objects.equals(d_props.get(prop), val)) {
            return;
        }
        d_props.set(prop, val);

        if (prop == NEW_MODEL) {
            resetMaterialCache();
        }
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        // Removing a property that is not defined does nothing and leaves the cache alone.
        if (!isDefined(prop)) {
            return;
        }
        d_props.remove(prop);

        if (prop == NEW_MODEL) {
            resetMaterialCache();
        }
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return d_props.get(prop);
    }

}
