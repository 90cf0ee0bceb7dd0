/*
 * Follows enemy bullets as expanding waves and feeds their outcomes to a SegmentGun. onEnemyScan
 * appends a Wave, dated two ticks back, when the current tick equals enemy.scanTime, then
 * updateWaves advances every wave. A wave whose radius passes this robot is logged once as a plain
 * pass and dropped 40 units later along with its cached TargetStats. onHitByBullet and
 * onBulletHitBullet find the first wave whose radius and power match the bullet, derive its guess
 * factor and record it as a hit or a bullet collision. reset must run before any handler, since it
 * creates the gun they use.
 */
package mimevia;

import java.util.ArrayList;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.TeamRobot;

public class WaveTracker {
	TeamRobot robot;
	Enemy enemy;
	History history;
	
	/**
	 * Live waves in creation order; updateWaves removes each once it is more than 40 units past
	 * this robot.
	 */
	public ArrayList waves;
	
	public SegmentGun gun;
	
	public int debugLevel = 1;
	public boolean debug = false;
	
	/* track statistics */
	long bulletsFired = 0, bulletsHit = 0;
	double powerFired = 0, powerHit = 0;
	
	public WaveTracker(TeamRobot r, Enemy e) {
		robot = r;
		enemy = e;
		
		waves = new ArrayList();
		history = new History(r, 10);
	}
	
	public void reset() {
		// The gun is created only once and kept across resets, so its records persist while the
		// waves are cleared.
		if (gun == null) gun = new SegmentGun(robot, enemy, 400, debugLevel, debug);
		waves.clear();
	}
	
	public void printStats() {
		if (debugLevel > 1) {
			robot.out.println(enemy.name);
			// Rounds to a one-decimal percentage: 37 hits out of 120 gives round(308.3)/10 =
			// 30.8%.
			robot.out.println("Bullets fired/hit: " + bulletsFired + "/" + bulletsHit + " (" + (Math.round((double) bulletsHit * 1000 / bulletsFired) / 10.0) + "%)");
			robot.out.println("Power fired/hit: " + (int) powerFired + "/" + (int) powerHit + " (" + (Math.round(powerHit * 1000 / powerFired) / 10.0) + "%)");
		}
		// Runs at every debug level, trimming the gun's lists and advancing its clock.
		gun.pruneShots();
	}

