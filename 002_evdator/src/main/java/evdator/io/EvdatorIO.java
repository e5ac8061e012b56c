package evdator.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import melvotra.gui.guiProgressMonitor;
import melvotra.util.CancelledException;
import melvotra.util.IWarning;
import melvotra.util.TaskProgress;
import melvotra.util.WarningReport;

import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Utility class for Evdator. Allows files to be opened and saved.
 * 
 */
public class EvdatorIO
{
    /** file-save option */
    public static final int FS_OPTIONS = 3;
    
    /** Teci version */
    public static final int TECI_VERSION = 19;
    
    /** Evdator version */
    public static enum Version
    {
        /** earliest file version */
        VER_PRE_ALPHA_00(0),
        /** Alpha version of Evdator */
        VER_ALPHA(1),
        /** beta version of Evdator */
        VER_0200(200),
        VER_0201(201),
        VER_0202(202),
        VER_204(204),
        VER_205(205),
        VER_206(206),
        VER_207(207),
        VER_208(208),
        VER_209(209),
        VER_210(210),
        VER_211(211),
        VER_212(212),
        /**
         * curr() takes the last constant, so new versions must be added at the end with a higher
         * num than all before. getVersion() also needs each num to be unique.
         */
        VER_213(213);
        
        /** file version number */
        public final int num;
        
        private Version(int num)
        {
            assert 0 <= num;
            this.num = num;
        }
        
        /**
         * @return the most recent version of Evdator.
         */
        public static Version curr()
        {
            // This number is written at the head of every saved file. A file with a larger number
            // is treated as newer on open.
            return values()[values().length-1];
        }
        
        /**
         * Indicates whether the version passed is a later version than this.
         * 
         * @param version
         *            a Evdator version
         * @return if this Evdator is prior to the version passed
         */
        public boolean isPrior(Version version)
        {
            return num < version.num;
        }
        
        /**
         * Indicates whether the version passed is a later version than this.
         * 
         * @param version
         *            a file version
         * @return if this Evdator is prior to the version passed
         */
        public boolean isPrior(int version)
        {
            return num < version;
        }
        
        /**
         * Indicates whether the version passed is the same version as this.
         * 
         * @param version
         *            a Evdator version.
         * @return if this Evdator is the same as the version passed
         */
        public boolean isVersion(Version version)
        {
            return num == version.num;
        }
        
        /**
         * Indicates whether the version passed is the same as this.
         * 
         * @param version
         *            a file version integer.
         * @return if this Evdator is the same as the version passed
         */
        public boolean isVersion(int version)
        {
            return num == version;
        }
        
        /**
         * Indicates whether the version passed is an earlier version than this.
         * 
         * @param version
         *            version number.
         * @return if this Evdator is newer than the version passed
         */
        public boolean isLater(Version version)
        {
            return num > version.num;
        }
        
        /**
         * Indicates whether the version passed is an earlier version than this.
         * 
         * @param version
         *            an integer.
         * @return if this Evdator is newer than the version passed
         */
        public boolean isLater(int version)
        {
            return num > version;
        }
        
        /**
         * @param num
         *            a file version number.
         * @return the Version with the same number (or null)
         */
        public static Version getVersion(int num)
        {
            // This is a linear scan. A number with no constant returns null, e.g. 203, which lies
            // between VER_0202 and VER_204.
            for (Version ver : Version.values())
            {
                if (ver.num == num)
                {
                    return ver;
                }
            }
            return null;
        }
    }
    
