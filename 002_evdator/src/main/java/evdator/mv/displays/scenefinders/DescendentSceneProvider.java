package evdator.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Filters;
import melvotra.util.theUtil;

import evdator.data.MerlinHierarchy;

/**
 * An object goes to the scene of the first listed parent it descends from, in list order. The last
 * pair's parent is never tested; its scene takes every other object.
 */
public class DescendentSceneProvider<T extends IDisplayableGeomSrc> implements ISceneProvider<T> {
  private final MerlinHierarchy d_hierarchy;
  private final List<ParentScene> d_parentScenes;

  private static class ParentScene {
    public final Object parent;
    public final ModelScene scene;

    public ParentScene(Object parent, ModelScene scene) {
      this.parent = parent;
      this.scene = scene;
    }
  }

  /**
   * This constructor implements the scene provider pattern where objects that are children of
   * items in {@param parentAndScene} go to the scene corresponding to that item. All other objects
   * (including the last item in {@param parentAndScene}) go to the last scene in the list.
   *
   * @param hier
   * @param parentAndScenes list of parent-scene pairs. Formatting: assert parentAndScene.length % 2
   *                        == 0; ArrayUtil.get(parentAndScene, even_ix) == parent for scene
   *                        ArrayUtil.get(parentAndScene, odd_ix).
   */
  public DescendentSceneProvider(MerlinHierarchy hier, Object... parentAndScenes) {
    d_hierarchy = hier;
    // This is checked only when assertions are enabled. Otherwise an odd count fails on index i +
    // 1, and a non-ModelScene at an odd index fails the cast.
    assert parentAndScenes.length % 2 == 0;
    d_parentScenes = new ArrayList<>(parentAndScenes.length / 2);
    for (int i = 0; i < parentAndScenes.length; i += 2) {
      d_parentScenes.add(new ParentScene(parentAndScenes[i], (ModelScene) parentAndScenes[i + 1]));
    }
  }

  @Override
  public Collection<? extends ModelScene> getPossibleScenes() {
    return theUtil.map(d_parentScenes, entry -> entry.scene);
  }

  @Override
  public ModelScene getScene(T obj) {
    // An empty pair list is not handled: lastIx is -1 and the get below throws.
    int lastIx = d_parentScenes.size() - 1;
    for (int i = 0; i < lastIx; ++i) {
      ParentScene ps = d_parentScenes.get(i);
      if (d_hierarchy.isDescendent(ps.parent, obj)) {
        return ps.scene;
      }
    }
    return d_parentScenes.get(lastIx).scene;
  }

  @Override
  public Predicate<T> getFilter(final ModelScene scene) {
    // Scenes match by identity. Any scene not in the list gets a reject-all filter.
    for (ParentScene ps : d_parentScenes) {
      if (ps.scene == scene) {
        return new Predicate<T>() {
          @Override
          public boolean test(T o) {
            // This delegates to getScene, so the filter accepts exactly the objects routed to this
            // scene, even if the scene is listed twice.
            return getScene(o) == ps.scene;
          }
        };
      }
    }
    return Filters.rejectAll();
  }
}
