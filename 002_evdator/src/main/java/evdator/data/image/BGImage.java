/*
 * Places a raster image in the model: it holds the image, its file name, an opacity and a
 * BGImageXform placement, and getLWXform turns that placement into a matrix from image to model
 * coordinates. The setters for image, opacity and placement report a change through changedEvt;
 * setFilename does not. getRestoreObj and restoreFrom copy out and put back all of these fields.
 */
package evdator.data.image;

import java.io.File;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.BGImageXform;
import melvotra.image.IImage;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.data.IRestorable;
import evdator.geom.Geometry;

/**
 * A background image (a floor plan, say) placed in the model: image point anchorImage lies at anchorModel,
 * and image points A and B lie distAB apart, their line turned by an angle from the model's x axis.
 */
public class BGImage extends RasterImage implements IRestorable
{
	private static final long serialVersionUID = 1L;

	/** A model point, in {@link Geometry#LENGTH_UNIT}. */
	public record ModelPoint(double x, double y, double z)
	{
	}

	private IImage d_image;
	private String d_filename;
	/**
	 * The default placement maps the image one to one: A=(0,0) and B=(1,0) lie 1 apart at angle 0,
	 * so scale is 1, rotation 0 and the anchor sits at the origin.
	 */
	private BGImageXform d_xform = new BGImageXform(new Point2d(), new Point3d(), new Point2d(), new Point2d(1, 0), 1, 0);
	private float d_opacity = 1;

	public BGImage(String filename, IImage image)
	{
		// The name is the file name without its folder.
		super(new File(filename).getName());
		d_filename = filename;
		d_image = image;
	}

	@Override
	public IImage getImage()
	{
		return d_image;
	}

	public void setImage(IImage image)
	{
		d_image = image;
		changedEvt();
	}

	public String getFilename()
	{
		return d_filename;
	}

	public void setFilename(String filename)
	{
		d_filename = filename;
	}

	@Override
	public float getOpacity()
	{
		return d_opacity;
	}

	public void setOpacity(double opacity)
	{
		d_opacity = (float)opacity;
		changedEvt();
	}

	/** The placement, lengths in {@link Geometry#LENGTH_UNIT}, the angle in {@link Geometry#ANGLE_UNIT}. */
	public BGImageXform getTransformInfo()
	{
		return d_xform;
	}

	public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel, Point2d aImage, Point2d bImage,
		UnitDouble distABModel, UnitDouble abAngle)
	{
		d_xform = new BGImageXform(new Point2d(anchorImage), anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT), new Point2d(aImage),
			new Point2d(bImage), distABModel.getValue(Geometry.LENGTH_UNIT), abAngle.getValue(Geometry.ANGLE_UNIT));
		changedEvt();
	}

	public ModelPoint getAnchorModel()
	{
		Point3d p = d_xform.anchorModel;
		return new ModelPoint(p.x, p.y, p.z);
	}

	@Override
	public Matrix4d getLWXform()
	{
		BGImageXform x = d_xform;
		// Scale is model length per image unit, and rot turns the image's A-to-B direction onto
		// abAngle; for A=(0,0), B=(100,0), distAB 5 and abAngle pi/2 this gives scale 0.05 and rot
		// pi/2.
		double scale = x.distABModel / x.aImage.distance(x.bImage);
		double rot = x.abAngle - Math.atan2(x.bImage.y - x.aImage.y, x.bImage.x - x.aImage.x);
		Matrix4d m = new Matrix4d();
		m.rotZ(rot);
		m.mul(scale);
		// mul scaled every element, including the homogeneous one, so it is put back to 1.
		m.setElement(3, 3, 1);
		Point3d anchor = new Point3d(x.anchorImage.x, x.anchorImage.y, 0);
		// The translation is anchorModel minus the rotated and scaled anchorImage, so anchorImage
		// lands exactly on anchorModel.
		m.transform(anchor);
		Vector3d t = new Vector3d(x.anchorModel);
		t.sub(anchor);
		m.setTranslation(t);
		return m;
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		BGImage src = (BGImage)obj;
		// One pause around the field copies, so listeners get a single update.
		pauseUpdates();
		setName(src.getName());
		d_filename = src.d_filename;
		d_image = src.d_image;
		d_xform = src.d_xform;
		d_opacity = src.d_opacity;
		changedEvt();
		resumeUpdates();
	}
}
