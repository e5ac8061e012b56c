/*
 * Adapts a BiConsumer into an operation; run hands the app and data straight to it.
 */
package evdator.actions;

import java.util.function.BiConsumer;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public class MerlinOpImpl extends AMerlinOp
{
	public final BiConsumer<EvdatorApp, EvdatorData> impl;

	public MerlinOpImpl(BiConsumer<EvdatorApp, EvdatorData> impl)
	{
		this.impl = impl;
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		impl.accept(app, md);
	}
}
