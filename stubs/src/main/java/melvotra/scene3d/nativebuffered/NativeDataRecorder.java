/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

import melvotra.io.nativexfer.INativeStream;

/** Records what a natively mirrored object writes, for the stand-in to read back in order. */
final class NativeDataRecorder implements INativeStream
{
	private final List<Object> d_values = new ArrayList<>();
	private int d_next;

	@Override
	public void writeBoolean(boolean val)
	{
		d_values.add(val);
	}

	@Override
	public void writeBooleans(boolean... vals)
	{
		for (boolean v : vals)
			d_values.add(v);
	}

	@Override
	public void writeDoubles(double... vals)
	{
		for (double v : vals)
			d_values.add(v);
	}

	@Override
	public void writeFloats(float... vals)
	{
		for (float v : vals)
			d_values.add(v);
	}

	boolean nextBoolean()
	{
		return (Boolean)d_values.get(d_next++);
	}

	double nextDouble()
	{
		return ((Number)d_values.get(d_next++)).doubleValue();
	}

	float[] nextFloats(int n)
	{
		float[] f = new float[n];
		for (int m = 0; m < n; m++)
			f[m] = ((Number)d_values.get(d_next++)).floatValue();
		return f;
	}
}
