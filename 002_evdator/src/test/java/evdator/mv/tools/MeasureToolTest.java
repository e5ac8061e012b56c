package evdator.mv.tools;

import static evdator.mv.ViewDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Measure tool: the length of the clicked path, shown in the model's units. */
class MeasureToolTest
{
	@Test
	void measuresThePathInTheCurrentUnits() throws Exception
	{
		newModel();
		view(VIEW_TOP);
		menu("View", "Reset View to All Objects");
		double[][] path = {{-2, -1}, {1, -1}, {1, 3}};
		assertEquals("Total measurement = 7 m", measure(path));

		menu("View", "Units", "English");
		try
		{
			assertEquals("Total measurement = 22.9659 ft", measure(path));
		}
		finally
		{
			menu("View", "Units", "SI");
		}
	}
}
