/*
 * Turns each scan of one enemy into field position, heading and speed, and spots shots from energy
 * lost between scans; update must run in scan order, since each call compares against the energy
 * the last one stored.
 */
package mimevia;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * One enemy as the last scan showed it.
 */
public class Enemy {
	public String name, bulletName;
	public double x, y, heading, velocity;
	
	/* energy lost since the scan before */
	public double energy;
	private double lastEnergy = 0;
	
	/* time of the last scan that saw a shot */
	public long scanTime = -1;
	public int scanCount = 0, firedCount = 0;
	
	public Enemy(String n) {
		name = n;
		bulletName = n;
	}
	
	public void update(TeamRobot r, ScannedRobotEvent e) {
		double absoluteBearing = r.getHeading() + e.getBearing();
		x = r.getX() + e.getDistance() * Geometry.headingSin(absoluteBearing);
		y = r.getY() + e.getDistance() * Geometry.headingCos(absoluteBearing);
		heading = e.getHeading();
		velocity = e.getVelocity();
		
		// On the first scan lastEnergy is 0, so the drop is negative and never counts as a shot.
		energy = lastEnergy - e.getEnergy();
		lastEnergy = e.getEnergy();
		
		// A drop of 0.1 to 3 is a shot; the margins absorb rounding.
		if (energy > 0.099 && energy < 3.001) {
			scanTime = r.getTime();
			firedCount++;
		}
		scanCount++;
	}
}
