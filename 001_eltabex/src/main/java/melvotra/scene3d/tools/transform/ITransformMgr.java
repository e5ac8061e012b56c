package melvotra.scene3d.tools.transform;

/** Carries out the transform a transform tool builds. */
public interface ITransformMgr
{
	/** Transforms the objects; postOp runs afterwards. */
	void commit(Runnable postOp);

	/** Drops the transform in progress. */
	void cancel();
}