    /**
     * Utility that writes a model to an object stream with the version and revision into the stream. This should be the
     * first data written into a stream. TECI data will follow after. The version and revision will be included.
     * 
     * @param filename
     *            a file path.
     * @param md
     *            a model.
     * @throws IOException
     *             if the data was not written successfully.
     */
    public static void writeModel(String filename, EvdatorData md) throws IOException
    {
        // MerlinOOS writes the header in its constructor, before the model. Try-with-resources
        // closes the stream, flushing the buffer, even when the write fails.
        try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename))))
        {
            oos.writeModel(md);
        }
    }
    
    /**
     * The results from loading a model from file. This encapsulate the data object and warnings.
     */
    public static class OpenResult
    {
        /** Data about the model */
        public final EvdatorData data;
        /** Warning report */
        public final WarningReport<? extends IWarning> warnings;
        
        public OpenResult(EvdatorData data, WarningReport<? extends IWarning> warnings)
        {
            this.data = data;
            this.warnings = warnings;
        }
    }
    
    /**
     * Thrown when trying to open a file with a version inconsistent with the current version.
     * <p>
     * If the file is newer, it likely opened with warnings before this exception was thrown, and the open would have
     * been aborted from the user's choice to not continue due to concerns of lost data. The warning report in this case
     * will be empty.
     */
    public static class BadVersionException extends Exception
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * True if the file was made with a newer version of Evdator. False if the file was made with an older version of
         * Evdator.
         */
        public final boolean tooNew;
        
        public BadVersionException(String msg, boolean tooNew)
        {
            super(msg);
            this.tooNew = tooNew;
        }
    }
    
    /**
     * Opens a model from a file.
     * 
     * @param parent
     *            the parent source of this interaction
     * @param filename
     *            a file path
     * @param execSkippableTask
     *            a map function that can be skipped by the user.
     * @param decisions
     *            a decision-maker
     * @param featureUpdaters
     *            a collection of input-stream feature handlers
     * @return loaded EvdatorData as well as warnings
     * @throws IOException
     *             if the data was not read successfully.
     * @throws BadVersionException
     *             if the file's version is not compatible.
     * @throws CancelledException
     *             if the operation was cancelled prematurely
     */
    public OpenResult openModel(Component parent, String filename, BiConsumer<TaskProgress, guiProgressMonitor.PMRunnable> execSkippableTask,
            EvdatorOIS.DecisionMaker decisions, Collection<IInputStreamFeatureHandler> featureUpdaters)
            throws IOException, CancelledException, BadVersionException
    {
        EvdatorOIS ois = null;
        try
        {
            FileInputStream fis = new FileInputStream(filename);
            BufferedInputStream bis = new BufferedInputStream(fis);
            // The constructor reads the header at once. A short or foreign file fails here with
            // ois still null, so the catch below reports it as an IOException, not a version
            // problem.
            ois = new EvdatorOIS(bis, false, featureUpdaters);
            
            if (!ois.canOpenVersion())
            {
                String msg = String.format(Intl.intl("The file was made with an old version of %s."), "Evdator");
                throw new BadVersionException(msg, false);
            }
            
            if (ois.isNewer())
            {
                // The user is asked only when the file's version number is above the current one.
                int option = JOptionPane.showConfirmDialog(parent,
                        String.format(Intl.intl("This file was created with %s, which is newer\nthan this version.  Would you like to try to open it anyway?\nNOTE: Some newer features may be lost if the file is resaved."), "Evdator "+ois.getRevision()),
                        String.format(Intl.intl("Newer %s File"), "Evdator"),
                        JOptionPane.YES_NO_OPTION);
                if (option != JOptionPane.YES_OPTION)
                {
                    // Declining is raised as a CancellationException. It is caught below and
                    // turned into CancelledException, so it is not reported as a read failure.
                    throw new CancellationException();
                }
            }
            
            EvdatorData md = ois.readModel(decisions);
            
            return new OpenResult(md, ois.getWarnings());
        }
        catch (CancellationException e)
        {
            throw new CancelledException();
        }
        catch (BadVersionException e)
        {
            // This is rethrown as is, so the Throwable handler below does not wrap it in an
            // IOException.
            throw e;
        }
        catch (Throwable t)
        {
            // Once the header says the file is newer, any later failure, including Errors, is
            // reported as tooNew. The cause is dropped.
            if (ois != null && ois.isNewer())
            {
                String msg = String.format(Intl.intl("The file was made with a newer version of %s."), "Evdator");
                throw new BadVersionException(msg, true);
            }
            else if (t instanceof IOException)
            {
                throw (IOException) t;
            }
            else
            {
                // Non-IO failures such as ClassNotFoundException or a bad cast are wrapped so
                // callers see only IOException.
                throw new IOException(t);
            }
        }
        finally
        {
            if (ois != null)
            {
                try
                {
                    // A failure on close is only printed. It never replaces the returned result or
                    // the exception already thrown.
                    ois.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }
}
