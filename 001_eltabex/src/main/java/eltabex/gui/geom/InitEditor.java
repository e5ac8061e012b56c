package eltabex.gui.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.table.DefaultTableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.geom.InitRegion;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/**
 * The fields of initial regions (FDS INIT): the temperature they start at (the ambient one if not given) and
 * the mass fractions of species in them. Several regions can be edited at once: a field where they differ
 * is left empty and, unless changed, keeps each region's own value.
 */
public class InitEditor
{
	private final guiCheckBox d_specifyTemp = new guiCheckBox(Intl.intl("Specify Temperature:"));
	private final ValueField<UnitDouble> d_temp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMPERATURE));
	private final guiTable d_fracTable;
	private final guiTableEditor d_fracEditor;
	private final guiLabel d_fracLbl = new guiLabel(Intl.intl("Species Mass Fractions:"));
	/** The mass fractions differ among the regions loaded. */
	private boolean d_fracsMixed;

	public InitEditor(PyroMod mediator)
	{
		d_temp.setNullAllowed(true);
		d_fracTable = guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Species"), Intl.intl("Mass Fraction") },
				new Class<?>[] { String.class, Double.class });
		List<String> names = new ArrayList<>();
		for (ExSpec spec : Util.sort(mediator.getExSpecList().flatten()))
		{
			names.add(spec.getName());
		}
		d_fracTable.setColumnOptions(0, names);
		d_fracEditor = new guiTableEditor(d_fracTable, 4);
		LinkStatus.link(d_specifyTemp, d_temp);
	}

	/** Places the fields in the panel (laid out by MigLayout). */
	public void add(guiPanel panel)
	{
		panel.add(d_specifyTemp);
		panel.add(d_temp, "wrap, growx");
		panel.add(d_fracLbl, "span, wrap");
		panel.add(d_fracEditor, "span, grow");
	}

	/** Shows the regions' values (empty where they differ). */
	public void load(PyroMod md, List<InitRegion> regions)
	{
		UnitDouble temp = null;
		boolean tempMixed = false;
		Map<ExSpec, Double> fracs = null;
		d_fracsMixed = false;
		for (InitRegion region : regions)
		{
			if (fracs == null)
			{
				temp = region.getTemperature();
				fracs = region.getMassFractions();
				continue;
			}
			tempMixed |= !Objects.equals(temp, region.getTemperature());
			d_fracsMixed |= !Util.isObjMapEqual(fracs, region.getMassFractions());
		}
		d_specifyTemp.setSelected(tempMixed || temp != null);
		d_temp.setValue(tempMixed ? null : temp);
		DefaultTableModel model = (DefaultTableModel) d_fracTable.getModel();
		model.setRowCount(0);
		if (fracs != null && !d_fracsMixed)
		{
			fracs.forEach((spec, frac) -> model.addRow(new Object[] { spec.getName(), frac }));
		}
		d_specifyTemp.setModified(false);
		d_temp.setModified(false);
	}

	/** Writes the fields into the regions (species are found by name among the model's). */
	public void save(PyroMod md, List<InitRegion> regions)
	{
		boolean tempGiven = d_specifyTemp.isSelected();
		UnitDouble temp = d_temp.getValue();
		Map<ExSpec, Double> fracs = new LinkedHashMap<>();
		DefaultTableModel model = (DefaultTableModel) d_fracTable.getModel();
		for (int row = 0; row < model.getRowCount(); row++)
		{
			Object name = model.getValueAt(row, 0);
			Object frac = model.getValueAt(row, 1);
			ExSpec spec = name != null ? md.getExSpecList().get(name.toString()) : null;
			if (spec != null && frac instanceof Number n)
			{
				fracs.put(spec, n.doubleValue());
			}
		}
		for (InitRegion region : regions)
		{
			if (!tempGiven)
			{
				region.setTemperature(null);
			}
			else if (temp != null)
			{
				region.setTemperature(temp);
			}
			if (!d_fracsMixed || !fracs.isEmpty())
			{
				region.setMassFractions(fracs);
			}
		}
	}
}
