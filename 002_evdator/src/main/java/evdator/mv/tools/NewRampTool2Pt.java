package evdator.mv.tools;

import evdator.builders.RampBuilder;
import evdator.mv.ModelView;

/**
 * Interaction tool for creating new ramps
 * 
 */
public class NewRampTool2Pt extends NewCorrTool2Pt<RampBuilder> {
    /**
     * Only binds NewCorrTool2Pt to RampBuilder; all behaviour is inherited.
     */
    public NewRampTool2Pt(ModelView mv) {
        super(mv);
    }
}
