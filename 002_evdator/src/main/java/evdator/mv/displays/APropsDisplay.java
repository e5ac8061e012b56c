/*
 * Keeps one geometry display in step with a weakly held props object. Either setProps or an
 * Observer notification rebuilds the geometry through the subclass hook and swaps it into the same
 * display.
 */
package evdator.mv.displays;

import java.util.Observable;
import java.util.Observer;

import evdator.data.ImportedGeom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.util.MerlinProps;

public abstract class APropsDisplay<T extends MerlinProps> implements Observer, IPropsDisplay<T>
{
	private final ModelView d_mv;
	private final MerlinProps.WeakRef<T> d_builder;
	private final GeomDispMgr.Display d_geomDisplay;

	public APropsDisplay(ModelView mv)
	{
		d_mv =mv;
		d_builder=new MerlinProps.WeakRef<T>(this);
		d_geomDisplay=new GeomDispMgr.Display(mv.getDisplayProps(), constructGeom());
	}

	protected abstract IMerlinGeomSrc constructGeom(T props);
	protected abstract Object[] getInterestingChanges();

	private IMerlinGeomSrc constructGeom()
	{
		IMerlinGeomSrc source =null;
		if(!d_builder.isNull())
		{
			source=constructGeom(d_builder.val());
		}
		
		// A missing props object or a null subclass result falls back to an ImportedGeom, so the
		// display never gets a null source.
		if(source==null) {source=new ImportedGeom("");}
		return source;
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		Object[] changes =getInterestingChanges();
		// An empty interest list means any notification rebuilds, and a cleared reference means
		// none does.
		if(!d_builder.isNull() && (changes.length==0 || d_builder.val().aPropChanged(changes)))
		{
			updateDisplay();
			d_mv.repaint();
		}
	}
	
	@Override
	public void setProps(T props)
	{
		d_builder.set(props);
		updateDisplay();
	}
	
	private void updateDisplay()
	{
		d_geomDisplay.setSource(constructGeom());
	}
	
	@Override
	public IMerlinDisplay getDisplay() {return d_geomDisplay;}
}
