/*
 * Holds a whole project in memory as one serializable object: global simulation and output
 * settings as public fields with default values, nested record classes for each kind of entry, and
 * a count field beside most entry lists. Callers fill the lists and must keep each count field
 * equal to its list size, as PrjUtil.addSchedule does for the schedule lists. assertValid checks
 * that rule for six of the lists, and checks that each entry's nr is its 1-based position. The
 * find methods look entries up either by nr, returning null on a miss, or by the identity of the
 * refObj each entry was built from, which asserts on a miss.
 */
package evdator.io.contamx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class PrjData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name = "ContamW";
    public String version = "3.4.0.1";
    public int echo = 1, rows = 58, cols = 66, ud, uf;

    public double T = 293.15;
    public int uT = 2;
    public double N, wH = 10;
    public int u;
    public double Ao = 0.60, a = 0.28, scale = 1.0;
    public int us;
    public int orgRow = 56, orgCol = 1;
    public int invYaxis, showGeom;

    /**
     * The two-argument WeatherData constructor takes wind speed then wind direction, so the first
     * setting has no wind and the second has speed 1.0 at direction 270; every other weather field
     * keeps the defaults of WeatherData.
     */
    public WeatherData steadyStateSim = new WeatherData(0, 0), windPresTest = new WeatherData(1.0, 270);

    public double Xref, Yref, Zref, angle;
    public int uXYZ;
    public double epsP = 1.0e-2, epsS = 1.0e-2;
    public String tShift = "00:00:00";
    public String dStart = "1/1", dEnd = "1/1";
    public int wp, mf, wpctrig;
    public double latd = 40.0, longtd = -90.0, tznr = -6.0, altd;
    public double Tgrnd = 283.15;
    public int utg = 2;
    public int u_a, sim_af, afcalc = 1, afmaxi = 30;
    public double afrcnvg = 1.0e-5, afacnvg = 1.0e-6, afrelax = 0.75;
    public int uac;
    public double Pbldg = 50.0;
    public int uPb;
    public int slae;
    public int rs = 1, aflmaxi = 100;
    public double aflcnvg = 1.0e-6;
    public int aflinit = 1;
    public int Tadj;
    public int mfSolver;
    public int sim1dz = 1, sim1dd, simVjt, udx, cvode;

    public double celldx = 0.10;
    public double rcnvg = 1.0e-6, acnvg = 1.0e-13, dtmax;
    public int tsdens = 0;
    public double relax = 0.75;
    public int tsmaxi = 20, cnvgSS = 1, densZP, stackD, dodMdt;
    public String dateSt = "Jan01", timeSt = "00:00:00";
    public String date0 = "Jan01", time0 = "00:00:00";
    public String date1 = "Jan01", time1 = "24:00:00";
    public String tStep = "00:05:00";
    public String tList = "01:00:00";
    public String tScrn = "01:00:00";
    public int restart;
    public String date = "Jan01", time = "00:00:00";
    public int list = 1, doDlg = 0;

    public int pfsave = 1, zfsave = 1, zcsave = 1, achvol, achsave;
    public int abwsave, cbwsave, expsave, ebwsave, zaasave, zbwsave, rzf, rzm, rz1;
    public int csm = 1, srf = 1, log = 1, bcx;
    public int dcx;
    public int pfq = 1, zfq = 1, zcq = 1;
    public double dens = 1.2041, grav = 9.8055;
    public String extra = "  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0";
    public int nrvals, valZ, valD, valC, cfd;
    public double cfdcnvg = 0.010;
    public int var, zref;
    public int maxi = 1000, dtcmo = 1, solv = 1, smooth = 1;
    public double cnvgUVW = 0.001, cnvgT = 0.001;

    /**
     * One point of a day schedule: a clock time as text (PrjUtil writes it as HH:MM:SS, from
     * "00:00:00" to "24:00:00") and the schedule value at that time.
     */
    public static class SchedulePoint implements Serializable {
        private static final long serialVersionUID = 1L;
        public String time;
        public double ctrl;
        public SchedulePoint(String time, double ctrl) {
            this.time = time;
            this.ctrl = ctrl;
        }
    }

    /**
     * npts is kept apart from pts, so whoever fills pts must set it to match; addSchedule sets
     * npts to 2 plus the entry count and adds exactly that many points. name and desc start as
     * empty strings, not null.
     */
    public static class DaySchedule implements Serializable {
        private static final long serialVersionUID = 1L;
        public int nr, npts, shape, utyp, ucnv;
        public String name = "", desc = "";
        public List<SchedulePoint> pts = new ArrayList<>();
    }

    /**
     * j always has 12 slots, each holding a day schedule nr; addSchedule fills all of them with
     * the same number. name and desc start as null, unlike in DaySchedule.
     */
    public static class WeekSchedule implements Serializable {
        private static final long serialVersionUID = 1L;
        public int nr, utyp, ucnv;
        public String name, desc;
        public int[] j = new int[12]; //day schedule numbers
    }

    /**
     * refObj is fixed at construction and is the key findSpecies matches by reference identity, so
     * the same object instance must be passed back to find the entry.
     */
    public static class Species implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;
        public int nr, sflag, ntflag;
        public String name, description;
        public double molwt, mdiam, edens, decay, Dm, ccdef, Cp, Kuv;
        public int ucc, umd, ued, udm, ucp;
        public Species(Object refObj) {
            this.refObj = refObj;
        }
    }

    /**
     * degrees and coefficient are separate lists, so entry i of one pairs with entry i of the
     * other only if both are filled in the same order; npts is not derived from them.
     */
    public static class WindProfile implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;
        public int nr, npts, graphLineType = 1;
        public String name, description;
        public ArrayList<Double> degrees, coefficient;

        public WindProfile(Object refObj) {
            this.refObj = refObj;
            degrees = new ArrayList<>();
            coefficient = new ArrayList<>();
        }
    }

    /**
     * refObj links the path back to the object it was built from; findFlowPathNr looks paths up by
     * nr instead, and assertValid requires nr to equal the path's 1-based position in
     * airFlowPathList.
     */
    public static class AirFlowPath implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;

        // Airflow Path Type.
        public int nr;
        public String vntsDesc;
        public int flags, pzn, pzm, pe, pf, pw, pa, ps, pc;
        public int pld; //plr data:
        public double X, Y, relHt;
        public double mult, wPset, wPmod, wazm;
        public double Fahs;
        public int xmax, xmin, icon, dir, color;
        public int u_Ht, u_XY, u_dp, u_F;
        public int cdvf, cfd;

        public AirFlowPath(Object refObj) {
            this.refObj = refObj;
            vntsDesc = "";
        }
    }

    public static class SourceSink implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;

        public int nr;
        public int pz, pe, ps, pc;
        public double mult, CC0;
        public double Xmin, Ymin, Hmin;
        public double Xmax, Ymax, Hmax;
        public int u_XYZ, vf_type;
        public String vf_node_name;
        public int cfd;

        public String name;

        public SourceSink(Object refObj) {
            this.refObj = refObj;
        }
    }

    public static class Zone implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;
        public int nr, flags, ps, pc, pk, pl;
        public double relHt, vol, T0;
        public int P0;
        public String name;
        public int color, u_Ht, uT, uP, uV, cdaxis, cdvf, cfd;

        public Zone(Object refObj) {
            this.refObj = refObj;
        }
    }

    /**
     * Unlike most entry classes this has no refObj, so it can be found only through its position
     * in zoneConcentrationList or its nr.
     */
    public static class ZoneConcentration implements Serializable {
        private static final long serialVersionUID = 1L;
        public int nr;
        public List<Double> concentrations;

        public ZoneConcentration() {
            concentrations = new ArrayList<>();
        }
    }

    public static class AHS implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;

        public int nr, zoneR, zoneS, pathR, pathS, pathX, color;
        public String name, desc;

        public AHS(Object refObj) {
            this.refObj = refObj;
        }
    }

    public static class SourceSinkElem implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;
        public int nr;
        public String spcs, ctype;
        public String name, desc;

        public SourceSinkElem(Object refObj) {
            this.refObj = refObj;
        }
    }

    public static class SourceSinkTypeCsCcf implements Serializable {
        private static final long serialVersionUID = 1L;
        public double G, D;
        public int u_G, u_D;
    }

    public static class AirFlowElem implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;
        public int nr, icon;
        public String type;
        public String name, desc;

        public AirFlowElem(Object refObj) {
            this.refObj = refObj;
        }
    }

    public static class AirFlowTypePlrShaft implements Serializable {
        private static final long serialVersionUID = 1L;
        public double lam, turb, expt, Ht, area, perim, rough;
        public int uA, uD, uP, uR;
    }

    public static class AirFlowTypePlrStair implements Serializable {
        private static final long serialVersionUID = 1L;
        public double lam, turb, expt, Ht, area;
        public int peo, tread, uA, uD;
    }

    public static class AirFlowTypePlrOrf implements Serializable {
        private static final long serialVersionUID = 1L;
        public double lam, turb, expt, area, dia, coef, Re;
        public int uA, uD;
    }

    public static class AirFlowTypePlrLeakArea implements Serializable {
        private static final long serialVersionUID = 1L;
        public double lam, turb, expt, coef, pres;
        public double area1, area2, area3;
        public int uA1, uA2, uA3, udP;
    }

    public static class AirFlowTypeSelfRegulatingVent implements Serializable {
        private static final long serialVersionUID = 1L;
        public double maxFlowRate, regulatingPressure, reverseFlowFraction;
        public int uF, uP;
    }

    /**
     * The no-argument constructor keeps every default; the two-argument one overrides only wind
     * speed and direction.
     */
    public static class WeatherData implements Serializable {
        private static final long serialVersionUID = 1L;

        public double Ta = 293.15;
        public double Pb = 101325;
        public double Ws, Wd, rh;
        public int day = 1;
        public int[] unitsCollection = new int[]{0, 0, 3, 0};

        public WeatherData() {
        }

        public WeatherData(double Ws, double Wd) {
            this.Ws = Ws;
            this.Wd = Wd;
        }
    }

    /**
     * The boxed Integer and Double fields can be null, so each instance can leave settings unset
     * that do not apply to it; the four instances near the end of PrjData differ in exactly which
     * of these are null.
     */
    public static class LinearSolverContam implements Serializable {
        private static final long serialVersionUID = 1L;
        public Integer sim_mf;
        public Integer slae;
        public Integer rs;
        public int maxi;
        public double relcnvg, abscnvg, relax;
        public Double gamma;
        public int ucc;

        public LinearSolverContam() {
        }

        public LinearSolverContam(Integer sim_mf, Integer slae, Integer rs, int maxi,
                           double relcnvg, double abscnvg, double relax, Double gamma, int ucc) {
            this.sim_mf = sim_mf;
            this.slae = slae;
            this.rs = rs;
            this.maxi = maxi;
            this.relcnvg = relcnvg;
            this.abscnvg = abscnvg;
            this.relax = relax;
            this.gamma = gamma;
            this.ucc = ucc;
        }
    }

    public static class Icon implements Serializable {
        private static final long serialVersionUID = 1L;
        public int iconType, rowPos, colPos, nrNum;
    }

    /**
     * icons stays null until a caller assigns an array, and ni starts at 0 with nothing keeping it
     * equal to the array length.
     */
    public static class Level implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object refObj;

        public int nr;
        public double refHt, delHt;
        public int ni = 0;
        public int u_rfht, u_dlht;
        public String levelName;
        public Icon[] icons;

        public Level(Object refObj) {
            this.refObj = refObj;
        }
    }

    /**
     * Every check uses the Java assert statement, so with assertions disabled this returns true
     * without checking anything; returning true lets callers write assert prjData.assertValid().
     * Only levels, airflow elements, air handling systems, zones, paths and wind profiles are
     * checked. For example, zones numbered 1, 2, 3 with nzone 3 pass, while zones numbered 1, 3
     * fail at index 1.
     */
    public boolean assertValid() {
        assertEquals(nlev, levelList.size());
        assertProperNr(levelList, obj -> obj.nr);
        assertEquals(nafe, airFlowList.size());
        assertProperNr(airFlowList, obj -> obj.nr);
        assertEquals(nahs, ahsList.size());
        assertProperNr(ahsList, obj -> obj.nr);
        assertEquals(nzone, zoneList.size());
        assertProperNr(zoneList, obj -> obj.nr);
        assertEquals(npath, airFlowPathList.size());
        assertProperNr(airFlowPathList, obj -> obj.nr);
        assertEquals(nwpf, windProfileList.size());
        assertProperNr(windProfileList, obj -> obj.nr);
        return true;
    }

    /**
     * a is the expected value (the stored count) and b the actual list size, which is the order
     * the message reports.
     */
    private static void assertEquals(int a, int b) {
        assert (a == b) : "Expected " + a + " found " + b;
    }

    /**
     * Requires vals.get(i) to have nr == i + 1, so numbering starts at 1 with no gaps, duplicates
     * or reordering.
     */
    private <T> void assertProperNr(List<T> vals, Function<T, Integer> extractNr) {
        for (int i = 0; i < vals.size(); i++) {
            int nr = extractNr.apply(vals.get(i));
            assert nr == i + 1;
        }
    }

    /**
     * Linear scan by nr rather than by position, so it still works when numbering breaks the
     * assertValid rule; if several zones share the nr, findAny on this sequential stream may
     * return any one of them, and a miss returns null.
     */
    public Zone findZoneNr(int nr) {
        Optional<Zone> result = zoneList.stream().filter(obj -> obj.nr == nr).findAny();
        return result.isPresent() ? result.get() : null;
    }

    public AirFlowPath findFlowPathNr(int nr) {
        Optional<AirFlowPath> result = airFlowPathList.stream().filter(obj -> obj.nr == nr).findAny();
        return result.isPresent() ? result.get() : null;
    }

    /**
     * orElse(null) gives the same result as the isPresent test used in the two methods above.
     */
    public Species findSpeciesNr(int nr) {
        Optional<Species> result = speciesList.stream().filter(obj -> obj.nr == nr).findAny();
        return result.orElse(null);
    }

    public SourceSinkElem findSourceSinkElemNr(int nr) {
        Optional<SourceSinkElem> result = sourceSinkElementList.stream().filter(obj -> obj.nr == nr).findAny();
        return result.orElse(null);
    }

    /**
     * Unlike the nr lookups, every refObj lookup goes through getUsingRefObj, which asserts when
     * nothing matches and returns null only when assertions are disabled.
     */
    public Zone findZone(Object room) {
        return getUsingRefObj(zoneList, obj -> obj.refObj, room);
    }

    public Level findLevel(Object floor) {
        return getUsingRefObj(levelList, obj -> obj.refObj, floor);
    }

    public AirFlowElem findAirFlowElem(Object flowElement) {
        return getUsingRefObj(airFlowList, obj -> obj.refObj, flowElement);
    }

    public AHS findAHS(Object ahs) {
        return getUsingRefObj(ahsList, obj -> obj.refObj, ahs);
    }

    public SourceSinkElem findSourceSinkElem(Object sourceSinkElem) {
        return getUsingRefObj(sourceSinkElementList, obj -> obj.refObj, sourceSinkElem);
    }

    public WindProfile findWindProfile(Object windProf) {
        return getUsingRefObj(windProfileList, obj -> obj.refObj, windProf);
    }

    public Species findSpecies(Object species) {
        return getUsingRefObj(speciesList, obj -> obj.refObj, species);
    }

    /**
     * Matching uses == on references, not equals, so an equal but distinct object is not found;
     * the first match in list order is returned.
     */
    private <T, R> T getUsingRefObj(List<T> vals, Function<T, R> extracter, R refObj) {
        for (T val : vals) {
            if (extracter.apply(val) == refObj) return val;
        }
        assert (false);
        return null;
    }

    /**
     * Default linear solver settings. cyclic sets sim_mf and leaves slae, rs and gamma null;
     * nonTrace and trace set slae and rs but leave sim_mf null; cvodeSolver is the same as those
     * two except gamma is also null.
     */
    public LinearSolverContam cyclic = new LinearSolverContam(0, null, null, 30, 1e-4, 1e-15, 1.25, null, 0);
    public LinearSolverContam nonTrace = new LinearSolverContam(null, 0, 1, 100, 1e-6, 1.0e-15, 1.1, 1.0, 0);
    public LinearSolverContam trace = new LinearSolverContam(null, 0, 1, 100, 1e-6, 1.0e-15, 1.1, 1.0, 0);
    public LinearSolverContam cvodeSolver = new LinearSolverContam(null, 0, 1, 100, 1e-6, 1.0e-15, 1.1, null, 0);

    /**
     * From here on each count field sits beside its list, and nothing in PrjData updates a count
     * when its list changes.
     */
    public int nctm;
    public List<Integer> contaminantsList = new ArrayList<>();

    public int nspcs;
    public List<Species> speciesList = new ArrayList<>();

    public int nlev;
    public List<Level> levelList = new ArrayList<>();

    public int ndsch;
    public List<DaySchedule> dayScheduleList = new ArrayList<>();

    public int nwsch;
    public List<WeekSchedule> weekScheduleList = new ArrayList<>();

    public int nwpf;
    public List<WindProfile> windProfileList = new ArrayList<>();

    public int nkinr, nflte, nfilt;
    public int ncse;
    public List<SourceSinkElem> sourceSinkElementList = new ArrayList<>();
    /**
     * Each type-specific data map is keyed by an Integer and is separate from airFlowList or
     * sourceSinkElementList, so adding an element does not create its map entry.
     */
    public Map<Integer, SourceSinkTypeCsCcf> csCcfMap = new HashMap<>();
    public int nafe;
    public List<AirFlowElem> airFlowList = new ArrayList<>();
    public Map<Integer, AirFlowTypePlrOrf> plrOrfMap = new HashMap<>();
    public Map<Integer, AirFlowTypePlrLeakArea> plrLeakAreaMap = new HashMap<>();
    public Map<Integer, AirFlowTypePlrStair> plrStairMap = new HashMap<>();
    public Map<Integer, AirFlowTypePlrShaft> plrShaftMap = new HashMap<>();
    public Map<Integer, AirFlowTypeSelfRegulatingVent> selfRegulatingVentMap = new HashMap<>();

    /**
     * ahsList is declared apart from its count nahs, which is on the next field line and is the
     * value assertValid compares with this list's size.
     */
    public List<AHS> ahsList = new ArrayList<>();

    public int ndfe, nselmt, nctrl, nahs;
    public int nzone;
    public List<Zone> zoneList = new ArrayList<>();
    public int nn;
    /**
     * zoneConcentrationHeaders is a separate list from zoneConcentrationList, so any pairing
     * between the two depends on how callers fill them.
     */
    public List<String> zoneConcentrationHeaders = new ArrayList<>();
    public List<ZoneConcentration> zoneConcentrationList = new ArrayList<>();

    public int npath;
    public List<AirFlowPath> airFlowPathList = new ArrayList<>();
    public int njct, numOfMassFractions, ndct, ncss;

    public List<SourceSink> sourceSinkList = new ArrayList<>();
    public int nosch, npexp, nnote;
}
