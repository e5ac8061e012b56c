/*
 * Exercises the Delete action through its UI hook on fresh models. The first case tries to delete
 * the only air handling system, which is refused. The second deletes a species that a source/sink
 * element still uses: a replacement is chosen in a prompt, and Undo then restores both the
 * reference and the species list. Each dialog's answer is set up before the run that raises it,
 * and the returned lists collect the texts the dialogs showed.
 */
package evdator.actions;

import static evdator.EditJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.MerlinComboBox;

/** Edit>Delete: refused by an entry point's check; confirmed, with a replacement asked for what is in use, and undone. */
class DeleteTest
{
	@Test
	void theLastAirHandlingSystemStays() throws Exception
	{
		EvdatorData md = newModel();
		SimpleAHSRoot root = (SimpleAHSRoot)md.getComponentData(SimpleAHSFeature.GUID);
		// The new model's first air handling system is selected, and it must be the only one so
		// that Delete reaches the at-least-one check.
		select(md, root.flatten(SimpleAHS.class).iterator().next());
		List<String> message = answer("Invalid Entry", "OK", null);
		run(Delete.UI_HOOK);
		assertEquals(List.of("You must have at least one Air Handling System defined at all times."), message);
		assertEquals(1, root.flatten(SimpleAHS.class).size());
	}

	@Test
	void aSpeciesInUseIsReplaced() throws Exception
	{
		EvdatorData md = newModel();
		Species co2 = new Species("CO2"), co = new Species("CO");
		SourceSinkElement e = new SourceSinkElement("E", co2);
		add(md, SpeciesData.GUID, co2, co);
		add(md, SourceSinkElementData.GUID, e);
		SpeciesRoot species = (SpeciesRoot)md.getComponentData(SpeciesData.GUID);
		select(md, co2);
		List<String> confirm = answer("Remove?", "Yes", null);
		// The prompt's combo box is set to CO before OK is pressed, so the element that used CO2
		// is moved to CO before CO2 leaves the species list.
		List<String> prompt = answer("Select Replacement", "OK", dlg -> find(dlg, MerlinComboBox.class).setSelectedItem(co));
		run(Delete.UI_HOOK);
		assertEquals(List.of("<html>Are you sure you want to remove 1 object (0 groups)?</html>"), confirm);
		assertEquals("Selected object, CO2, is in use.", prompt.get(0));
		assertEquals(List.of(co), species.getMembers(Species.class));
		assertSame(co, e.get(SourceSinkElement.SPECIES));

		// A single undo reverts both the removal and the reassignment, so the element points at
		// CO2 again and both species are back.
		run(Undo.UI_HOOK_UNDO);
		assertSame(co2, e.get(SourceSinkElement.SPECIES));
		assertEquals(2, species.getMembers(Species.class).size());
	}
}