	public void onHitByBullet(HitByBulletEvent e) {
		if (e.getBullet().getName().equals(enemy.bulletName)) {
			bulletsHit++;
			powerHit += e.getBullet().getPower();
		}
		
		/* match bullets with waves */
		int i;
		for (i=0; i < waves.size(); i++) {
			Wave w = (Wave) waves.get(i);
			
			// Expected radius with one tick subtracted: fired at tick 100 at speed 14, at tick 130
			// it is 29*14 = 406, so a bullet 390 from the fire point is within 40 and matches.
			double distance = (robot.getTime() - w.fireTime - 1) * w.bulletVelocity;
			double distanceFromWave = Geometry.distance(e.getBullet().getX(), e.getBullet().getY(), w.fireX, w.fireY);
			
			if (Math.abs(distanceFromWave - distance) < 40) {
				// Power within 1 separates waves at similar radii; the first match ends the
				// search.
				if (Math.abs(e.getBullet().getPower() - w.power) < 1) {
					/* we have a match */
					w.hit = true;
					w.hitX = e.getBullet().getX();
					w.hitY = e.getBullet().getY();
					
					// Offset of the hit point from the bearing toward enemyFireX/Y, clamped to the
					// max escape angle in degrees (about 34.8 at speed 14), then scaled by
					// direction: 17.4 degrees with direction -1 gives -0.5.
					double shotAngle = Geometry.normalizeBearing(Geometry.absoluteBearing(w.fireX, w.fireY, w.hitX, w.hitY) - Geometry.absoluteBearing(w.fireX, w.fireY, w.enemyFireX, w.enemyFireY));
					double maxEscapeAngle = Math.toDegrees(Math.asin(Rules.MAX_VELOCITY / w.bulletVelocity));
					shotAngle = Math.min(Math.max(shotAngle, -maxEscapeAngle), maxEscapeAngle);
					
					w.guessFactor = shotAngle * w.direction / maxEscapeAngle;
					// The weight update reads shot bins only, so this hit, added just after, does
					// not affect it.
					gun.updateWeight(w, w.guessFactor);
					gun.addShot(
						w.fireTime,
						w.distance / w.bulletVelocity,
						w.bearing,
						w.velocity,
						w.lateralVelocity,
						w.advancingVelocity,
						w.accel,
						w.angle,
						w.wallSpace,
						w.guessFactor,
						true,
						false
					);
					
					break;
				}
			}
		}
		// i equals the size only when the loop ran out without a break.
		if (i == waves.size() && debugLevel > 1) robot.out.println("No match for incoming hit!");
		
		// Runs even when nothing matched, rebuilding the hits of every cached TargetStats.
		gun.updateAll();
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		/* match bullets with waves */
		int i;
		for (i=0; i < waves.size(); i++) {
			Wave w = (Wave) waves.get(i);
			
			double distance = (robot.getTime() - w.fireTime - 1) * w.bulletVelocity;
			double distanceFromWave = Geometry.distance(e.getHitBullet().getX(), e.getHitBullet().getY(), w.fireX, w.fireY);
			
			if (Math.abs(distanceFromWave - distance) < 40) {
				if (Math.abs(e.getHitBullet().getPower() - w.power) < 1) {
					/* we have a match */
					w.bulletHit = true;
					w.hitX = e.getHitBullet().getX();
					w.hitY = e.getHitBullet().getY();
					
					double shotAngle = Geometry.normalizeBearing(Geometry.absoluteBearing(w.fireX, w.fireY, w.hitX, w.hitY) - Geometry.absoluteBearing(w.fireX, w.fireY, w.enemyFireX, w.enemyFireY));
					double maxEscapeAngle = Math.toDegrees(Math.asin(Rules.MAX_VELOCITY / w.bulletVelocity));
					shotAngle = Math.min(Math.max(shotAngle, -maxEscapeAngle), maxEscapeAngle);
					
					// Same guess factor as for a hit, but recorded with bulletHit set so it joins
					// the hit list without raising hitRateSum.
					gun.updateWeight(w, shotAngle * w.direction / maxEscapeAngle);
					gun.addShot(
						w.fireTime,
						w.distance / w.bulletVelocity,
						w.bearing,
						w.velocity,
						w.lateralVelocity,
						w.advancingVelocity,
						w.accel,
						w.angle,
						w.wallSpace,
						shotAngle * w.direction / maxEscapeAngle,
						false,
						true
					);
					
					break;
				}
			}
		}
		if (i == waves.size() && debugLevel > 1) robot.out.println("No match for incoming bullet!");
		
		gun.updateAll();
	}

