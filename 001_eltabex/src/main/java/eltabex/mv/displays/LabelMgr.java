/*
 * Keeps one label for each object that is both a geometry source and named. The labels sit in an
 * insertion-ordered identity map and are added to the scene when created and removed from it with
 * their entry. All labels share one renderer, so a color set in updateColors applies to every
 * label at once. processEvents drops the labels of removed objects, labels the added objects of
 * the current model, then refreshes the text, place and visibility of each label through update.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;

import melvotra.geometry.AABox;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Shows the names of the named model objects with geometry as labels at the centers of their bounds, while the
 * labels (type {@link Filter}) and the objects are not filtered out.
 */
public class LabelMgr
{
	/** The type of the labels, for the display filter. */
	public interface Filter
	{
	}

	/** A label of an object. */
	private static class Label extends StringRenderer implements Filter
	{
	}

	private final DisplayManager d_owner;
	private final ModelScene d_scene;
	private final TextRenderer d_renderer = new TextRenderer();
	/**
	 * Keyed by identity, so equal but distinct objects each get their own label; the containsKey
	 * check in addLabels keeps an object from getting a second one.
	 */
	private final Map<IPyroGeomSrc, Label> d_labels = new LinkedIdentityHashMap<>();

	public LabelMgr(DisplayManager owner, ModelScene scene)
	{
		d_owner = owner;
		d_scene = scene;
		d_renderer.setMode(TextRenderer.MODE_CENTERED);
		d_renderer.setRenderType(TextRenderer.TYPE_BOXED);
	}

	public void updateColors(EltaBexColors colors)
	{
		// With no color set, the renderer keeps the font color it had.
		Color c = colors.getColor(EltaBexColors.AXIS_TEXT_COLOR);
		if (c != null)
		{
			d_renderer.setFontColor(c);
		}
	}

	private static boolean isLabeled(Object obj)
	{
		return obj instanceof IPyroGeomSrc && obj instanceof INamed;
	}

	private void update(IPyroGeomSrc obj, Label label)
	{
		AABox b = obj.getBounds();
		// A null, invalid or infinite box gives no place; the label then keeps its old text and
		// location but is hidden.
		boolean placed = b != null && b.isValid() && !b.isInfinite();
		if (placed)
		{
			label.setString(((INamed) obj).getName());
			label.setLocation(b.getCenter(), null);
		}
		DisplayFilter filter = d_owner.d_dispFilter;
		// Hidden if the object is hidden, or if the filter rejects either the label type or the
		// object itself.
		label.setVisible(placed && obj.isVisible() && !filter.filter(label) && !filter.filter(obj));
	}

	public void addLabels(Collection<?> objs)
	{
		for (Object o : objs)
		{
			if (isLabeled(o) && !d_labels.containsKey(o))
			{
				Label label = new Label();
				label.setRenderer(d_renderer);
				d_labels.put((IPyroGeomSrc) o, label);
				update((IPyroGeomSrc) o, label);
				d_scene.addObjects(label);
			}
		}
	}

	public void removeLabels(Collection<?> objs)
	{
		for (Object o : objs)
		{
			Label label = d_labels.remove(o);
			if (label != null)
			{
				d_scene.removeObjects(label);
			}
		}
	}

	public void removeAll()
	{
		// Copies the keys first, because removeLabels removes entries from the map it would
		// otherwise be iterating.
		removeLabels(new ArrayList<>(d_labels.keySet()));
	}

	public void addAll(PyroMod mediator)
	{
		addLabels(Hierarchy.flatten(mediator.getMembers(), IPyroGeomSrc.class));
	}

	/** Labels added and removed objects, renames and moves labels of changed ones, shows or hides all. */
	public void processEvents(Events events)
	{
		IEventRecord<Object> all = events.getEvents(Object.class);
		removeLabels(Hierarchy.flatten(all.getRemovedObjs(), IPyroGeomSrc.class));
		Collection<IPyroGeomSrc> added = Hierarchy.flatten(all.getAddedObjs(), IPyroGeomSrc.class);
		// Drops added objects whose domain is not the owner's mediator; the cast takes each
		// flattened geometry source to be an IPyroObject.
		added.removeIf(o -> ((IPyroObject) o).getDomain() != d_owner.getMediator());
		addLabels(added);
		// Refreshes every label, the ones just added included, so renames, moves and filter
		// changes all show.
		for (Map.Entry<IPyroGeomSrc, Label> e : d_labels.entrySet())
		{
			update(e.getKey(), e.getValue());
		}
	}
}
