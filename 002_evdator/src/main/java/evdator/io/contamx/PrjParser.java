/*
 * Reads a whitespace-separated text project description from a stream into one PrjData object,
 * section by section. parse owns a single Scanner and passes it, with the PrjData, through a fixed
 * chain of private section readers. Each reader therefore starts exactly where the previous one
 * stopped, and the call order in parse is the order of sections in the input. The minor version
 * number from the first line decides which optional lines and fields the readers expect. Many
 * sections are only counted: their records are read and discarded up to a "-999" terminator line.
 * Malformed input ends the parse with a Scanner or number-format runtime exception, so no partly
 * filled object is returned.
 */
package evdator.io.contamx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The class keeps no state of its own; the readers share state only through the Scanner position
 * and the PrjData argument.
 */
public class PrjParser {
    /**
     * Returns a new PrjData object on completion.
     *
     * @param is An input stream.
     * @return a PrjData object
     */
    public static PrjData parse(InputStream is) {
        // Fields that the input does not supply, such as those gated on a higher minor version,
        // keep whatever initial values a new PrjData gives them.
        PrjData data = new PrjData();

        // Closing the Scanner at the end of this block also closes the InputStream passed in,
        // because Scanner closes a Closeable source, so callers cannot reuse the stream
        // afterwards.
        try (Scanner s = new Scanner(is)) {
            // This call must come first because the version string it stores is needed to derive
            // minorVersion for the later readers.
            parseLine1(s, data);
            int majorVersion, minorVersion;

            // The version string is "major.minor"; any non-digit characters
            // in the minor part are ignored.
            {
                // For "3.4" the split gives ["3", "4"], so majorVersion is 3 and minorVersion is
                // 4. A version with no dot makes index 1 throw ArrayIndexOutOfBoundsException. A
                // minor part with no digits leaves an empty string, which parseInt rejects with
                // NumberFormatException.
                String[] versionSplit = data.version.split("\\.");

                majorVersion = Integer.parseInt(versionSplit[0]);
                minorVersion = Integer.parseInt(versionSplit[1].replaceAll("[^0-9]", ""));
            }
            // This check runs only when the JVM has assertions enabled; otherwise any major number
            // is accepted and only minorVersion shapes the parse.
            assert(majorVersion == 3);

            // The revision line is dropped whatever it contains.
            s.nextLine(); // Skip "revision control number" line
            // Each reader below consumes its own lines, including any terminator, so reordering
            // these calls or dropping one shifts every later reader onto the wrong lines.
            parseProjectParameters(s, data);
            // Only readers whose layout depends on the version receive minorVersion; the
            // thresholds they test are 1, 2, 3 and 4.
            parseBuildingDescription(s, data, minorVersion);
            parseWeatherData(s, data);
            parseContaminantParameters(s, data, minorVersion);
            parseSimulationControlParameters(s, data, minorVersion);

            // From here on each section begins with a line whose first token is a record count.
            parsePrjChunkCtm(s, data);
            parsePrjChunkSpcs(s, data);
            parsePrjChunkLevel(s, data);
            parsePrjChunkDayScheduleArray(s, data);
            parsePrjChunkWeekSchedule(s, data);
            parsePrjChunkWpf(s, data);
            parsePrjChunkKinr(s, data);
            parsePrjChunkFlte(s, data);
            parsePrjChunkFilt(s, data);
            parsePrjChunkCse(s, data);
            parsePrjChunkAflElement(s, data);
            parsePrjChunkDfe(s, data);
            parsePrjChunkSelmt(s, data);
            parsePrjChunkCtrl(s, data);
            parsePrjChunkAhs(s, data, minorVersion);
            parsePrjChunkZone(s, data);
            parsePrjChunkNode(s, data);
            parsePrjChunkPath(s, data, minorVersion);
            parsePrjChunkJunc(s, data);
            parsePrjChunkMassFractions(s, data);
            parsePrjChunkDct(s, data);
            parsePrjChunkCss(s, data);
            parsePrjChunkOsch(s, data);
            parsePrjChunkPexp(s, data);
            parsePrjChunkNotes(s, data);
        }

        // The object is returned only after the Scanner, and with it the stream, has been closed.
        return data;
    }

    /**
     * The name must start the line: it is split without trimming, so leading whitespace would make
     * tokens[0] empty and shift version and echo one place. Tokens after the third are ignored.
     */
    private static void parseLine1(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.name = tokens[0];
        data.version = tokens[1];
        data.echo = Integer.parseInt(tokens[2]);
    }

