/*
 * Sets simulation parameters through the dialog, then checks them in the model and in the PRJ text
 * that prj(md) gives. under() returns the values on the line below a "!" header. The second test
 * gives a zone its own temperature, changes the default zone temperature, and expects the Custom
 * Zones confirmation and the new value in the PRJ.
 */
package evdator.feature.simparams;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;

import evdator.data.EvdatorData;
import evdator.data.RestorableProperties;
import evdator.data.schematics.geom.SchematicRoom;

/** Analysis>Simulation Parameters...: the dialog's method, time and density settings reach the PRJ. */
class SimParamsJobTest
{
	private static RestorableProperties params(EvdatorData md)
	{
		return (RestorableProperties)md.getComponentData(SimParamsFeature.GUID);
	}

	@Test
	void simulationParametersSetATransientRunThePrjWrites() throws Exception
	{
		EvdatorData md = newModel();
		menu("Simulation Parameters...");
		JDialog dlg = dialog("Simulation Parameters");
		List<guiComboBox> methods = edt(() -> all(dlg, guiComboBox.class));
		choose(methods.get(0), SimParamsProps.AirflowSimMethod.TRANSIENT);
		// Choosing transient airflow also switches the contaminant method to transient.
		assertEquals(SimParamsProps.ContaminantSimMethod.TRANSIENT, edt(() -> methods.get(1).getSelectedItem()));
		List<ValueField> fields = edt(() -> all(dlg, ValueField.class));
		type(fields.get(0), "3600"); // simulation time, s
		type(fields.get(1), "60"); // time step, s
		// The second check box is the vary-density option; the density fields below depend on it.
		edt(() -> all(dlg, guiCheckBox.class).get(1).doClick()); // vary density
		type(fields.get(3), "30"); // max iterations
		close(dlg, "OK");

		assertEquals(SimParamsProps.AirflowSimMethod.TRANSIENT, params(md).get(SimParamsProps.airflowSimMethod));
		String prj = prj(md);
		assertEquals("1", under(prj, "! sim_af")[0]);
		assertEquals("2", under(prj, "! sim_mf")[0]);
		String[] dens = under(prj, "! tsdens"); // tsdens relax tsmaxi cnvgSS densZP stackD dodMdt
		// Indices 0, 2, 3, 4 and 6 pick tsdens, tsmaxi, cnvgSS, densZP and dodMdt from the header;
		// relax and stackD are not checked.
		assertEquals(List.of("1", "30", "1", "1", "1"), List.of(dens[0], dens[2], dens[3], dens[4], dens[6]));
		// Fields 5 to 8 of the date line hold times: 3600 s is written as 01:00:00 and the 60 s
		// step as 00:01:00.
		assertEquals(List.of("01:00:00", "00:01:00", "00:01:00", "00:01:00"), List.of(under(prj, "! date_st")).subList(5, 9));
	}

	@Test
	void changingTheDefaultZoneTemperatureWarnsOfZonesWithTheirOwn() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom room = room(md, 0, 0, 4, 3);
		edt(() -> room.setTempDefinedLocally(true));
		menu("Simulation Parameters...");
		JDialog dlg = dialog("Simulation Parameters");
		type(edt(() -> all(dlg, ValueField.class)).get(2), "25");
		click(dlg, "OK");
		close(dialog("Custom Zones"), "OK");
		// The settings dialog closes only after the confirmation is answered.
		until(() -> !dlg.isShowing());
		// 25 °C is written as 25 + 273.15 = 298.15 K.
		assertEquals("298.15", under(prj(md), "! rows")[4]); // T, K
	}
}
