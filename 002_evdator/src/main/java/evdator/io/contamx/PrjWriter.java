/*
 * Serializes a PrjData object into the text layout of a PRJ project file. writePrjFile sets
 * Global's locale to US, delegates to writePrjFileImpl, and resets the locale afterward.
 * writePrjFileImpl reads the fields in a fixed order and builds rows in one shared TableBuilder
 * through printRow. Each finished table reaches the PrintWriter through println(tb.flush()), while
 * a few lines, such as the -999 separators, go to the writer directly. From the main nodes on,
 * most blocks start with -999 and a count row, and detail rows follow only where data exist. Many
 * names and some descriptions pass through unsafe before they are written.
 */
package evdator.io.contamx;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import melvotra.io.TableBuilder;
import melvotra.util.Global;

/**
 * Handles writing all data from the PrjData object to a PRJ file. The writePrjFile()
 * function writes the PrjData object to the given writer. This begins
 * by setting the locale to US in order to ensure the correct formatting of floats 
 * for the PRJ file.
 */
public class PrjWriter {
    /**
     * Shortens a string to at most 15 characters, then replaces each character that is not a
     * letter, hyphen, underscore or ASCII digit with an underscore. The replacement is one for
     * one, so the 15-character limit still holds. Example: "Kitchen & Dining Area" truncates to
     * "Kitchen & Dinin" and becomes "Kitchen___Dinin".
     */
    private static String unsafe(String str) {
        // \p{IsAlphabetic} keeps letters from any script, so an accented letter such as é stays,
        // while spaces, dots and symbols become underscores.
        return StringUtils.truncate(str, 15).replaceAll("(?U)[^\\p{IsAlphabetic}\\-_0-9]", "_");
    }

    /**
     * Appends the given values as the cells of one row in tb and then closes that row. The row is
     * only buffered and reaches the output when the caller prints tb.flush(). Primitive int and
     * double arguments arrive boxed as Integer and Double through the varargs.
     */
    private static void printRow(TableBuilder tb, Object... objs) {
        for (int i = 0; i < objs.length; i++) {
            // Any other argument, including null, Boolean, Long or Float, trips the assertion when
            // assertions are enabled; with assertions disabled it adds no cell, and the later
            // cells of the row move one place left.
            Object obj = objs[i];
            // Only Double values go through Global.format with argument 6; Integer cells use
            // toString and String cells are added unchanged.
            if (obj instanceof Double)
                tb.add(Global.format((double) obj, 6));
            else if (obj instanceof Integer)
                tb.add(((Integer)obj).toString());
            else if (obj instanceof String)
                tb.add((String) obj);
            else
                assert false : "Invalid output object type.";
        }
        // The row is ended even when objs is empty, so printRow(tb) with no values adds a row
        // without cells.
        tb.nextRow();
    }

    // Requires locale to be set to US prior to writing,
    // reverts back to using local settings after this function completes
    public static void writePrjFile(PrintWriter writer, PrjData data) {
        // The finally block resets Global's locale to the JVM default even when writePrjFileImpl
        // throws, so a failed write does not leave US formatting in place for later callers.
        try {
            // Must be set before any row is built, because Double cells are formatted by
            // Global.format as printRow adds them, not when the table is flushed.
            Global.setLocale(Locale.US);
            writePrjFileImpl(writer, data);
        } finally {
            Global.setLocale(Locale.getDefault());
        }
    }
    
