package melvotra.animate;

/**
 * The two frames around a time and the interpolation parameter between them
 * (0 at frame1, 1 at frame2).
 */
public record InterpInfo<F>(F frame1, F frame2, double interpT) {
}