    /**
     * The eleven values are read token by token, so they may be spread over any number of lines;
     * only their order matters.
     */
    private static void parseProjectParameters(Scanner s, PrjData data) {
        s.nextLine(); // Skip title line

        data.rows = s.nextInt();
        data.cols = s.nextInt();
        data.ud = s.nextInt();
        data.uf = s.nextInt();
        data.T = s.nextDouble();
        data.uT = s.nextInt();
        data.N = s.nextDouble();
        data.wH = s.nextDouble();
        data.u = s.nextInt();
        data.Ao = s.nextDouble();
        data.a = s.nextDouble();
        // After token reads the Scanner sits just past the last value on its line. This call
        // consumes the rest of that line, so the next section starts on a fresh line. The same
        // step ends most token-based groups below.
        s.nextLine();
    }

    /**
     * Below minor version 1 the whole section, title included, is absent, and scale through
     * showGeom are left unset.
     */
    private static void parseBuildingDescription(Scanner s, PrjData data, int minorVersion) {
        if (minorVersion >= 1) {
            s.nextLine(); // Skip title line

            data.scale = s.nextDouble();
            data.us = s.nextInt();
            data.orgRow = s.nextInt();
            data.orgCol = s.nextInt();
            data.invYaxis = s.nextInt();
            data.showGeom = s.nextInt();

            s.nextLine();
        }
    }

    /**
     * The two weather records share one layout: five doubles, an integer day and four integer unit
     * codes, in that order.
     */
    private static void parseWeatherData(Scanner s, PrjData data) {
        s.nextLine(); // Skip title line

        data.steadyStateSim = new PrjData.WeatherData();
        data.steadyStateSim.Ta = s.nextDouble();
        data.steadyStateSim.Pb = s.nextDouble();
        data.steadyStateSim.Ws = s.nextDouble();
        data.steadyStateSim.Wd = s.nextDouble();
        data.steadyStateSim.rh = s.nextDouble();
        data.steadyStateSim.day = s.nextInt();

        // Exactly four unit codes are read per record; any further value on the line is discarded
        // by the nextLine that follows.
        for (int i = 0; i < 4; i++) {
            data.steadyStateSim.unitsCollection[i] = s.nextInt();
        }

        s.nextLine();

        data.windPresTest = new PrjData.WeatherData();
        data.windPresTest.Ta = s.nextDouble();
        data.windPresTest.Pb = s.nextDouble();
        data.windPresTest.Ws = s.nextDouble();
        data.windPresTest.Wd = s.nextDouble();
        data.windPresTest.rh = s.nextDouble();
        data.windPresTest.day = s.nextInt();

        for (int i = 0; i < 4; i++) {
            data.windPresTest.unitsCollection[i] = s.nextInt();
        }

        s.nextLine();
    }

    /**
     * Eight lines are dropped before the reference point. If the input has a different number,
     * nextDouble meets text and throws InputMismatchException.
     */
    private static void parseContaminantParameters(Scanner s, PrjData data, int minorVersion) {
        s.nextLine(); // Skip title lines
        s.nextLine(); // ditto
        s.nextLine(); // ditto
        s.nextLine(); // ditto
        s.nextLine(); // ditto
        s.nextLine(); // ditto
        s.nextLine(); // ditto
        s.nextLine(); // ditto

        data.Xref = s.nextDouble();
        data.Yref = s.nextDouble();
        data.Zref = s.nextDouble();

        data.angle = s.nextDouble();
        data.uXYZ = s.nextInt();

        // The first call ends the line holding uXYZ and the second drops the whole line after it,
        // so epsP is read from the line after that.
        s.nextLine(); // Skip "-999"
        s.nextLine();
        data.epsP = s.nextDouble();
        data.epsS = s.nextDouble();

        // These three values are kept as raw tokens and not parsed, so any non-blank text is
        // accepted.
        data.tShift = s.next();
        data.dStart = s.next();
        data.dEnd = s.next();

        data.wp = s.nextInt();
        data.mf = s.nextInt();
        // wpctrig is read only from minor version 1; in older input the group ends after mf.
        if (minorVersion >= 1) {
            data.wpctrig = s.nextInt();
        }

        s.nextLine();
    }

