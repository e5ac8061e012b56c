/*
 * Sends every object to one fixed ModelScene. That scene is the only possible scene, and the same
 * stored filter is returned whatever scene is asked about. The one-argument constructor fills that
 * filter with Filters.acceptAll().
 */
package evdator.mv.displays.scenefinders;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Filters;

public class DefSceneProvider<T extends IDisplayableGeomSrc> implements ISceneProvider<T> {
  private final ModelScene d_scene;
  private final Predicate<T> d_filter;

  public DefSceneProvider(ModelScene scene) {
    this(scene, Filters.acceptAll());
  }

  public DefSceneProvider(ModelScene scene, Predicate<T> filter) {
    d_scene = scene;
    d_filter = filter;
  }

  @Override
  public Collection<? extends ModelScene> getPossibleScenes() {
    return Collections.singleton(d_scene);
  }

  @Override
  public Predicate<T> getFilter(ModelScene scene) {
    return d_filter;
  }

  @Override
  public ModelScene getScene(T obj) {
    return d_scene;
  }
}
