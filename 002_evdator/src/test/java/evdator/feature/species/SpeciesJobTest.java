/*
 * Covers species through Model>Edit Species... and the model's error checks. The first test
 * creates a species in the manager dialog, sets its molar mass and non-trace type, checks the
 * PRJ's contaminant and species lines, and undoes the edit. The second adds non-trace species one
 * at a time and reads the critical errors the species tree reports: at least two are needed, and
 * their default concentrations, H2O excepted, must total 1.
 */
package evdator.feature.species;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.units.UnitDouble;

import evdator.EntryPointFactory;
import evdator.actions.Undo;
import evdator.data.EvdatorData;

/** Model>Edit Species...: the manager dialog adds and edits species; the PRJ lists them; the non-trace rules. */
class SpeciesJobTest
{
	private static SpeciesRoot root(EvdatorData md)
	{
		return (SpeciesRoot)md.getComponentData(SpeciesData.GUID);
	}

	@Test
	void editSpeciesAddsAndEditsASpeciesThePrjLists() throws Exception
	{
		EvdatorData md = newModel();
		menu("Edit Species...");
		SpeciesMgrDlg dlg = waitFor(SpeciesMgrDlg.class);
		newItem(dlg, "New Species", "CO2");
		// The new species is the root's only member, so the first one found is it.
		Species co2 = edt(() -> root(md).flatten(Species.class).iterator().next());
		assertEquals("CO2", co2.getName());

		List<ValueField> fields = edt(() -> all(dlg, ValueField.class));
		type(fields.get(0), "44");
		choose(edt(() -> all(dlg, guiComboBox.class).get(0)), Species.TraceContaminant.NON_TRACE);
		close(dlg, "OK");
		assertEquals(44, co2.get(Species.MOLAR_MASS).get(SI.GRAM.divide(SI.MOLE)), 1e-9);
		assertEquals(Species.TraceContaminant.NON_TRACE, co2.get(Species.TRACE_CONTAMINANT));

		String prj = prj(md);
		assertEquals(List.of("1 ! contaminants:", "1"), section(prj, "! contaminants:").subList(0, 2));
		String[] row = section(prj, "! species:").get(2).split(" "); // # s t molwt mdiam edens decay Dm CCdef Cp Kuv u[5] name
		// The first four fields are #, s, t and molwt; the last must be the 44 entered.
		assertEquals(List.of("1", "1", "1", "44"), List.of(row).subList(0, 4));

		edt(() -> Undo.UI_HOOK_UNDO.run(null));
		// One undo brings molar mass back to 1 g/mol, the value the species held before the
		// dialog's edit.
		assertEquals(1, co2.get(Species.MOLAR_MASS).get(SI.GRAM.divide(SI.MOLE)), 1e-9);
	}

	@Test
	void nonTraceSpeciesComeInPairsWhoseConcentrationsSumToOne() throws Exception
	{
		EvdatorData md = newModel();
		Species n2 = nonTrace("N2", 0.8), o2 = nonTrace("O2", 0.1), h2o = nonTrace("H2O", 0.3);
		edt(() -> root(md).add(n2));
		// N2 alone triggers both errors: only one non-trace species, and a total of 0.80.
		assertEquals(List.of("CRITICAL There must be at least two non-trace species if there are any.",
			"CRITICAL The total Default Concentration of all non-trace species, besides H2O, must be 1. (Currently 0.80)."), errors(md));

		edt(() -> {
			root(md).add(o2);
			root(md).add(h2o);
		});
		assertEquals(1, errors(md).size());
		// With O2 and H2O added the pair rule holds, but H2O is left out of the sum, so 0.8 + 0.1
		// = 0.90 remains an error.
		assertTrue(errors(md).get(0).endsWith("(Currently 0.90)."));

		edt(() -> o2.set(Species.DEFAULT_CONCENTRATION, new UnitDouble(0.2, Unit.ONE)));
		// Raising O2 to 0.2 makes the total 0.8 + 0.2 = 1, which clears every error.
		assertEquals(List.of(), errors(md));
	}

	private static Species nonTrace(String name, double conc)
	{
		Species s = new Species(name);
		s.set(Species.TRACE_CONTAMINANT, Species.TraceContaminant.NON_TRACE);
		s.set(Species.DEFAULT_CONCENTRATION, new UnitDouble(conc, Unit.ONE));
		return s;
	}

	/** The errors the model tree (and Run Simulation) reports for the species, all critical. */
	private static List<String> errors(EvdatorData md) throws Exception
	{
		// Each error is reported as its level, a space, then its cause, read on the event thread.
		return edt(() -> EntryPointFactory.get(root(md)).tvEntryPoint.getErrors(md, root(md)).stream()
			.map(e -> e.level + " " + e.cause).toList());
	}
}
