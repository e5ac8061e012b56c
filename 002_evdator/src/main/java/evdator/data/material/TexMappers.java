/*
 * Supplies planar texture-coordinate mappers that size a texture from the material it is applied
 * to. A shared, serializable function turns an IMaterial into a width/height pair, and
 * newPlanarCoordMapper pairs that function with the given texture origin.
 */
package evdator.data.material;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PlanarCoordMapper;

import evdator.geom.Geometry;

public class TexMappers {
    static final long serialVersionUID = 1L;

    private static class MatSizeRetriever
        implements Serializable, Function<IMaterial, Point2d>
    {
        private static final long serialVersionUID = 9036542564056965835L;
        public static final MatSizeRetriever INSTANCE = new MatSizeRetriever();
        
        @Override
        public Point2d apply(IMaterial m) {
            // Anything other than a Material is sized as a 1 by 1 tile; a Material gives its own
            // width and height, both converted to Geometry.LENGTH_UNIT.
            if (!(m instanceof Material mat)) {
                return new Point2d(1.0,1.0);
            } else {
                return new Point2d(mat.getWidth().getValue(Geometry.LENGTH_UNIT),
                                   mat.getHeight().getValue(Geometry.LENGTH_UNIT));
            }
        }
        
        /**
         * Deserialization hands back the shared INSTANCE instead of a fresh copy, so only one
         * retriever object stays in use.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }
    
    public static PlanarCoordMapper newPlanarCoordMapper(Point3d texOrigin) {
        return new PlanarCoordMapper(MatSizeRetriever.INSTANCE, texOrigin);
    }
}
