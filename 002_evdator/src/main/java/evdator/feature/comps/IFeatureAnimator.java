package evdator.feature.comps;

import melvotra.animate.IAnimator;
import melvotra.util.Pair;

/**
 * makes sure all IAnimators directly or indirectly created by the feature are
 * notified of an invalid state through the ANIMATION_CHANGED event.
 */
public interface IFeatureAnimator extends IAnimator
{
    /**
     * Event key for the animation-changed notification; listeners must match this exact constant.
     */
    public static Object  ANIMATION_CHANGED = "FeatureAnimator.ANIMATION_CHANGED";
    
    public Pair<Double, Double> getTimeRange();
}
