package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Placement of a background image: the image point anchorImage lies at anchorModel; image points aImage and
 * bImage lie distABModel apart in the model, their line turned abAngle from the model x axis.
 */
public class BGImageXform implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage, bImage;
	public final double distABModel, abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel,
		double abAngle)
	{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}
}
