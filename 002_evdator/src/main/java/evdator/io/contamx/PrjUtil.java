/*
 * Turns a Schedule into project schedule entries: addSchedule builds a day schedule whose times
 * come from convertTimeDuration, appends it, then appends a week schedule that uses it on all
 * twelve day slots and returns that week schedule's number. The day schedule must be added first,
 * because the week schedule takes its nr.
 */
package evdator.io.contamx;

import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

import evdator.data.value.Schedule;

public class PrjUtil {

    /**
     * Rounds to whole seconds, then splits into hours, minutes and seconds; hours are not wrapped
     * at 24. For example, 90061.4 s rounds to 90061, giving 25 h, 1 min and 1 s, written as
     * "25:01:01".
     */
    public static String convertTimeDuration(UnitDouble time) {
        double duration = time.getValue(SI.SECOND);
        long seconds = Math.round(duration);
        long hours = seconds / 3600;
        seconds -= hours * 3600;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static int addSchedule(PrjData prjData, Schedule schedule, Unit unit) {
        UnitDouble initVal = schedule.getInitialValue();
        Schedule.Entry[] entries = schedule.getEntries();
        // Only kelvin and the dimensionless unit are mapped; any other unit fails the assert, and
        // with assertions disabled both codes stay -1 and are stored as they are.
        int utyp = -1, ucnv = -1;
        if (unit.equals(SI.KELVIN)) {
            utyp = 0x5;
            ucnv = 2;
        } else if (unit.equals(Unit.ONE)) {
            utyp = 1;
            ucnv = 0;
        } else {
            assert (false);
        }

        PrjData.DaySchedule daySchedule = new PrjData.DaySchedule();
        prjData.dayScheduleList.add(daySchedule);
        prjData.ndsch = prjData.dayScheduleList.size();
        // nr is set to the list size after the add, so it equals the new entry's 1-based position,
        // and ndsch stays in step with the list.
        daySchedule.nr = prjData.dayScheduleList.size();
        daySchedule.utyp = utyp;
        daySchedule.ucnv = ucnv;
        // One point at 00:00:00 with the initial value, one per entry, and one at 24:00:00; 3
        // entries give 5 points.
        daySchedule.npts = 2 + schedule.getEntries().length;
        daySchedule.shape = switch (schedule.type) {
            case CONSTANT, RECTANGULAR -> 0;
            case TRAPEZOIDAL -> 1;
        };
        daySchedule.name = "DaySchedule" + daySchedule.nr;
        daySchedule.desc = "";
        daySchedule.pts.add(new PrjData.SchedulePoint("00:00:00", initVal.get(unit)));
        for (Schedule.Entry entry : entries) {
            daySchedule.pts.add(new PrjData.SchedulePoint(convertTimeDuration(entry.t), entry.val.get(unit)));
        }
        // The day ends on the last entry's value, or on the initial value when there are no
        // entries, so the 24:00:00 point never changes the level.
        double finalValue = entries.length > 0 ? entries[entries.length - 1].val.get(unit) : initVal.get(unit);
        daySchedule.pts.add(new PrjData.SchedulePoint("24:00:00", finalValue));

        PrjData.WeekSchedule weekSchedule = new PrjData.WeekSchedule();
        prjData.weekScheduleList.add(weekSchedule);
        prjData.nwsch = prjData.weekScheduleList.size();
        weekSchedule.nr = prjData.weekScheduleList.size();
        weekSchedule.utyp = utyp;
        weekSchedule.ucnv = ucnv;
        weekSchedule.name = "WeekSchedule" + weekSchedule.nr;
        weekSchedule.desc = "";
        Arrays.fill(weekSchedule.j, daySchedule.nr);
        return weekSchedule.nr;
    }
}
