package evdator.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.builders.PolyBuilder;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.gui.IPropEditCommand;
import evdator.gui.MerlinUDF;

/**
 * Panel for building a polygon one point at a time. The extra panels come first. The add-point
 * section is added only when options includes PANEL_ADD_POINT.
 */
public class NewPolyPanel extends NewPlanarGeomPanel<PolyBuilder> {
	/**
	 * = {@value #PANEL_ADD_POINT}
	 */
	public static final int PANEL_ADD_POINT = 8;
	
	/**
	 * Construct for the specified data and options. Each panel in
	 * <code>others</code> is added as its own section.
	 * @param data the data to edit
	 * @param options the panel options
	 * @param others additional panels to add
	 */
	public NewPolyPanel(EvdatorData data, int options, guiPanel... others) {
		super(data, options);
		
		for (guiPanel panel : others) {
			addSeparator();
			addSection(panel);
		}
				
		// The add-point section is placed after any extra sections, so it is always the last one.
		if (testOption(options, PANEL_ADD_POINT)) {
			addSeparator();
			addAddPointPanel();
		}
		
		// d_x and d_y are assigned only by addAddPointPanel, so the Enter binding exists only when
		// PANEL_ADD_POINT was given. Both fields are set together, so checking d_x alone covers
		// d_y.
		if (d_x != null) {
			// Binding on key press (onKeyRelease false) lets Enter in either coordinate field add
			// the point without clicking the button.
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
			d_x.getInputMap().put(stroke, "AddPtCmd");
			d_x.getActionMap().put("AddPtCmd", new AddPtAction());
			d_y.getInputMap().put(stroke, "AddPtCmd");
			d_y.getActionMap().put("AddPtCmd", new AddPtAction());
		}
	}
	
	/**
	 * X value for the add-point command if any
	 */
	private guiUnitDoubleField d_x;
	
	/**
	 * Y value for the add-point command if any
	 */
	private guiUnitDoubleField d_y;
	
	/**
	 * Add-point command if any
	 */
	private JButton d_addPointBtn;
	
	/**
	 * Close-polygon command if any
	 */
	private JButton d_closePolyBtn;
	
	/**
	 * Cancel-polygon command if any
	 */
	private JButton d_cancelPolyBtn;
	
