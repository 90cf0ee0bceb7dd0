/*
 * Snapshots one enemy shot: fire point, time, power and bullet speed, plus features of its target
 * at that moment measured along the line to the shooter, such as bearing, advancing speed, orbit
 * direction, averaged lateral speed, angle from the shooter and room to the nearest wall.
 */
package mimevia;

import robocode.TeamRobot;

/**
 * One enemy shot, spreading from its fire point, with the state of its target (our robot) when it
 * was fired.
 */
public class Wave {
	public long fireTime;
	public double fireX, fireY, power, bulletVelocity;
	
	/* the target at fire time */
	public double enemyFireX, enemyFireY, distance, velocity, accel;
	public double bearing, advancingVelocity, lateralVelocity, angle, wallSpace;
	/* 1 when the target orbits the shooter clockwise, else -1 */
	public int direction;
	
	/* set by WaveTracker */
	public boolean hit, bulletHit, passed;
	public double hitX, hitY, predictedX, predictedY, guessFactor;
	
	public Wave(TeamRobot robot, long time, double x, double y, double p, double targetX, double targetY, double heading, double energy, double vel, double acl, double lateral3, double lateral5, double lateral9) {
		fireTime = time;
		fireX = x;
		fireY = y;
		power = p;
		// Robocode's bullet speed rule: power 2 gives 14, power 3 gives 11.
		bulletVelocity = 20 - 3 * p;
		
		enemyFireX = targetX;
		enemyFireY = targetY;
		distance = Geometry.distance(x, y, targetX, targetY);
		velocity = vel;
		accel = acl;
		
		// The shooter's bearing as the target's own getBearing() would give it.
		bearing = Geometry.normalizeBearing(Geometry.absoluteBearing(targetX, targetY, x, y) - heading);
		// Positive when the target moves toward the shooter, negative when away.
		advancingVelocity = vel * Math.cos(Math.toRadians(bearing));
		// A target standing still counts as 1.
		direction = vel * Math.sin(Math.toRadians(bearing)) >= 0 ? 1 : -1;
		
		// Mean per-tick lateral travel over the last 2, 4 and 8 ticks.
		lateralVelocity = (lateral3 / 2 + lateral5 / 4 + lateral9 / 8) / 3;
		angle = Geometry.absoluteBearing(x, y, targetX, targetY);
		wallSpace = Math.min(Math.min(targetX, robot.getBattleFieldWidth() - targetX), Math.min(targetY, robot.getBattleFieldHeight() - targetY));
	}
}
