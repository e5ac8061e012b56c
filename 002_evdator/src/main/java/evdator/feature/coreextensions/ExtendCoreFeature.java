/*
 * Wraps the core tag dependency definitions in a new Feature.
 */
package evdator.feature.coreextensions;

import evdator.feature.Feature;

public class ExtendCoreFeature {
  
  public static Feature create() {
    return new Feature(new CoreFeatureDependencies());
  }
}
