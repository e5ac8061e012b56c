package evdator.data.camera;

import evdator.data.ICompElement;
import evdator.data.INamed;
import evdator.geom.IMerlinGeomSrc;

/**
 * Any evdator MerlinObj that functions as a camera.
 * <p>
 * All compound camera objects and specialty camera objects, such
 * as first-person view cameras, should implement this to get default
 * compatibility with all Merlin functionality.
 * </p>
 * <p>
 * An important paradigm for the ICameraObj objects is to avoid referencing
 * specific objects, but rather relative values and relationships where
 * possible.  For example, imagine an AttachedCam object that could be used
 * to Attach a camera to a vehicle: the camera data for the object would
 * be directly controlled by a particular vehicle (such as a tank) not the AttachedCam
 * object itself.  In short, this should be reflected by all ICameraObj objects
 * to a reasonable extent.
 * </p>
 */
public interface ICameraObj
    extends ICompElement, INamed, IMerlinGeomSrc
{}
