package evdator.mv.displays.scenefinders;

import java.util.Collection;
import java.util.function.Predicate;

import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * This provides the appropriate scene to draw a drawable in for a given GeometryDrawer
 *
 * @param <MerlinT> The merlin data tree object that attaches to the GeometryDrawer
 */
public interface ISceneProvider<MerlinT> {
  Collection<? extends ModelScene> getPossibleScenes();

  Predicate<MerlinT> getFilter(ModelScene scene);

  /**
   * Returns the first scene, in getPossibleScenes order, whose filter accepts the object. If none
   * does, this trips the assert when assertions are enabled and returns null otherwise.
   */
  public default ModelScene getScene(MerlinT obj) {
    for (ModelScene scene : getPossibleScenes()) {
      if (getFilter(scene).test(obj)) {
        return scene;
      }
    }
    assert (false);
    return null;
  }
}