	/**
	 * Creates the X/Y fields and the add, close and cancel buttons, and adds them as one section.
	 * The constructor must call this before it checks d_x for the Enter binding.
	 */
	private void addAddPointPanel() {
		d_x = initValueField(new MerlinUDF(0.0, SI.METER));
		d_y = initValueField(new MerlinUDF(0.0, SI.METER));
		d_addPointBtn = initButton(
				new JButton(Intl.intl("Add Point")), 
				new AddPtCmd());
		d_closePolyBtn = initButton(
				new JButton(Intl.intl("Close Polygon")), 
				new IPropEditCommand() {
					@Override
					public void updateProp(Component c, boolean hardValidate) {
						closePoly();
					}
				});
		d_cancelPolyBtn = initButton(
				new JButton(Intl.intl("Cancel Polygon")), 
				new IPropEditCommand() {
					@Override
					public void updateProp(Component c, boolean hardValidate) {
						// Cancel skips validateData, unlike add and close, so a polygon can be
						// cancelled while the coordinate fields hold invalid text.
						props().cancel();
					}
				});
		
		// lay out the X/Y fields
		JPanel fldsPanel = new JPanel(new GridBagLayout());
		GridBagUtil.add(fldsPanel, new guiLabel(Intl.intl("X:")), 
				0, 0, 1, 1, 
				0, 0, 3, 3, 0, 
				0, 0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(fldsPanel, d_x, 1, 0, 1, 1, 0, 0, 3, 3, 0, 0, 0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(fldsPanel, new guiLabel(Intl.intl("Y:")), 
				0, 1, 1, 1, 
				0, 0, 3, 3, 0, 
				0, 0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(fldsPanel, d_y, 1, 1, 1, 1, 0, 0, 0, 3, 0, 0, 0, 
				GridBagConstraints.WEST);
		
		// lay out the buttons
		JPanel btnsPanel = new JPanel(new GridBagLayout());
		GridBagUtil.add(btnsPanel, d_addPointBtn, 
				0, 0, 1, 1, 0, 0, 3, 0, GridBagConstraints.HORIZONTAL, 
				1, 0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(btnsPanel, d_closePolyBtn, 
				0, 1, 1, 1, 0, 0, 3, 0, GridBagConstraints.HORIZONTAL, 
				1, 0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(btnsPanel, d_cancelPolyBtn, 
				0, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 
				1, 0, 
				GridBagConstraints.WEST);
		
		// lay out the add point panel
		JPanel locPanel = new JPanel(new GridBagLayout());
		GridBagUtil.add(locPanel, fldsPanel, 
				0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 
				1, 0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(locPanel, btnsPanel, 
				1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 
				1, 0, 
				GridBagConstraints.WEST);
		
		// add the add point panel
		addSection(locPanel);
	}

	private class AddPtCmd implements IPropEditCommand {
		public void updateProp(Component c, boolean hardValidate) {
			addPoint();
		}
	}
	
	private class AddPtAction extends AbstractAction {
		private static final long serialVersionUID = 4447401100172527050L;

		public void actionPerformed(ActionEvent e) {
			// The command is stateless, so a new instance per key press behaves the same as the
			// button's own command.
			AddPtCmd cmd = new AddPtCmd();
			// Validates hard, exactly as a button click does. The panel itself is the source
			// component.
			cmd.updateProp(NewPolyPanel.this, true);
		}
	}
	
	@Override
	public void setProps(PolyBuilder props) {
		super.setProps(props);
		// A newly set builder gets correct button states at once, without waiting for a change
		// event.
		updateClosePolyCtrls();
		updateCancelPolyCtrls();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		super.update(o, arg);
		
		// update the close/cancel buttons when the polygon changes
		if (aPropChanged(
				PolyBuilder.POINT_ADDED, PolyBuilder.COMPLETED, 
				PolyBuilder.CANCELLED, PolyBuilder.POINT_REMOVED)) {
			updateClosePolyCtrls();
			updateCancelPolyCtrls();
		}
	}

	/**
	 * Add the point under construction
	 */
	private void addPoint() {
		// If either field fails validation, no point is added and the builder is not touched.
		if (!validateData(true, true))
			return;
		
		UnitDouble x = (UnitDouble) d_x.getValue();
		UnitDouble y = (UnitDouble) d_y.getValue();
		// The builder receives plain numbers, so each field value is converted from its own unit
		// into Geometry.LENGTH_UNIT before the point is built.
		double xm = UnitDouble.convert(x.getValueNoUnit(), x.getUnit(), Geometry.LENGTH_UNIT);
		double ym = UnitDouble.convert(y.getValueNoUnit(), y.getUnit(), Geometry.LENGTH_UNIT);
		
		props().addPoint(new Point2d(xm, ym));
	}
	
	/**
	 * Close the polygon
	 */
	private void closePoly() {
		if (!validateData(true, true))
			return;
		
		props().closePoly(this);
	}
	
	/**
	 * Update the enabled state of the 'close poly' button
	 */
	private void updateClosePolyCtrls() {
		// The buttons are null when the add-point section was not created. In that case there is
		// nothing to enable.
		if (d_closePolyBtn != null)
			d_closePolyBtn.setEnabled(props().canClosePoly());
	}
	
	/**
	 * Update the enabled state of the 'cancel poly' button
	 */
	private void updateCancelPolyCtrls() {
		if (d_cancelPolyBtn != null)
			d_cancelPolyBtn.setEnabled(props().canCancelPoly());
	}

	/** Auto generated serial version UID for this class */
	private static final long serialVersionUID = -6918335917632741757L;
}