    /**
     * Writes the sections in the fixed order of the file layout. Rows collect in the single
     * TableBuilder tb and are written only by println(tb.flush()), so any direct writer.println
     * call must come after a flush, or it would land ahead of buffered rows.
     */
    private static void writePrjFileImpl(PrintWriter writer, PrjData data) {
        TableBuilder tb = new TableBuilder();
        // The predicate matches strings beginning with "!" or "null !". That covers label cells,
        // trailing comment cells such as "! steady simulation" and the fixed no-file lines written
        // below.
        tb.setLeftAlignRule(str -> str.startsWith("!") || str.startsWith("null !"));

        // header info

        printRow(tb, data.name, data.version, data.echo);
        // Adds a row with no cells after the name, version and echo row.
        printRow(tb);
        writer.println(tb.flush());

        // begin main fields

        printRow(tb,   "! rows",             "cols",             "ud",      "uf",   "T",    "uT",    "N",   "wH",    "u",     "Ao",    "a");
        // Each data row lines up with the label row above it, cell for cell, so adding a field
        // means adding its label at the same position.
        printRow(tb,   data.rows,            data.cols,          data.ud,   data.uf,data.T,  data.uT, data.N,data.wH,  data.u,   data.Ao,  data.a);
        printRow(tb,   "! scale",            "us",               "orgRow",  "orgCol","invYaxis",  "showGeom");
        printRow(tb,   data.scale,           data.us,            data.orgRow, data.orgCol, data.invYaxis, data.showGeom);
        writer.println(tb.flush());

        // The single "u.." label heads four unit cells, unitsCollection[0] to [3], so each
        // unitsCollection must hold at least four entries.
        printRow(tb, "! Ta",                        "Pb",                     "Ws",                     "Wd",                     "rh",                     "day", "u..");
        // Both simulation rows share the label row above, and each ends in a "!" comment cell
        // naming its case.
        printRow(tb, data.steadyStateSim.Ta,        data.steadyStateSim.Pb,   data.steadyStateSim.Ws,   data.steadyStateSim.Wd,   data.steadyStateSim.rh,   data.steadyStateSim.day, data.steadyStateSim.unitsCollection[0], data.steadyStateSim.unitsCollection[1], data.steadyStateSim.unitsCollection[2], data.steadyStateSim.unitsCollection[3], "! steady simulation");
        printRow(tb, data.windPresTest.Ta,          data.windPresTest.Pb,     data.windPresTest.Ws,     data.windPresTest.Wd,     data.windPresTest.rh,     data.windPresTest.day,     data.windPresTest.unitsCollection[0],     data.windPresTest.unitsCollection[1],     data.windPresTest.unitsCollection[2],     data.windPresTest.unitsCollection[3],    "! wind pressure test");
        writer.println(tb.flush());

        // external files
        printRow(tb, "null ! no weather file");
        printRow(tb, "null ! no contaminant file");
        printRow(tb, "null ! no continuous values file");
        printRow(tb, "null ! no discrete values file");
        printRow(tb, "null ! no WPC file");
        printRow(tb, "null ! no EWC file");
        // The six external-file rows above are fixed text and read no field of data; they are
        // flushed together as one table.
        writer.println(tb.flush());

        // A one-cell row flushed on its own, ahead of the reference-point and WPC tables.
        printRow(tb, "WPC description");
        writer.println(tb.flush());
        printRow(tb,   "! Xref",             "Yref",             "Zref",                  "angle",                  "u");
        printRow(tb,   data.Xref,            data.Yref,          data.Zref,               data.angle,               data.u);
        writer.println(tb.flush());                                                                                                                                              
        printRow(tb,   "! epsP",             "epsS",             "tShift",                "dStart",                 "dEnd",                   "wp",                     "mf",                     "wpctrig");
        printRow(tb,   data.epsP,            data.epsS,          data.tShift,             data.dStart,              data.dEnd,                data.wp,                  data.mf,                  data.wpctrig);
        writer.println(tb.flush());

        printRow(tb, "! latd",                      "longtd",                 "tznr",                   "altd",                   "Tgrnd",    "u..");
        // Seven values follow six labels here, because the last label "u.." heads both utg and
        // u_a.
        printRow(tb, data.latd,                     data.longtd,              data.tznr,                data.altd,                data.Tgrnd, data.utg, data.u_a);
        writer.println(tb.flush());

        printRow(tb,   "! sim_af",           "afcalc",           "afmaxi",                "afrcnvg",                "afacnvg",                "afrelax",                "uac",        "Pbldg",                  "uPb");
        printRow(tb,   data.sim_af,          data.afcalc,        data.afmaxi,             data.afrcnvg,             data.afacnvg,             data.afrelax,             data.uac,     data.Pbldg,               data.uPb);
        writer.println(tb.flush());

        printRow(tb,   "! slae",             "rs",               "aflmaxi",               "aflcnvg",                "aflinit",                "Tadj");
        printRow(tb,   data.slae,            data.rs,            data.aflmaxi,            data.aflcnvg,             data.aflinit,             data.Tadj);
        writer.println(tb.flush());

        // One label row serves the four solver rows below, which are flushed together after the
        // last of them. Empty strings stand in for columns a solver does not supply, keeping the
        // later cells under their labels.
        printRow(tb, "! sim_mf", "slae", "rs", "maxi", "relcnvg", "abscnvg", "relax", "gamma", "ucc");

        // The cyclic row fills sim_mf, where the other three rows leave a blank, and leaves slae,
        // rs and gamma blank.
        printRow(tb,
                data.cyclic.sim_mf, "", "",
                data.cyclic.maxi,
                data.cyclic.relcnvg,
                data.cyclic.abscnvg,
                data.cyclic.relax,
                "",
                data.cyclic.ucc,
                "! (cyclic)");

        // The non-trace and trace rows fill every column except sim_mf.
        printRow(tb,
                "",
                data.nonTrace.slae, data.nonTrace.rs,
                data.nonTrace.maxi,
                data.nonTrace.relcnvg,
                data.nonTrace.abscnvg,
                data.nonTrace.relax,
                data.nonTrace.gamma,
                data.nonTrace.ucc,
                "! (non-trace)");

        printRow(tb,
                "",
                data.trace.slae, data.trace.rs,
                data.trace.maxi,
                data.trace.relcnvg,
                data.trace.abscnvg,
                data.trace.relax,
                data.trace.gamma,
                data.trace.ucc,
                "! (trace)");

        // The cvode row leaves sim_mf and gamma blank.
        printRow(tb,
                "",
                data.cvodeSolver.slae, data.cvodeSolver.rs,
                data.cvodeSolver.maxi,
                data.cvodeSolver.relcnvg,
                data.cvodeSolver.abscnvg,
                data.cvodeSolver.relax,
                "",
                data.cvodeSolver.ucc,
                "! (cvode)");
        writer.println(tb.flush());

        printRow(tb,   "! mf_solver",        "sim_1dz",          "sim_1dd",               "celldx",                 "sim_vjt",                "udx");
        printRow(tb,   data.mfSolver,        data.sim1dz,        data.sim1dd,             data.celldx,              data.simVjt,              data.udx);
        writer.println(tb.flush());

        printRow(tb,   "! cvode",            "rcnvg",            "acnvg",                 "dtmax");
        printRow(tb,   data.cvode,           data.rcnvg,         data.acnvg,              data.dtmax);
        writer.println(tb.flush());

        printRow(tb,   "! tsdens",           "relax",            "tsmaxi",                "cnvgSS",                 "densZP",                 "stackD",                 "dodMdt");
        printRow(tb,   data.tsdens,          data.relax,         data.tsmaxi,             data.cnvgSS,              data.densZP,              data.stackD,              data.dodMdt);
        writer.println(tb.flush());

        printRow(tb,   "! date_st",          "time_st",          "date_0",                "time_0",                 "date_1",                 "time_1",                 "t_step",  "t_list",               "t_scrn");
        printRow(tb,   data.dateSt,          data.timeSt,        data.date0,              data.time0,               data.date1,               data.time1,               data.tStep,   data.tList,             data.tScrn);
        writer.println(tb.flush());

        printRow(tb,   "! restart",          "date",             "time");
        printRow(tb,   data.restart,         data.date,          data.time);
        writer.println(tb.flush());

        printRow(tb,   "! list",             "doDlg",            "pfsave",                "zfsave",                 "zcsave");
        printRow(tb,   data.list,            data.doDlg,         data.pfsave,             data.zfsave,              data.zcsave);
        writer.println(tb.flush());

        // Each "-bw" label heads the value right after the ach, exp and age cells, that is
        // abwsave, ebwsave and zbwsave in turn.
        printRow(tb,   "! vol",              "ach",              "-bw",                   "cbw",                    "exp",                    "-bw",          "age",                         "-bw");
        printRow(tb,   data.achvol,          data.achsave,       data.abwsave,            data.cbwsave,             data.expsave,             data.ebwsave,   data.zaasave,                  data.zbwsave);
        writer.println(tb.flush());

        printRow(tb,   "! rzf",              "rzm",              "rz1",                   "csm",                    "srf",                    "log");
        printRow(tb,   data.rzf,             data.rzm,           data.rz1,                data.csm,                 data.srf,                 data.log);
        writer.println(tb.flush());

        printRow(tb,   "! bcx",              "dcx",              "pfq",                   "zfq",                    "zcq");
        printRow(tb,   data.bcx,             data.dcx,           data.pfq,                data.zfq,                 data.zcq);
        writer.println(tb.flush());

        printRow(tb,   "! dens",             "grav");
        printRow(tb,   data.dens,            data.grav);
        writer.println(tb.flush());

        // Written straight to the writer, which keeps the order only because tb was flushed just
        // above and holds no pending rows. The index labels 0 to 15 head the extra values printed
        // on the next line.
        writer.println("! 0  1  2  3  4  5  6  7  8  9  10 11 12 13 14 15 <- extra[]");
        // Printed with println, so its text comes from String.valueOf on data.extra rather than
        // from printRow formatting.
        writer.println(data.extra);  // parameters list
        printRow(tb, data.nrvals, "! rvals:");
        writer.println(tb.flush());
        printRow(tb,   "! valZ",             "valD",             "valC");
        printRow(tb,   data.valZ,            data.valD,          data.valC);
        writer.println(tb.flush());

        printRow(tb,   "! cfd",              "cfdcnvg",          "var",                   "zref",                   "maxi",                   "dtcmo",                "solv",                        "smooth",                      "cnvgUVW",                     "cnvgT");
        printRow(tb,   data.cfd,             data.cfdcnvg,       data.var,                data.zref,                data.maxi,                data.dtcmo,             data.solv,                     data.smooth,                   data.cnvgUVW,                  data.cnvgT);
        writer.println(tb.flush());


        // main nodes
        writer.println("-999");
        // The count row holds nctm and a comment cell. Contaminant rows follow only when nctm is
        // positive, and then the loop writes one row per contaminantsList entry.
        printRow(tb,  data.nctm,       "! contaminants:");
        writer.println(tb.flush());
        if (data.nctm > 0) {
            for (Integer contaminant: data.contaminantsList) {
                printRow(tb, contaminant);
            }
            writer.println(tb.flush());
        }


        // Species follow straight after the contaminants table, with no -999 line between them.
        printRow(tb,  data.nspcs,       "! species:");
        writer.println(tb.flush());
        if (data.nspcs > 0) {
            printRow(tb,   "! #",         "s",          "t",        "molwt",   "mdiam",   "edens",                "decay",                   "Dm", "CCdef",   "Cp",   "Kuv",  "u[5]", "", "",        "", "",    "name");

            // Each species takes two rows, its values and then its description; the description is
            // added as it is, while the name goes through unsafe.
            for (PrjData.Species spec: data.speciesList) {
                printRow(tb,   spec.nr,      spec.sflag,spec.ntflag,spec.molwt,  spec.mdiam,  spec.edens,             spec.decay,                spec.Dm, spec.ccdef,spec.Cp,spec.Kuv,  spec.ucc, spec.umd, spec.ued, spec.udm, spec.ucp,  unsafe(spec.name));
                printRow(tb, spec.description);
            }
            writer.println(tb.flush());
        }


        writer.println("-999");
        printRow(tb, data.nlev, "! levels plus icon data:");
        writer.println(tb.flush());
        // The level label row is written even when nlev is 0. All levels and their icon rows go
        // into one table, flushed once after the loop.
        printRow(tb,  "! #",      "refHt",    "delHt",                 "nicon", "u_rfht",           "u_dlht",  "name");
        // Looping by index up to nlev requires levelList to hold at least nlev levels, and each
        // level's icons array to hold at least ni entries.
        for (int j = 0; j < data.nlev; j++) {
            PrjData.Level level = data.levelList.get(j);
            printRow(tb, level.nr, level.refHt, level.delHt,              level.ni,                level.u_rfht, level.u_dlht, unsafe(level.levelName));
            // This "!" label row is repeated before each level's icons, even for a level whose ni
            // is 0.
            printRow(tb, "!",        "icn",      "col",                   "row",                   "#");
            for (int ni = 0; ni < level.ni; ni++) {
                PrjData.Icon icon = level.icons[ni];
                printRow(tb, icon.iconType, icon.colPos, icon.rowPos, icon.nrNum);
            }
        }
        writer.println(tb.flush());


        writer.println("-999");
        printRow(tb, data.ndsch, "! day-schedules:");
        writer.println(tb.flush());
        if (data.ndsch > 0) {
            printRow(tb, "! #",       "npts", "shap",                  "utyp",                  "ucnv",    "name");
            // Each day schedule writes a value row, a description row and one time/control row per
            // entry of pts. npts is written, but the loop follows the pts list. All schedules
            // share one table.
            for (PrjData.DaySchedule schedule: data.dayScheduleList) {
                printRow(tb, schedule.nr,    schedule.npts, schedule.shape,           schedule.utyp,           schedule.ucnv, unsafe(schedule.name));
                printRow(tb, unsafe(schedule.desc));
                for (PrjData.SchedulePoint point: schedule.pts) {
                    printRow(tb, point.time, point.ctrl);
                }
            }
            writer.println(tb.flush());
        }

        writer.println("-999");
        printRow(tb, data.nwsch, "! week-schedules:");
        writer.println(tb.flush());
        if (data.nwsch > 0) {
            printRow(tb,   "! #",       "utyp",                  "ucnv",    "name");
            for (PrjData.WeekSchedule schedule: data.weekScheduleList) {
                printRow(tb, schedule.nr,     schedule.utyp,           schedule.ucnv, unsafe(schedule.name));
                printRow(tb, unsafe(schedule.desc));
                // printRow takes Object..., and a primitive int[] is not an Object[], so it would
                // arrive as one argument. Copying the elements into an Object[] boxes each one
                // into its own cell.
                Object[] daySchedules = new Object[schedule.j.length];
                for (int k = 0; k < schedule.j.length; k++) {
                    daySchedules[k] = schedule.j[k];
                }
                printRow(tb, daySchedules);
                // Unlike day schedules, each week schedule is flushed as its own table inside the
                // loop.
                writer.println(tb.flush());
            }
        }

        writer.println("-999");
        printRow(tb, data.nwpf, "! wind pressure profiles:");
        writer.println(tb.flush());
        // The loop runs over windProfileList, not over nwpf, and each profile is flushed
        // separately. degrees and coefficient are read by index up to npts, so each must hold at
        // least npts values.
        for (PrjData.WindProfile p: data.windProfileList) {
            printRow(tb, p.nr, p.npts, p.graphLineType, unsafe(p.name));
            printRow(tb, unsafe(p.description));
            for (int i = 0; i < p.npts; i++) {
                printRow(tb, p.degrees.get(i), p.coefficient.get(i));
            }
            writer.println(tb.flush());
        }


        writer.println("-999");
        // Kinetic reactions, filter elements and filters write only their count rows; no element
        // rows follow.
        printRow(tb, data.nkinr, "! kinetic reactions:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.nflte, "! filter elements:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.nfilt, "! filters:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.ncse, "! source/sink elements:");
        writer.println(tb.flush());
        // Each source/sink element gets its own table: a value row, a description row and, when
        // ctype is "ccf", a parameter row.
        for (PrjData.SourceSinkElem elem: data.sourceSinkElementList) {
            printRow(tb, elem.nr, unsafe(elem.spcs), elem.ctype, unsafe(elem.name));
            printRow(tb, elem.desc);
            // write data depending on 'ctype'
            if (elem.ctype.equals("ccf")) {
                // csCcfMap is keyed by the element's nr. A missing entry gives null, and reading
                // its fields on the next line then throws a NullPointerException.
                final PrjData.SourceSinkTypeCsCcf ccf = data.csCcfMap.get(elem.nr);
                printRow(tb, ccf.G,  ccf.D,  ccf.u_G,  ccf.u_D);
            }
            writer.println(tb.flush());
        }


        writer.println("-999");
        printRow(tb, data.nafe, "! flow elements:");
        writer.println(tb.flush());
        // Flow elements share one table, flushed after the loop. Each writes its value row, then,
        // for a recognized type, a label row and a parameter row taken from that type's map by nr.
        // Any other type writes only the first row.
        for (PrjData.AirFlowElem elem :  data.airFlowList) {
            printRow(tb,   elem.nr, elem.icon, elem.type, unsafe(elem.name));
            if (elem.type.equals("plr_orfc")) {
                final PrjData.AirFlowTypePlrOrf orf = data.plrOrfMap.get(elem.nr);
                printRow(tb,   "lam",     "turb",   "expt",    "area",   "dia",  "coef",   "Re",   "u_A",  "u_D");
                printRow(tb,   orf.lam,   orf.turb, orf.expt,  orf.area, orf.dia,orf.coef,orf.Re,orf.uA, orf.uD);
            } else if (elem.type.equals("plr_leak1") || elem.type.equals("plr_leak2") || elem.type.equals("plr_leak3")) {
                // The three leak types share one parameter class and one map.
                final PrjData.AirFlowTypePlrLeakArea leakArea = data.plrLeakAreaMap.get(elem.nr);
                printRow(tb,   "lam",            "turb",        "expt", "coef", "pres",          "area1", "area2",       "area3",       "u_A1", "u_A2",      "u_A3",     "u_dP");
                printRow(tb,     leakArea.lam,     leakArea.turb, leakArea.expt, leakArea.coef, leakArea.pres, leakArea.area1, leakArea.area2, leakArea.area3, leakArea.uA1, leakArea.uA2, leakArea.uA3, leakArea.udP);
            } else if (elem.type.equals("plr_shaft")) {
                final PrjData.AirFlowTypePlrShaft plrShaftElem = data.plrShaftMap.get(elem.nr);
                printRow(tb,   "lam",         "turb",       "expt",     "Ht",            "area",           "perim",      "rough",     "u_A",  "u_D",  "u_P",  "u_R");
                printRow(tb,   plrShaftElem.lam, plrShaftElem.turb, plrShaftElem.expt, plrShaftElem.Ht,plrShaftElem.area, plrShaftElem.perim,plrShaftElem.rough,plrShaftElem.uA,plrShaftElem.uD,plrShaftElem.uP,plrShaftElem.uR);
            } else if (elem.type.equals("plr_stair")) {
                final PrjData.AirFlowTypePlrStair plrStairElem = data.plrStairMap.get(elem.nr);
                printRow(tb,   "lam",           "turb",          "expt",          "Ht",            "Area",       "peo",          "tread",     "u_A",  "u_D");
                printRow(tb,   plrStairElem.lam, plrStairElem.turb, plrStairElem.expt, plrStairElem.Ht,plrStairElem.area, plrStairElem.peo, plrStairElem.tread, plrStairElem.uA, plrStairElem.uD);
            } else if (elem.type.equals("srv_jwa")) {
                // Here the label row comes before the map lookup, and the data row carries five
                // values under three labels, the last two being uF and uP.
                printRow(tb,   "Flow",          "dP",             "f");
                final PrjData.AirFlowTypeSelfRegulatingVent selfRegulatingVent = data.selfRegulatingVentMap.get(elem.nr);
                printRow(tb,   selfRegulatingVent.maxFlowRate, selfRegulatingVent.regulatingPressure, selfRegulatingVent.reverseFlowFraction, selfRegulatingVent.uF, selfRegulatingVent.uP);
            }
        }
        // The guard avoids flushing when no flow element was written; the count row was already
        // flushed above.
        if (!data.airFlowList.isEmpty()) writer.println(tb.flush());


        writer.println("-999");
        // Duct elements, control super elements and control nodes write only their count rows.
        printRow(tb, data.ndfe, "! duct elements:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.nselmt, "! control super elements:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.nctrl, "! control nodes:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.nahs, "! simple AHS:");
        writer.println(tb.flush());
        if (data.nahs > 0) {
            printRow(tb, "! #", "zr#", "zs#", "pr#", "ps#", "px#", "color", "name");
            for (PrjData.AHS ahs: data.ahsList) {
                // Each AHS takes a value row and a description row, and both the name and the
                // description pass through unsafe.
                printRow(tb, ahs.nr, ahs.zoneR, ahs.zoneS, ahs.pathR, ahs.pathS, ahs.pathX, ahs.color, unsafe(ahs.name));
                printRow(tb, unsafe(ahs.desc));
            }
            writer.println(tb.flush());
        }

        writer.println("-999");
        // The count written here is zoneList.size(), while the guard below tests nzone. Zone rows
        // appear only when nzone is positive, and then there is one row per zoneList entry.
        printRow(tb, data.zoneList.size(), "! zones:");
        writer.println(tb.flush());
        if (data.nzone > 0) {
            printRow(tb, "! Z#", "f", "s#", "c#", "k#", "l#",  "relHt",   "Vol",            "T0",               "P0"  ,          "name" , "clr"  , "uH", "uT",  "uP",  "uV", "axs", "vf_type", "vf_name");
            for (PrjData.Zone zone: data.zoneList) {
                printRow(tb, zone.nr, zone.flags, zone.ps, zone.pc, zone.pk, zone.pl, zone.relHt,  zone.vol,          zone.T0,            zone.P0,         unsafe(zone.name), zone.color , zone.u_Ht, zone.uT, zone.uP,zone.uV,zone.cdaxis,zone.cdvf,zone.cfd);
            }
            writer.println(tb.flush());
        }

        writer.println("-999");
        // The count row uses nn; the concentration table is written only when nzone and nctm are
        // both positive.
        printRow(tb, data.nn, "! initial zone concentrations:");
        writer.println(tb.flush());
        if (data.nzone > 0 && data.nctm > 0) {
            // The header is "! Z#" followed by one column per entry of zoneConcentrationHeaders,
            // each passed through unsafe. With the headers "CO2" and "PM 2.5", the labels are !
            // Z#, CO2 and PM_2_5.
            List<Object> headerColumns = new ArrayList<>();
            headerColumns.add("! Z#");
            for (String contaminant: data.zoneConcentrationHeaders) {
                headerColumns.add(unsafe(contaminant));
            }
            printRow(tb, headerColumns.toArray());

            for (PrjData.ZoneConcentration zoneConcentration: data.zoneConcentrationList) {
                List<Object> row = new ArrayList<>();
                row.add(zoneConcentration.nr);
                // Each row is the zone number followed by its concentrations. Those list elements
                // reach printRow as Object and must be Double, Integer or String to produce cells.
                row.addAll(zoneConcentration.concentrations);
                printRow(tb, row.toArray());
            }
            writer.println(tb.flush());
        }


        writer.println("-999");
        printRow(tb, data.npath, "! flow paths:");
        writer.println(tb.flush());
        if (data.npath > 0) {
            // Thirty-one labels head the thirty-one path values below; vntsDesc goes in as it is,
            // without unsafe.
            printRow(tb, "! P#", "f", "n#", "m#", "e#", "f#", "w#", "a#", "s#", "c#", "l#", "X", "Y", "relHt", "mult", "wPset", "wPmod", "wazm", "Fahs", "Xmax", "Xmin", "icn", "dir", "color", "u_HT", "u_XY", "u_dp", "u_F",  "vf_type", "cfd", "fp_name");
            for (PrjData.AirFlowPath path: data.airFlowPathList) {
                printRow(tb, path.nr, path.flags, path.pzn,path.pzm, path.pe, path.pf, path.pw, path.pa, path.ps, path.pc, path.pld,
                        path.X, path.Y, path.relHt, path.mult, path.wPset, path.wPmod,path.wazm, path.Fahs,path.xmax,path.xmin,path.icon, path.dir,path.color,path.u_Ht,path.u_XY,path.u_dp,  path.u_F,  path.cdvf,path.cfd,path.vntsDesc);
            }
            writer.println(tb.flush());
        }

        writer.println("-999");
        // Duct junctions, initial junction concentrations and duct segments write only their count
        // rows.
        printRow(tb, data.njct, "! duct junctions:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.numOfMassFractions, "! initial junction concentrations:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.ndct, "! duct segments:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.ncss, "! source/sinks:");
        writer.println(tb.flush());
        if (data.ncss > 0) {
            printRow(tb, "! #","Z#","e#","s#","c#","mult","CC0","(X, Y, H)min", "", "","(X, Y, H)max", "","","u[1]", "cdvf","<cdvf name>","cfd","<cfd name>"); // numbers and limits
            // Each "(X, Y, H)" label spans three cells, with blank labels over the Y and H values,
            // so the row's 18 values match the 18 labels.
            for (PrjData.SourceSink sourceSink: data.sourceSinkList) {
                printRow(tb, sourceSink.nr,sourceSink.pz,sourceSink.pe,sourceSink.ps,sourceSink.pc,sourceSink.mult,sourceSink.CC0, sourceSink.Xmin,sourceSink.Ymin,sourceSink.Hmin,sourceSink.Xmax,sourceSink.Ymax,sourceSink.Hmax,sourceSink.u_XYZ,sourceSink.vf_type,sourceSink.vf_node_name,sourceSink.cfd,sourceSink.name);
            }
            writer.println(tb.flush());
        }

        writer.println("-999");
        // Occupancy schedules, exposures and annotations write only their count rows.
        printRow(tb, data.nosch, "! occupancy schedules:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.npexp, "! exposures:");
        writer.println(tb.flush());

        writer.println("-999");
        printRow(tb, data.nnote, "! annotations:");
        writer.println(tb.flush());

        // The closing separator and end marker are written directly, since tb holds no rows after
        // the last flush.
        writer.println("-999");
        writer.println("* end project file.");
    }
}
