/*
 * Creates stairs by reusing the two-point corridor tool with a StairBuilder, unchanged.
 */
package evdator.mv.tools;

import evdator.builders.StairBuilder;
import evdator.mv.ModelView;

public class NewStairTool2Pt extends NewCorrTool2Pt<StairBuilder> {
    public NewStairTool2Pt(ModelView mv) {
        super(mv);
    }
}
