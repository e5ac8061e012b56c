/*
 * Assembles the species feature by building one of each part (data, stream update handler, project
 * writer, dependencies, edit operations, selection ribbon and paste handler) and handing them all
 * to a single Feature.
 */
package evdator.feature.species;

import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.feature.Feature;
import evdator.feature.comps.ISelectionRibbon;

public class SpeciesFeature
{
    public static Feature create()
    {
        SpeciesData speciesData = new SpeciesData();
        SpeciesOISHandler speciesOIS = new SpeciesOISHandler();
        SpeciesPrjDataWriter speciesDataWriter = new SpeciesPrjDataWriter();
        SpeciesDependencies speciesDependencies = new SpeciesDependencies();
        EditSpeciesOp editSpeciesOp = new EditSpeciesOp();
        EditSpeciesMgrOp editSpeciesMgrOp = new EditSpeciesMgrOp();
        // The ribbon reuses the uiHook of the edit operation built just above, so the operation
        // must exist before the ribbon is made.
        ISelectionRibbon speciesRibbon = ISelectionRibbon.newDefaultSelectionRibbon(Species.class, editSpeciesOp.uiHook);
        PasteHandler speciesPasteHandler = new DefaultPasteHandler(SpeciesRoot.class);

        return new Feature(speciesData, speciesOIS, speciesDataWriter, speciesDependencies, editSpeciesOp, editSpeciesMgrOp,
                           speciesRibbon, speciesPasteHandler);
    }
}