    /**
     * Reads a long run of fixed groups, mostly separated by skipped lines, with several groups
     * present only from a given minor version. A miscount of skipped lines anywhere here misaligns
     * every later value.
     */
    private static void parseSimulationControlParameters(Scanner s, PrjData data, int minorVersion) {
        s.nextLine(); // Skip title lines

        data.latd = s.nextDouble();
        data.longtd = s.nextDouble();
        data.tznr = s.nextDouble();
        data.altd = s.nextDouble();
        data.Tgrnd = s.nextDouble();
        data.utg = s.nextInt();
        data.u_a = s.nextInt();

        // The two-call pattern recurs below: the first nextLine finishes the line of the last
        // value read, and the second skips one whole line.
        s.nextLine();
        s.nextLine(); // Skip "-999"

        data.sim_af = s.nextInt();
        data.afcalc = s.nextInt();
        data.afmaxi = s.nextInt();
        data.afrcnvg = s.nextDouble();
        data.afacnvg = s.nextDouble();
        data.afrelax = s.nextDouble();
        data.uac = s.nextInt();
        data.Pbldg = s.nextDouble();
        data.uPb = s.nextInt();

        s.nextLine();
        s.nextLine(); // Skip "-999"

        data.slae = s.nextInt();
        data.rs = s.nextInt();
        data.aflmaxi = s.nextInt();
        data.aflcnvg = s.nextDouble();
        data.aflinit = s.nextInt();
        data.Tadj = s.nextInt();

        s.nextLine();
        s.nextLine(); // Skip "-999"

        // This solver group has no slae, rs or gamma values, unlike the two that follow, so it
        // supplies six values.
        data.cyclic = new PrjData.LinearSolverContam();
        data.cyclic.sim_mf = s.nextInt();
        data.cyclic.maxi = s.nextInt();
        data.cyclic.relcnvg = s.nextDouble();
        data.cyclic.abscnvg = s.nextDouble();
        data.cyclic.relax = s.nextDouble();
        data.cyclic.ucc = s.nextInt();

        s.nextLine();

        // The nonTrace and trace groups share one eight-value layout: slae, rs, maxi, relcnvg,
        // abscnvg, relax, gamma, ucc.
        data.nonTrace = new PrjData.LinearSolverContam();
        data.nonTrace.slae = s.nextInt();
        data.nonTrace.rs = s.nextInt();
        data.nonTrace.maxi = s.nextInt();
        data.nonTrace.relcnvg = s.nextDouble();
        data.nonTrace.abscnvg = s.nextDouble();
        data.nonTrace.relax = s.nextDouble();
        data.nonTrace.gamma = s.nextDouble();
        data.nonTrace.ucc = s.nextInt();

        s.nextLine();

        data.trace = new PrjData.LinearSolverContam();
        data.trace.slae = s.nextInt();
        data.trace.rs = s.nextInt();
        data.trace.maxi = s.nextInt();
        data.trace.relcnvg = s.nextDouble();
        data.trace.abscnvg = s.nextDouble();
        data.trace.relax = s.nextDouble();
        data.trace.gamma = s.nextDouble();
        data.trace.ucc = s.nextInt();

        s.nextLine();

        // From minor version 1 a fourth solver group follows, with seven values and no gamma.
        if (minorVersion >= 1) {
            data.cvodeSolver = new PrjData.LinearSolverContam();
            data.cvodeSolver.slae = s.nextInt();
            data.cvodeSolver.rs = s.nextInt();
            data.cvodeSolver.maxi = s.nextInt();
            data.cvodeSolver.relcnvg = s.nextDouble();
            data.cvodeSolver.abscnvg = s.nextDouble();
            data.cvodeSolver.relax = s.nextDouble();
            data.cvodeSolver.ucc = s.nextInt();

            s.nextLine();
        }

        s.nextLine(); // Skip "-999"

        data.mfSolver = s.nextInt();
        data.sim1dz = s.nextInt();
        data.sim1dd = s.nextInt();
        data.celldx = s.nextDouble();
        data.simVjt = s.nextInt();
        data.udx = s.nextInt();

        s.nextLine();

        // From minor version 1 a title line and four values appear here; older input goes straight
        // to the next title line.
        if (minorVersion >= 1) {
            s.nextLine(); // Skip title line

            data.cvode = s.nextInt();
            data.rcnvg = s.nextDouble();
            data.acnvg = s.nextDouble();
            data.dtmax = s.nextDouble();

            s.nextLine();
        }

        s.nextLine(); // Skip title line

        data.tsdens = s.nextInt();
        data.relax = s.nextDouble();
        data.tsmaxi = s.nextInt();
        // From minor version 1 the four extra integers follow tsmaxi in token order; older input
        // ends the group after tsmaxi.
        if (minorVersion >= 1) {
            data.cnvgSS = s.nextInt();
            data.densZP = s.nextInt();
            data.stackD = s.nextInt();
            data.dodMdt = s.nextInt();
        }

        s.nextLine();
        s.nextLine(); // Skip "-999"

        // The nine date, time and step values are stored as raw tokens and are not checked.
        data.dateSt = s.next();
        data.timeSt = s.next();
        data.date0 = s.next();
        data.time0 = s.next();
        data.date1 = s.next();
        data.time1 = s.next();
        data.tStep = s.next();
        data.tList = s.next();
        data.tScrn = s.next();

        s.nextLine();
        s.nextLine(); // Skip "-999"

        data.restart = s.nextInt();
        data.date = s.next();
        data.time = s.next();

        s.nextLine();
        s.nextLine(); // Skip "-999"

        data.list = s.nextInt();
        data.doDlg = s.nextInt();
        data.pfsave = s.nextInt();
        data.zfsave = s.nextInt();
        data.zcsave = s.nextInt();

        s.nextLine();
        s.nextLine(); // Skip "-999"

        // This group is read as one whole line, so all eight flags must sit on that line. The next
        // nextLine then already starts a fresh line.
        String[] tokens = s.nextLine().trim().split("\\s+");

        data.achvol = Integer.parseInt(tokens[0]);
        data.achsave = Integer.parseInt(tokens[1]);
        data.abwsave = Integer.parseInt(tokens[2]);
        data.cbwsave = Integer.parseInt(tokens[3]);
        data.expsave = Integer.parseInt(tokens[4]);
        data.ebwsave = Integer.parseInt(tokens[5]);
        data.zaasave = Integer.parseInt(tokens[6]);
        data.zbwsave = Integer.parseInt(tokens[7]);

        if (minorVersion >= 1) {
            // Because the flag line was consumed whole, this call skips one complete line before
            // the six values read from minor version 1.
            s.nextLine();
            data.rzf = s.nextInt();
            data.rzm = s.nextInt();
            data.rz1 = s.nextInt();
            data.csm = s.nextInt();
            data.srf = s.nextInt();
            data.log = s.nextInt();

            s.nextLine();
        }

        // Minor version 2 adds a title line and five more integer flags.
        if (minorVersion >= 2) {
            s.nextLine(); // Skip title line

            data.bcx = s.nextInt();
            data.dcx = s.nextInt();

            data.pfq = s.nextInt();
            data.zfq = s.nextInt();
            data.zcq = s.nextInt();

            s.nextLine();
        }

        // Minor version 4 adds a title line and a whole line holding dens and grav. Since that
        // line is consumed whole, no finishing call is needed before the skip below.
        if (minorVersion >= 4) {
            s.nextLine(); // Skip title line

            tokens = s.nextLine().trim().split("\\s+");

            data.dens = Double.parseDouble(tokens[0]);
            data.grav = Double.parseDouble(tokens[1]);
        }

        s.nextLine(); // Skip "-999"

        // The whole next line is kept verbatim in extra, including any surrounding spaces.
        data.extra = s.nextLine();

        // When nrvals is positive, exactly one further line is skipped whatever its value; nrvals
        // 5, for example, still skips just one line.
        tokens = s.nextLine().split("\\s+");
        data.nrvals = Integer.parseInt(tokens[0]);
        if (data.nrvals > 0) {
            s.nextLine(); // Skip a title line if needed
        }

        s.nextLine(); // Skip title line

        tokens = s.nextLine().trim().split("\\s+");

        data.valZ = Integer.parseInt(tokens[0]);
        data.valD = Integer.parseInt(tokens[1]);
        data.valC = Integer.parseInt(tokens[2]);

        s.nextLine(); // Skip title line

        // This line needs at least six tokens, and ten from minor version 4, where tokens 6 to 9
        // supply solv, smooth, cnvgUVW and cnvgT.
        tokens = s.nextLine().trim().split("\\s+");

        data.cfd = Integer.parseInt(tokens[0]);
        data.cfdcnvg = Double.parseDouble(tokens[1]);
        data.var = Integer.parseInt(tokens[2]);
        data.zref = Integer.parseInt(tokens[3]);
        data.maxi = Integer.parseInt(tokens[4]);
        data.dtcmo = Integer.parseInt(tokens[5]);

        if (minorVersion >= 4) {
            data.solv = Integer.parseInt(tokens[6]);
            data.smooth = Integer.parseInt(tokens[7]);
            data.cnvgUVW = Double.parseDouble(tokens[8]);
            data.cnvgT = Double.parseDouble(tokens[9]);
        }

        // The terminator is checked only with assertions enabled, but it is consumed either way,
        // which keeps the next reader aligned.
        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    /**
     * When nctm is positive, exactly one line follows the count line; when it is zero, none does.
     * Unlike most sections, no terminator is read here.
     */
    private static void parsePrjChunkCtm(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nctm = Integer.parseInt(tokens[0]);

        if (data.nctm > 0) {
            s.nextLine();
        }
    }

    /**
     * Only the count is kept. The loop below reads and discards lines until one equals "-999"
     * after trimming, and that line is consumed too. If no such line appears, nextLine throws
     * NoSuchElementException at end of input. The count is not compared with the number of lines
     * skipped. Every count-only section below works the same way.
     */
    private static void parsePrjChunkSpcs(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nspcs = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    /**
     * The section title line is skipped even when nlev is zero. Each level is a data line, a title
     * line and ni icon lines. For nlev 2 with ni 3 and 0, the reader takes 1 + (1 + 1 + 3) + (1 +
     * 1 + 0) = 8 lines after the count line, then the terminator.
     */
    private static void parsePrjChunkLevel(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nlev = Integer.parseInt(tokens[0]);

        s.nextLine(); // Skip title line

        // levelList is replaced with a new list on every parse, so it holds only levels from this
        // input.
        data.levelList = new ArrayList<>();

        for (int n = 0; n < data.nlev; n++) {
            tokens = s.nextLine().trim().split("\\s+");

            PrjData.Level currentLevel = new PrjData.Level(null);
            currentLevel.nr = Integer.parseInt(tokens[0]);
            currentLevel.refHt = Double.parseDouble(tokens[1]);
            currentLevel.delHt = Double.parseDouble(tokens[2]);
            currentLevel.ni = Integer.parseInt(tokens[3]);
            currentLevel.u_rfht = Integer.parseInt(tokens[4]);
            currentLevel.u_dlht = Integer.parseInt(tokens[5]);
            // The name is the seventh token only, so it cannot contain blanks; later tokens on the
            // line are ignored.
            currentLevel.levelName = tokens[6];
            data.levelList.add(currentLevel);

            // This title line is skipped even when the level has no icons.
            s.nextLine(); // Skip title line

            // The array length equals ni, so exactly ni icon lines are read and each slot is
            // filled in order.
            currentLevel.icons = new PrjData.Icon[currentLevel.ni];

            for (int i = 0; i < currentLevel.ni; i++) {
                PrjData.Icon icon = new PrjData.Icon();

                tokens = s.nextLine().trim().split("\\s+");

                icon.iconType = Integer.parseInt(tokens[0]);
                icon.colPos = Integer.parseInt(tokens[1]);
                icon.rowPos = Integer.parseInt(tokens[2]);
                icon.nrNum = Integer.parseInt(tokens[3]);

                currentLevel.icons[i] = icon;
            }
        }

        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    /**
     * Each schedule is a header line, a free-text description line and npts point lines, so a
     * schedule with three points spans five lines. The title line is skipped only when ndsch is
     * positive.
     */
    private static void parsePrjChunkDayScheduleArray(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.ndsch = Integer.parseInt(tokens[0]);

        if (data.ndsch > 0) {
            s.nextLine(); // might have a Title Line
        }

        int i;

        for (i = 0; i < data.ndsch; i++) {
            PrjData.DaySchedule schedule = new PrjData.DaySchedule();

            tokens = s.nextLine().trim().split("\\s+");

            schedule.nr = Integer.parseInt(tokens[0]);
            schedule.npts = Integer.parseInt(tokens[1]);
            schedule.shape = Integer.parseInt(tokens[2]);
            schedule.utyp = Integer.parseInt(tokens[3]);
            schedule.ucnv = Integer.parseInt(tokens[4]);
            schedule.name = tokens[5];

            // The description is stored as the raw line, untrimmed and possibly empty.
            schedule.desc = s.nextLine();

            int j;

            for (j = 0; j < schedule.npts; j++) {
                tokens = s.nextLine().trim().split("\\s+");

                // The first token of a point is kept as text and the second is parsed as a double;
                // any further tokens are ignored.
                schedule.pts.add(new PrjData.SchedulePoint(tokens[0], Double.parseDouble(tokens[1])));
            }

            // Unlike levelList, this list is not created here; schedules are added to whatever
            // list data.dayScheduleList refers to.
            data.dayScheduleList.add(schedule);
        }

        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    /**
     * Each week schedule takes three lines: a header, a description kept as the raw line, and one
     * line of twelve integers stored in j in order. The title line is skipped only when nwsch is
     * positive.
     */
    private static void parsePrjChunkWeekSchedule(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");
        int i;

        data.nwsch = Integer.parseInt(tokens[0]);

        if (data.nwsch > 0) {
            s.nextLine(); // Skip title line
        }

        for (i = 0; i < data.nwsch; i++) {
            PrjData.WeekSchedule schedule = new PrjData.WeekSchedule();

            tokens = s.nextLine().trim().split("\\s+");

            schedule.nr = Integer.parseInt(tokens[0]);
            schedule.utyp = Integer.parseInt(tokens[1]);
            schedule.ucnv = Integer.parseInt(tokens[2]);
            schedule.name = tokens[3];

            schedule.desc = s.nextLine();
            schedule.j = new int[12];

            tokens = s.nextLine().trim().split("\\s+");

            // The day line needs at least twelve tokens; fewer raise
            // ArrayIndexOutOfBoundsException, and extras are ignored.
            for (int si = 0; si < 12; si++) {
                schedule.j[si] = Integer.parseInt(tokens[si]);
            }

            data.weekScheduleList.add(schedule);
        }

        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    private static void parsePrjChunkWpf(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nwpf = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkKinr(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nkinr = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkFlte(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nflte = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkFilt(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nfilt = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkCse(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.ncse = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    /**
     * No title line is skipped in this section, even when nafe is positive. Each element spans a
     * header line, a comment line and a data line whose layout depends on the type token, plus
     * further lines for some types. Parsed data goes into one of the per-type maps keyed by the
     * element number; types without a branch keep only the header fields.
     */
    private static void parsePrjChunkAflElement(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nafe = Integer.parseInt(tokens[0]);
        int i;

        data.airFlowList = new ArrayList<>();

        for (i = 0; i < data.nafe; i++) {
            tokens = s.nextLine().trim().split("\\s+");

            PrjData.AirFlowElem elem = new PrjData.AirFlowElem(null);
            elem.nr = Integer.parseInt(tokens[0]);
            elem.icon = Integer.parseInt(tokens[1]);
            elem.type = tokens[2];
            elem.name = tokens[3];
            // The element is listed before its data line is read, so every element, whatever its
            // type, appears in airFlowList.
            data.airFlowList.add(elem);

            s.nextLine(); // Skip comment line

            tokens = s.nextLine().trim().split("\\s+");

            // Type names are matched exactly and case-sensitively against the literals below.
            if (elem.type.equals("plr_orfc")) {
                PrjData.AirFlowTypePlrOrf orfc = new PrjData.AirFlowTypePlrOrf();

                orfc.lam = Double.parseDouble(tokens[0]);
                orfc.turb = Double.parseDouble(tokens[1]);
                orfc.expt = Double.parseDouble(tokens[2]);
                orfc.area = Double.parseDouble(tokens[3]);
                orfc.dia = Double.parseDouble(tokens[4]);
                orfc.coef = Double.parseDouble(tokens[5]);
                orfc.Re = Double.parseDouble(tokens[6]);
                orfc.uA = Integer.parseInt(tokens[7]);
                orfc.uD = Integer.parseInt(tokens[8]);

                data.plrOrfMap.put(elem.nr, orfc);
            } else if (elem.type.equals("plr_leak1") || elem.type.equals("plr_leak2") || elem.type.equals("plr_leak3")) {
                PrjData.AirFlowTypePlrLeakArea leakArea = new PrjData.AirFlowTypePlrLeakArea();
                leakArea.lam = Double.parseDouble(tokens[0]);
                leakArea.turb = Double.parseDouble(tokens[1]);
                leakArea.expt = Double.parseDouble(tokens[2]);
                leakArea.coef = Double.parseDouble(tokens[3]);
                leakArea.pres = Double.parseDouble(tokens[4]);
                leakArea.area1 = Double.parseDouble(tokens[5]);
                leakArea.area2 = Double.parseDouble(tokens[6]);
                leakArea.area3 = Double.parseDouble(tokens[7]);
                leakArea.uA1 = Integer.parseInt(tokens[8]);
                leakArea.uA2 = Integer.parseInt(tokens[9]);
                leakArea.uA3 = Integer.parseInt(tokens[10]);
                leakArea.udP = Integer.parseInt(tokens[11]);

                data.plrLeakAreaMap.put(elem.nr, leakArea);
            } else if (elem.type.equals("plr_shaft")) {
                PrjData.AirFlowTypePlrShaft plrShaftElem = new PrjData.AirFlowTypePlrShaft();

                plrShaftElem.lam = Double.parseDouble(tokens[0]);
                plrShaftElem.turb = Double.parseDouble(tokens[1]);
                plrShaftElem.expt = Double.parseDouble(tokens[2]);
                plrShaftElem.Ht = Double.parseDouble(tokens[3]);
                plrShaftElem.area = Double.parseDouble(tokens[4]);
                plrShaftElem.perim = Double.parseDouble(tokens[5]);
                plrShaftElem.rough = Double.parseDouble(tokens[6]);
                plrShaftElem.uA = Integer.parseInt(tokens[7]);
                plrShaftElem.uD = Integer.parseInt(tokens[8]);
                plrShaftElem.uP = Integer.parseInt(tokens[9]);
                plrShaftElem.uR = Integer.parseInt(tokens[10]);

                data.plrShaftMap.put(elem.nr, plrShaftElem);
            } else if (elem.type.equals("plr_stair")) {
                PrjData.AirFlowTypePlrStair plrStairElem = new PrjData.AirFlowTypePlrStair();
                plrStairElem.lam = Double.parseDouble(tokens[0]);
                plrStairElem.turb = Double.parseDouble(tokens[1]);
                plrStairElem.expt = Double.parseDouble(tokens[2]);
                plrStairElem.Ht = Double.parseDouble(tokens[3]);
                plrStairElem.area = Double.parseDouble(tokens[4]);
                // peo and tread are parsed as integers, unlike the doubles around them.
                plrStairElem.peo = Integer.parseInt(tokens[5]);
                plrStairElem.tread = Integer.parseInt(tokens[6]);
                plrStairElem.uA = Integer.parseInt(tokens[7]);
                plrStairElem.uD = Integer.parseInt(tokens[8]);

                data.plrStairMap.put(elem.nr, plrStairElem);
            } else if (elem.type.equals("srv_jwa")) {
                PrjData.AirFlowTypeSelfRegulatingVent selfRegulatingVentElem = new PrjData.AirFlowTypeSelfRegulatingVent();

                selfRegulatingVentElem.maxFlowRate = Double.parseDouble(tokens[0]);
                selfRegulatingVentElem.regulatingPressure = Double.parseDouble(tokens[1]);
                selfRegulatingVentElem.reverseFlowFraction = Double.parseDouble(tokens[2]);
                selfRegulatingVentElem.uF = Integer.parseInt(tokens[3]);
                selfRegulatingVentElem.uP = Integer.parseInt(tokens[4]);

                data.selfRegulatingVentMap.put(elem.nr, selfRegulatingVentElem);
            } else if (elem.type.equals("fan_fan")) {
                // For this type one more line after the data line is dropped, so such an element
                // spans four lines in all.
                s.nextLine(); // Skip
            } else {
                // Contam chunks dealing with AFE differentiate between various storage types,
                // but since we ignore the rest we can avoid differentiating when reading them.

                if (elem.type.equals("csf_fsp")
                    || elem.type.equals("csf_qsp")
                    || elem.type.equals("csf_psf")
                    || elem.type.equals("csf_psq")
                    || elem.type.equals("sup_afe")) {
                    // The first value gives the number of following data lines to skip.
                    int nlines = Integer.parseInt(tokens[0]);
                    // For a data line beginning with 3, three further lines are skipped. Any other
                    // type not listed here consumes only its data line.
                    int k;
                    for (k = 0; k < nlines; k++) {
                        s.nextLine(); // Skip
                    }
                }
            }
        }

        // If a type's line count differs from what its branch consumes, this line is not the
        // terminator; without assertions the misalignment passes silently into the next reader.
        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    private static void parsePrjChunkDfe(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.ndfe = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkSelmt(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nselmt = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkCtrl(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nctrl = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    /**
     * The title line is skipped only when nahs is positive. Each record is a data line followed by
     * a description line.
     */
    private static void parsePrjChunkAhs(Scanner s, PrjData data, int minorVersion) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nahs = Integer.parseInt(tokens[0]);
        int i;

        if (data.nahs > 0) {
            s.nextLine(); // Skip title line
        }

        data.ahsList = new ArrayList<>();

        for (i = 0; i < data.nahs; i++) {
            tokens = s.nextLine().trim().split("\\s+");

            // From minor version 3 the seventh token supplies color; older records have six
            // values, and color keeps its initial value.
            PrjData.AHS ahsRecord = new PrjData.AHS(null);
            ahsRecord.nr = Integer.parseInt(tokens[0]);
            ahsRecord.zoneR = Integer.parseInt(tokens[1]);
            ahsRecord.zoneS = Integer.parseInt(tokens[2]);
            ahsRecord.pathR = Integer.parseInt(tokens[3]);
            ahsRecord.pathS = Integer.parseInt(tokens[4]);
            ahsRecord.pathX = Integer.parseInt(tokens[5]);
            if (minorVersion >= 3) {
                ahsRecord.color = Integer.parseInt(tokens[6]);
            }

            // The description is stored as the raw line, untrimmed.
            ahsRecord.desc = s.nextLine();
            data.ahsList.add(ahsRecord);
        }

        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    /**
     * Each zone is one line of nineteen tokens, indices 0 to 18, and the title line is skipped
     * only when nzone is positive. P0 is parsed as an integer, so a fractional value there throws
     * NumberFormatException. The name is the single token at index 10.
     */
    private static void parsePrjChunkZone(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nzone = Integer.parseInt(tokens[0]);
        int i;

        data.zoneList = new ArrayList<>();

        if (data.nzone > 0) {
            s.nextLine(); // Skip title line
        }

        for (i = 0; i < data.nzone; i++) {
            tokens = s.nextLine().trim().split("\\s+");

            PrjData.Zone z = new PrjData.Zone(null);
            z.nr = Integer.parseInt(tokens[0]);
            z.flags = Integer.parseInt(tokens[1]);
            z.ps = Integer.parseInt(tokens[2]);
            z.pc = Integer.parseInt(tokens[3]);
            z.pk = Integer.parseInt(tokens[4]);
            z.pl = Integer.parseInt(tokens[5]);
            z.relHt = Double.parseDouble(tokens[6]);
            z.vol = Double.parseDouble(tokens[7]);
            z.T0 = Double.parseDouble(tokens[8]);
            z.P0 = Integer.parseInt(tokens[9]);
            z.name = tokens[10];
            z.color = Integer.parseInt(tokens[11]);
            z.u_Ht = Integer.parseInt(tokens[12]);
            z.uT = Integer.parseInt(tokens[13]);
            z.uP = Integer.parseInt(tokens[14]);
            z.uV = Integer.parseInt(tokens[15]);
            z.cdaxis = Integer.parseInt(tokens[16]);
            z.cdvf = Integer.parseInt(tokens[17]);
            z.cfd = Integer.parseInt(tokens[18]);

            data.zoneList.add(z);
        }

        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    /**
     * nn keeps the first token of the count line even if the number of node lines skipped below
     * differs from it.
     */
    private static void parsePrjChunkNode(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nn = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    /**
     * Each path is one line whose column count depends on the minor version and on cdvf; the title
     * line is skipped only when npath is positive.
     */
    private static void parsePrjChunkPath(Scanner s, PrjData data, int minorVersion) {
        String[] tokens = s.nextLine().split("\\s+");

        data.npath = Integer.parseInt(tokens[0]);
        int i;

        if (data.npath > 0) {
            s.nextLine(); // Skip title line
        }

        data.airFlowPathList = new ArrayList<>();

        for (i = 0; i < data.npath; i++) {
            PrjData.AirFlowPath path = new PrjData.AirFlowPath(null);
            tokens = s.nextLine().trim().split("\\s+");

            // tokIx advances with every read, so an optional column shifts the positions of all
            // later ones. With minor version 4 and cdvf 0 a path line uses 30 tokens: 23 fixed
            // values, color, four unit codes, cdvf and cfd. With cdvf nonzero it uses 29.
            int tokIx = 0;

            path.nr = Integer.parseInt(tokens[tokIx++]);
            path.flags = Integer.parseInt(tokens[tokIx++]);
            path.pzn = Integer.parseInt(tokens[tokIx++]);
            path.pzm = Integer.parseInt(tokens[tokIx++]);
            path.pe = Integer.parseInt(tokens[tokIx++]);
            path.pf = Integer.parseInt(tokens[tokIx++]);
            path.pw = Integer.parseInt(tokens[tokIx++]);
            path.pa = Integer.parseInt(tokens[tokIx++]);
            path.ps = Integer.parseInt(tokens[tokIx++]);
            path.pc = Integer.parseInt(tokens[tokIx++]);
            path.pld = Integer.parseInt(tokens[tokIx++]);
            path.X = Double.parseDouble(tokens[tokIx++]);
            path.Y = Double.parseDouble(tokens[tokIx++]);
            path.relHt = Double.parseDouble(tokens[tokIx++]);
            path.mult = Double.parseDouble(tokens[tokIx++]);
            path.wPset = Double.parseDouble(tokens[tokIx++]);
            path.wPmod = Double.parseDouble(tokens[tokIx++]);
            path.wazm = Double.parseDouble(tokens[tokIx++]);
            path.Fahs = Double.parseDouble(tokens[tokIx++]);
            path.xmax = Integer.parseInt(tokens[tokIx++]);
            path.xmin = Integer.parseInt(tokens[tokIx++]);
            path.icon = Integer.parseInt(tokens[tokIx++]);
            path.dir = Integer.parseInt(tokens[tokIx++]);

            if (minorVersion >= 3) {
                path.color = Integer.parseInt(tokens[tokIx++]);
            }

            path.u_Ht = Integer.parseInt(tokens[tokIx++]);
            path.u_XY = Integer.parseInt(tokens[tokIx++]);
            path.u_dp = Integer.parseInt(tokens[tokIx++]);
            path.u_F = Integer.parseInt(tokens[tokIx++]);

            // Below minor version 2, cdvf is not read and keeps the value a new AirFlowPath starts
            // with, which then decides whether cfd is read.
            if (minorVersion >= 2) {
                path.cdvf = Integer.parseInt(tokens[tokIx++]);
            }

            // cfd is read only when cdvf is zero; otherwise it keeps its initial value.
            if (path.cdvf == 0) {
                path.cfd = Integer.parseInt(tokens[tokIx++]);
            }
            data.airFlowPathList.add(path);
        }

        String endOfSection = s.nextLine();
        assert("-999".equals(endOfSection.trim()));
    }

    private static void parsePrjChunkJunc(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.njct = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkMassFractions(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.numOfMassFractions = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkDct(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.ndct = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkCss(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.ncss = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkOsch(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nosch = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    private static void parsePrjChunkPexp(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.npexp = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }
    }

    /**
     * Notes are skipped like the other count-only sections, and the notes section is the last one
     * read.
     */
    private static void parsePrjChunkNotes(Scanner s, PrjData data) {
        String[] tokens = s.nextLine().split("\\s+");

        data.nnote = Integer.parseInt(tokens[0]);

        // Skip the records up to the section terminator
        for (String line = s.nextLine(); !"-999".equals(line.trim()); line = s.nextLine()) {
        }

        // After the notes terminator one more line is read and discarded. If the input ends right
        // after the terminator, this call throws NoSuchElementException.
        s.nextLine();
    }
}
