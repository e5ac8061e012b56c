package melvotra.scene3d.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPopupMenu;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.scene3d.tools.constraint.NoConstraintGen;
import melvotra.scene3d.tools.popupmenu.IPopupMenuBuilder;
import melvotra.units.IUnitSrc;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.Pair;
import melvotra.util.PropertySet;

/**
 * A tool building something from clicked points. Left clicks commit points, moves update the cursor point, a
 * right click opens the popup menu of the menu builders, the application's undo and redo keys take back and put
 * back points, Tab toggles the tool's mode for the toggle listeners. Points are kept on the constraint of the
 * constraint generator; the middle button pans and the wheel zooms.
 */
public abstract class AdvancedTool extends CursorTool implements IAdvancedTool
{
	/** What the tool needs from the application. */
	public interface IAppHook
	{
		void init(AdvancedTool tool);

		boolean isToolUndoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory history);

		boolean isToolRedoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory history);

		/** @return the height points are drawn at, in native length units */
		double getWorkingZLocation(AdvancedTool tool);

		@SuppressWarnings("rawtypes")
		Unit getNativeLengthUnit();

		/** @return the unit lengths show in */
		IUnitSrc getLengthUnitSrc();

		@SuppressWarnings("rawtypes")
		Unit getNativeAngleUnit();
	}

	private final IAppHook d_hook;
	private final MouseHistory d_clicks = new MouseHistory();
	private volatile IConstraintGen d_constraintGen = NoConstraintGen.INSTANCE;
	private final List<IToggleListener> d_toggleListeners = new CopyOnWriteArrayList<>();
	private final Map<Object, IPopupMenuBuilder> d_menuBuilders = new LinkedHashMap<>();
	private final PropertySet d_props = new PropertySet();

	protected AdvancedTool(IToolController controller, IAppHook hook)
	{
		super(controller, NavtoolUtil.newPannableDrawTool(new ClickFunc()), true);
		d_hook = hook;
		setCancelOnRightClick(false);
		hook.init(this);
		init();
	}

	public IAppHook getHook()
	{
		return d_hook;
	}

	public MouseHistory getClickHistory()
	{
		return d_clicks;
	}

	/**
	 * The points changed: a click (committed), a cursor move, an undo or a redo.
	 * @param committed true if a point was clicked
	 */
	protected abstract void pointsChanged(boolean committed);

	@Override
	public Point3d getAngledSnapBasis()
	{
		List<MouseHistory.Point> c = d_clicks.getCommitted();
		return c.isEmpty() ? null : c.getLast().p;
	}

	@Override
	public IConstraintGen getConstraintGen()
	{
		return d_constraintGen;
	}

	@Override
	public void setConstraintGen(IConstraintGen gen)
	{
		d_constraintGen = gen;
	}

	@Override
	public void addToggleListener(IToggleListener listener)
	{
		d_toggleListeners.add(listener);
	}

	@Override
	public void setMenuBuilder(Object key, IPopupMenuBuilder builder)
	{
		d_menuBuilders.put(key, builder);
	}

	@Override
	public <T> T getProp(Prop<T> prop)
	{
		return d_props.get(prop);
	}

	@Override
	public <T> void setProp(Prop<T> prop, T value)
	{
		d_props.set(prop, value);
	}

	@Override
	public void reset()
	{
		super.reset();
		d_clicks.clear();
	}

	@Override
	public boolean cancel()
	{
		d_clicks.clear();
		return super.cancel();
	}

	private void showPopupMenu(MouseEvent e)
	{
		JPopupMenu menu = new JPopupMenu();
		d_menuBuilders.values().forEach(b -> b.build(this, menu));
		if (menu.getComponentCount() > 0)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/** Turns the input into tool points. */
	private static final class ClickFunc extends AToolFunction<AdvancedTool>
	{
		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(AdvancedTool tool)
		{
			return new Pair<>(SnapMode.ANY, null);
		}

		@Override
		public ISnapConstraint getSnapConstraint(AdvancedTool tool)
		{
			return tool.d_constraintGen.getConstraint(tool);
		}

		@Override
		public void mouseMoved(AdvancedTool tool, MouseEvent e)
		{
			tool.d_clicks.addPoint(tool.getP1(), false);
			tool.pointsChanged(false);
		}

		@Override
		public void mouseDragged(AdvancedTool tool, MouseEvent e)
		{
			mouseMoved(tool, e);
		}

		@Override
		public void mouseReleased(AdvancedTool tool, MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				tool.d_clicks.addPoint(tool.getP1(), true);
				tool.pointsChanged(true);
			}
			else if (e.getButton() == MouseEvent.BUTTON3 && !tool.aboveTolerance(TOLMODE_X_OR_Y))
				tool.showPopupMenu(e);
		}

		@Override
		public void keyPressed(AdvancedTool tool, KeyEvent e)
		{
			if (tool.d_hook.isToolUndoEvent(tool, e, tool.d_clicks))
				tool.d_clicks.undo();
			else if (tool.d_hook.isToolRedoEvent(tool, e, tool.d_clicks))
				tool.d_clicks.redo();
			else if (e.getKeyCode() == KeyEvent.VK_TAB)
			{
				tool.d_toggleListeners.forEach(l -> l.toolToggled(tool));
				e.consume();
				return;
			}
			else
				return;
			e.consume();
			tool.pointsChanged(false);
		}
	}
}
