package melvotra.scene3d.tools;

import javax.vecmath.Point3d;

import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.scene3d.tools.popupmenu.IPopupMenuBuilder;
import melvotra.util.IPropertySet.Prop;

/** A point-clicking tool with a click history, a constraint generator, properties and popup menu sections. */
public interface IAdvancedTool
{
	View getView();

	/** @return the point angled snapping guides start from: the last clicked point, null if none */
	Point3d getAngledSnapBasis();

	IConstraintGen getConstraintGen();

	void setConstraintGen(IConstraintGen gen);

	void addToggleListener(IToggleListener listener);

	/** Sets the builder of the popup menu section under the key. */
	void setMenuBuilder(Object key, IPopupMenuBuilder builder);

	<T> T getProp(Prop<T> prop);

	<T> void setProp(Prop<T> prop, T value);
}
