package evdator.data.schematics.elevators;

/**
 * 
 * Handles elevator timing (including door opening and closing time)
 *
 */
public interface ITimingModel {

	/**
	 * Returns travel time for a trip of the given distance, without door times; those come from
	 * getOpenCloseTimes.
	 */
	double getTime(double dist);
	
	double[] getOpenCloseTimes();
	
	abstract class AModel implements ITimingModel {
		public final double openDoorTime, closeDoorTime;
		
		public AModel(double openTime, double closeTime) {
			this.openDoorTime = openTime;
			this.closeDoorTime = closeTime;
		}
		
		@Override
		public double[] getOpenCloseTimes() {
			// A new array on each call, so callers may change it freely.
			return new double[] { openDoorTime, closeDoorTime };
		}
	}
	
	class AccelModel extends AModel {
		public final double accel;
		public final double maxVel;
		
		public AccelModel(double accel, double maxVel, double openTime, double closeTime) {
			super(openTime, closeTime);
			
			this.accel = accel;
			this.maxVel = maxVel;
		}
		
		/**
		 * With DEF_MODEL, max speed is reached after 2.08 s and 2.60 m. A 10 m trip takes 2 *
		 * (2.08 + 2.40 / 2.5) = 6.08 s. A 4 m trip takes 2 * sqrt(2 * 2 / 1.2) = 3.65 s.
		 */
		@Override
		public double getTime(double dist) {
			
			//assumes the car stops at start and end; the trip is symmetric,
			//so only the first half (acceleration) is computed
			dist *= .5;
			
			//time and distance needed to reach max velocity: t = v/a, x = ½at²
			double tAccelToMaxVel = maxVel / accel;
			double distAccelToMaxVel = .5 * accel * tAccelToMaxVel * tAccelToMaxVel;
			
			double time;
			
			if (dist > distAccelToMaxVel) {
				//max velocity reached
				double distLinear = dist - distAccelToMaxVel;
				double tLinear = distLinear / maxVel;
				
				time = tLinear + tAccelToMaxVel;
				
			} else {
				//max velocity not reached: x = ½at², so t = sqrt(2x/a)
				time = Math.sqrt(2 * dist / accel);
			}
			
			//journey includes acceleration and deceleration (accel+decel)
			return 2 * time;
		}
	}
	
	class VelModel extends AModel {
		public final double vel;
		
		public VelModel(double vel, double openDoorTime, double closeDoorTime) {
			super(openDoorTime, closeDoorTime);
			this.vel = vel;
		}
		
		@Override
		public double getTime(double dist) {
			// Constant speed with no acceleration. A zero vel gives Infinity or NaN, not an
			// exception.
			return dist / vel; //in meters / (m/s)
		}
	}
	
	ITimingModel DEF_MODEL = new AccelModel(1.2, 2.5, 3.5, 3.5);
}
