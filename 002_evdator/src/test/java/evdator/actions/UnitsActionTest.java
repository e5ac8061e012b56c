package evdator.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

import evdator.EvdatorApp;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/** Switching between SI and English units. */
class UnitsActionTest
{
	@Test
	void choosingEnglishShowsLengthsInFeetAndBack()
	{
		assumeTrue(EvdatorApp.getApp() == null); // without a model the actions only keep the choice
		UnitsAction.ENGLISH_ACTION.actionPerformed(null);
		assertTrue(UnitsAction.ENGLISH_ACTION.isSelected());
		assertFalse(UnitsAction.SI_ACTION.isSelected());

		// a unit field takes the unit of its type in the chosen system: its value stays, its display converts
		guiUnitDoubleField field = new guiUnitDoubleField(new UnitDouble(3, SI.METER), UnitDoubleVR.unbounded());
		Unit feet = EnglishUS.getInstance().getUnit(UnitSystem.getType(field.getDisplayUnit()));
		assertEquals(NonSI.FOOT, feet);
		field.setDisplayUnit(feet);
		assertEquals("9.8425 ft", field.getText());
		assertEquals(3, ((UnitDouble)field.getValue()).getValue(SI.METER), 1e-12);

		UnitsAction.SI_ACTION.actionPerformed(null);
		assertTrue(UnitsAction.SI_ACTION.isSelected());
		assertFalse(UnitsAction.ENGLISH_ACTION.isSelected());
		field.setDisplayUnit(SIUS.getInstance().getUnit(UnitSystem.getType(field.getDisplayUnit())));
		assertEquals("3 m", field.getText());
	}
}
