/*
 * Declares the check that decides whether a tool is enabled for the given data.
 */
package evdator.mv.tools;

import evdator.data.EvdatorData;

public interface IConditionallyEnabledTool {

    public boolean isEnabled(EvdatorData data);

}
