package evdator.feature.helloworld;

import evdator.feature.Feature;

/**
 * Bundles the sample selection tab as this feature's only component.
 */
public class HelloWorldFeature
{
    /**
     * Creates the feature. 
     * @return The feature
     */
    public static Feature create() {
        // The tab builds its panel only when getSections is first called.
        return new Feature(
            new SelectionTab()
        );
    }    
}
