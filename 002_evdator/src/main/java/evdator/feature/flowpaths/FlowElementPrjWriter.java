/*
 * Copies every flow element in the flow element root into the PRJ export data. Each element
 * becomes a generic AirFlowElem, numbered by its position in prjData.airFlowList. That number keys
 * a record in one of five maps, chosen by the element's powerlaw model. Quantities are converted
 * to SI units on the way, and the u-prefixed fields of each record are set to zero.
 */
package evdator.feature.flowpaths;

import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorOptions;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.flowpaths.FlowElement.PowerlawModel;
import evdator.geom.Geometry;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjData.AirFlowElem;
import evdator.io.contamx.PrjData.AirFlowTypePlrLeakArea;
import evdator.io.contamx.PrjData.AirFlowTypePlrOrf;
import evdator.io.contamx.PrjData.AirFlowTypePlrShaft;
import evdator.io.contamx.PrjData.AirFlowTypePlrStair;
import evdator.io.contamx.PrjData.AirFlowTypeSelfRegulatingVent;

/**
 * Add PRJ file info for flow elements.
 */
public class FlowElementPrjWriter implements IPrjDataWriter {

	@Override
	public IPrjDataWriter.Order getOrder() { return IPrjDataWriter.Order.NORMAL; }
	
	/**
	 * Returns the minimum automatic floor distance in Geometry.LENGTH_UNIT; throws
	 * NullPointerException when the data has no floor options.
	 */
	public double getLevelHeight(EvdatorData data) {
		FloorOptions floorOptions = Objects.requireNonNull(data.floorOptions);
		return floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).get(Geometry.LENGTH_UNIT);
	}
	
	@Override
	public void addPrjData(EvdatorApp app, EvdatorData data, Map<TypedProp, Object> scenario, PrjData prjData) {
		final FlowElementRoot root = (FlowElementRoot) data.getComponentData(FlowElementData.GUID);
		
		//Flow Elements:
		for (FlowElement in : root.flatten(FlowElement.class)) {
			AirFlowElem out = new AirFlowElem(in);
			prjData.airFlowList.add(out);
			// nafe holds the running count, so the n-th element written gets nr n; for example,
			// the third element is numbered 3.
			prjData.nafe = prjData.airFlowList.size(); //counting
			out.nr = prjData.nafe;
			out.type = in.getPowerlawModelType();
			out.name = in.getName();
			out.desc = "";
			
			//For powerlaw model:
			if (in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA) {
				AirFlowTypePlrOrf outPlrOrf = new AirFlowTypePlrOrf();
				prjData.plrOrfMap.put(out.nr, outPlrOrf);
				
				outPlrOrf.lam = in.getLaminarFlow();
				outPlrOrf.turb = in.getTurbulentFlow();
				outPlrOrf.expt = in.get(FlowElement.PRESSURE_EXPONENT).doubleValue();
				outPlrOrf.area = in.get(FlowElement.CROSS_SECTIONAL_AREA).getValue(SI.METER.pow(2));
				// The diameter is worked out from the cross-sectional area rather than read from
				// the element.
				outPlrOrf.dia = FlowElement.areaToDiameter(in.get(FlowElement.CROSS_SECTIONAL_AREA)).getValue(SI.METER);
				outPlrOrf.coef = in.get(FlowElement.DISCHARGE_COEFFICIENT).doubleValue();
				outPlrOrf.Re = in.get(FlowElement.REYNOLDS_NUMBER).doubleValue();
				outPlrOrf.uA = 0;
				outPlrOrf.uD = 0;
			} else if (in.get(FlowElement.POWERLAW_MODEL)
					== PowerlawModel.LEAKAGE_AREA) {
				AirFlowTypePlrLeakArea outLeakArea = new AirFlowTypePlrLeakArea();
				prjData.plrLeakAreaMap.put(out.nr, outLeakArea);
				
				outLeakArea.lam = in.getLaminarFlow();
				outLeakArea.turb = in.getTurbulentFlow();
				outLeakArea.expt = in.get(FlowElement.PRESSURE_EXPONENT).doubleValue();
				outLeakArea.coef = in.get(FlowElement.DISCHARGE_COEFFICIENT).doubleValue();
				outLeakArea.pres = in.get(FlowElement.PRESSURE_DIFFERENCE).get(SI.PASCAL);
				// The three leakage areas use different units: square metres per item, metres for
				// area per length, and a plain ratio for area per area.
				Unit unitArea1 = SI.METER.pow(2);
				outLeakArea.area1 = in.get(FlowElement.LEAKAGE_AREA_PER_ITEM).get(unitArea1);
				Unit unitArea2 = SI.METER;
				outLeakArea.area2 = in.get(FlowElement.LEAKAGE_AREA_PER_LENGTH).get(unitArea2);
				Unit unitArea3 = Unit.ONE;
				outLeakArea.area3 = in.get(FlowElement.LEAKAGE_AREA_PER_AREA).get(unitArea3);
				outLeakArea.uA1 = 0;
				outLeakArea.uA2 = 0;
				outLeakArea.uA3 = 0;
				outLeakArea.udP = 0;
			} else if (in.get(FlowElement.POWERLAW_MODEL)
					== PowerlawModel.STAIRWELL) {
				AirFlowTypePlrStair outPlrStair = new AirFlowTypePlrStair();
				prjData.plrStairMap.put(out.nr, outPlrStair);
				
				outPlrStair.lam = in.getLaminarFlow();
				outPlrStair.turb = in.getTurbulentFlow();
				outPlrStair.expt = in.get(FlowElement.PRESSURE_EXPONENT).doubleValue();
				outPlrStair.Ht = in.get(FlowElement.STAIR_SHAFT_DZ).get(SI.METER);
				outPlrStair.area = in.get(FlowElement.CROSS_SECTIONAL_AREA).getValue(SI.METER.pow(2));
				outPlrStair.peo = 0;
				// The boolean open-treads flag is written as 1 when true and 0 when false.
				outPlrStair.tread = in.get(FlowElement.STAIR_TREADS_OPEN) ? 1 : 0;
				outPlrStair.uA = 0;
				outPlrStair.uD = 0;
			} else if (in.get(FlowElement.POWERLAW_MODEL)
					== PowerlawModel.SHAFT) {
				AirFlowTypePlrShaft outPlrShaft = new AirFlowTypePlrShaft();
				prjData.plrShaftMap.put(out.nr, outPlrShaft);
				
				outPlrShaft.lam = in.getLaminarFlow();
				outPlrShaft.turb = in.getTurbulentFlow();
				outPlrShaft.expt = in.get(FlowElement.PRESSURE_EXPONENT).doubleValue();
				outPlrShaft.Ht = in.get(FlowElement.STAIR_SHAFT_DZ).get(SI.METER);
				outPlrShaft.area = in.get(FlowElement.CROSS_SECTIONAL_AREA).getValue(SI.METER.pow(2));
				outPlrShaft.perim = in.get(FlowElement.PERIMETER).getValue(SI.METER);
				outPlrShaft.rough = in.get(FlowElement.ROUGHNESS).getValue(SI.METER);
				outPlrShaft.uA = 0;
				outPlrShaft.uD = 0;
				outPlrShaft.uP = 0;
				outPlrShaft.uR = 0;
			} else if (in.get(FlowElement.POWERLAW_MODEL)
					== PowerlawModel.SELF_REG_VENT) {
				AirFlowTypeSelfRegulatingVent selfRegulatingVent = new AirFlowTypeSelfRegulatingVent();
				prjData.selfRegulatingVentMap.put(out.nr, selfRegulatingVent);
				
				// Flow rate is written in cubic metres per second, pressure in pascals and the
				// reverse fraction as a plain ratio.
				selfRegulatingVent.maxFlowRate = in.get(FlowElement.MAX_FLOW_RATE).getValue(SI.METER.pow(3).divide(SI.SECOND));
				selfRegulatingVent.regulatingPressure = in.get(FlowElement.REGULATING_PRESSURE).getValue(SI.PASCAL);
				selfRegulatingVent.reverseFlowFraction = in.get(FlowElement.REVERSE_FLOW_FRACTION).getValue(Unit.ONE);
				
				selfRegulatingVent.uF = 0;
				selfRegulatingVent.uP = 0;
			}
		}
		
				
	}
}