	public void onEnemyScan(History robotHistory) {
		history.add(enemy.x, enemy.y, enemy.heading, enemy.velocity);
		
		// A wave is created only on the tick matching enemy.scanTime, with its power taken as the
		// enemy energy capped at Rules.MAX_BULLET_POWER.
		if (robot.getTime() == enemy.scanTime) {
			bulletsFired++;
			powerFired += Math.min(enemy.energy, Rules.MAX_BULLET_POWER);
			
			// Angle of target's lateral velocity relative to bullet
			double angleTargetLateralVelocity = Math.PI / 2
				- Math.atan2(
					robotHistory.yAt(1) - robotHistory.yAt(3),
					robotHistory.xAt(1) - robotHistory.xAt(3))
				- Math.toRadians(robotHistory.headingAt(1) + (robotHistory.velocityAt(1) < 0 ? 180 : 0));
			// PI/2 - atan2 turns the displacement from entry 3 to entry 1 into a compass bearing,
			// the heading (flipped 180 when reversing) is subtracted, and distance times cosine
			// gives the signed displacement along the heading line.
			double targetLateralVelocity3 = 
				Geometry.distance(
					robotHistory.xAt(3), robotHistory.yAt(3),
					robotHistory.xAt(1), robotHistory.yAt(1)) * 
				Math.cos(angleTargetLateralVelocity);

			/* against history entry 5 */
			angleTargetLateralVelocity = Math.PI / 2
				- Math.atan2(
					robotHistory.yAt(1) - robotHistory.yAt(5),
					robotHistory.xAt(1) - robotHistory.xAt(5))
				- Math.toRadians(robotHistory.headingAt(1) + (robotHistory.velocityAt(1) < 0 ? 180 : 0));
			double targetLateralVelocity5 =
				Geometry.distance(
					robotHistory.xAt(5), robotHistory.yAt(5),
					robotHistory.xAt(1), robotHistory.yAt(1)) *
				Math.cos(angleTargetLateralVelocity);

			/* against history entry 9 */
			angleTargetLateralVelocity = Math.PI / 2
				- Math.atan2(
					robotHistory.yAt(1) - robotHistory.yAt(9),
					robotHistory.xAt(1) - robotHistory.xAt(9))
				- Math.toRadians(robotHistory.headingAt(1) + (robotHistory.velocityAt(1) < 0 ? 180 : 0));
			double targetLateralVelocity9 =
				Geometry.distance(
					robotHistory.xAt(9), robotHistory.yAt(9),
					robotHistory.xAt(1), robotHistory.yAt(1)) *
				Math.cos(angleTargetLateralVelocity);
			// Fire time is two ticks before now and the fire point is entry 1 of the enemy
			// history.
			waves.add(
				new Wave(
					robot,
					robot.getTime() - 2,
					history.xAt(1),
					history.yAt(1),
					Math.min(enemy.energy, Rules.MAX_BULLET_POWER),
					robotHistory.xAt(1), robotHistory.yAt(1),
					robotHistory.headingAt(1),
					robotHistory.energyAt(1),
					robotHistory.velocityAt(1),
					robotHistory.accelAt(1),
					targetLateralVelocity3,
					targetLateralVelocity5,
					targetLateralVelocity9
				)
			);
		}
		
		// Runs on every scan, not only on fire ticks, so existing waves keep advancing.
		updateWaves();
	}

	public void updateWaves() {
		// Update the status of virtual "waves" (bullets).
		for (int i = 0; i < waves.size(); i++) {
			Wave w = (Wave) waves.get(i);

			double distanceTraveled = (robot.getTime() - w.fireTime) * w.bulletVelocity;
			// Positive while the wave front is still short of this robot, negative once it has
			// passed.
			double distanceFromWave = Geometry.distanceFromRobot(robot, w.fireX, w.fireY) - distanceTraveled;
			
			if (distanceFromWave < 0 && !w.passed) {
				// Negative here, so the extrapolation steps the robot back along its heading to
				// about where the front crossed it, assuming constant velocity.
				double ticksTillPass = distanceFromWave / w.bulletVelocity;
				
				w.predictedX = robot.getX() + ticksTillPass * robot.getVelocity() * Geometry.headingSin(robot.getHeading());
				w.predictedY = robot.getY() + ticksTillPass * robot.getVelocity() * Geometry.headingCos(robot.getHeading());
				
				double predictedAngle = Geometry.normalizeBearing(Geometry.absoluteBearing(w.fireX, w.fireY, w.predictedX, w.predictedY) - Geometry.absoluteBearing(w.fireX, w.fireY, w.enemyFireX, w.enemyFireY));
				double maxEscapeAngle = Math.toDegrees(Math.asin(Rules.MAX_VELOCITY / w.bulletVelocity));
				predictedAngle = Math.min(Math.max(predictedAngle, -maxEscapeAngle), maxEscapeAngle);
				
				// Clamped and scaled like a hit's guess factor, then logged as a plain pass;
				// setting passed stops it being logged again.
				w.guessFactor = predictedAngle * w.direction / maxEscapeAngle;
				gun.addShot(
					w.fireTime,
					w.distance / w.bulletVelocity,
					w.bearing,
					w.velocity,
					w.lateralVelocity,
					w.advancingVelocity,
					w.accel,
					w.angle,
					w.wallSpace,
					w.guessFactor,
					false,
					false
				);
				
				w.passed = true;
			}
			
			// If the wave has passed the target enough, remove it
			if (distanceFromWave < -40) {
				// Log it for debugging purposes if the wave was never processed
				if (!w.passed &&
						debugLevel > 1) {
					robot.out.println(robot.getTime() + ": unprocessed bullet: power=" + w.power);
				}
				// i-- makes the next iteration read the element that shifted into this slot;
				// removing the map entry drops the cached TargetStats for the wave.
				waves.remove(i);
				gun.statsByTarget.remove(w);
				i--;
			}
		}
	}
}
