package melvotra.gui;

import java.util.List;

/** Adds application lines to a crash log. */
public interface IAdditionalLogParams {
	void getAdditionalParams(List<String> params);
}
