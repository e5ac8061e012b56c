package evdator.io;

import java.io.File;

/**
 * File utility.
 * 
 */
public class FileUtil
{
    /**
     * All the file types handled by Evdator.
     * 
     */
    public enum Types
    {
        /** CONTAMW project file */
        CONTAM_PRJ(".prj"),
        /** input file */
        INPUT(".txt"),
        /** views file */
        VIEWS("_views.json"),
        /** geometry file */
        GEOM(".geom"),
        /** library file */
        LIB(".vlib");
        
        /** file extension */
        public final String tail;
        
        private Types(String tail)
        {
            this.tail = tail;
        }
    }

    /**
     * Get the filename for the file type. Example: For file "thisplant", getFn(dir, "thisplant", INPUT) returns
     * "thisplant.txt" in dir.
     * 
     * @param dir
     *            The directory of the given file name.
     * @param rootFn
     *            The root filename.
     * @param ftype
     *            The type of file being examined.
     * @return the filename for the file type.
     */
    public static File getFn(File dir, String rootFn, Types ftype)
    {
        // The tail is appended with no separator. VIEWS has no dot, e.g. "plant" gives
        // "plant_views.json". A null dir gives a path from rootFn alone.
        return new File(dir, rootFn + ftype.tail);
    }
}
