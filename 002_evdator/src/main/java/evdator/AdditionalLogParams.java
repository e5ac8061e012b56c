/*
 * Provides one shared IAdditionalLogParams instance whose getAdditionalParams leaves the passed
 * list unchanged.
 */
package evdator;

import java.util.List;

import melvotra.gui.IAdditionalLogParams;

public class AdditionalLogParams implements IAdditionalLogParams {
    public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

    public void getAdditionalParams(List<String> params) {

    }
}
