package melvotra.geometry.objs;

/** Catmull-Rom splines through points. */
public class CatmullRomSpline
{
	/** How the knots are spaced: by the chord lengths raised to alpha. */
	public enum Type
	{
		UNIFORM(0),
		CENTRIPETAL(0.5),
		CHORDAL(1);

		public final double alpha;

		Type(double alpha)
		{
			this.alpha = alpha;
		}
	}
}
