package evdator.feature.levels;

import evdator.feature.Feature;

/**
 * This class adds the Floor objects to the save file (in ContamX syntax)
 */
public class LevelFeature
{
    /**
     * Create the feature
     * @return The feature
     */
    public static Feature create() {
        // Pairs the project-file writer for floors with the stream handler that upgrades older
        // saved floors.
        return new Feature(
            new LevelPrjDataWriterComp(),
            new LevelsOISHandler()
        );
    }
}
