/*
 * Holds our robot's recent states in fixed arrays: add writes slot count mod size and stamps our
 * current energy, and reads map an age through slot.
 */
package mimevia;

import robocode.TeamRobot;

/**
 * The last states added, kept in a ring. Index 0 is the newest; while fewer are held, an index past
 * the oldest gives the oldest.
 */
public class History {
	TeamRobot robot;
	
	double[] x, y, heading, velocity, energy;
	int count = 0;
	
	public History(TeamRobot r, int size) {
		robot = r;
		
		x = new double[size];
		y = new double[size];
		heading = new double[size];
		velocity = new double[size];
		energy = new double[size];
	}
	
	public void add(double newX, double newY, double newHeading, double newVelocity) {
		int slot = count % x.length;
		x[slot] = newX;
		y[slot] = newY;
		heading[slot] = newHeading;
		velocity[slot] = newVelocity;
		energy[slot] = robot.getEnergy();
		count++;
	}
	
	/* ring slot of the entry i adds back */
	private int slot(int i) {
		// Clamps i to the oldest held entry, then counts back from the newest; with size 10 and
		// count 13, i 0 gives slot 2 and i 9 or 15 gives slot 3. Reads need at least one add
		// first.
		return (count - 1 - Math.min(i, Math.min(count, x.length) - 1)) % x.length;
	}
	
	public double xAt(int i) {
		return x[slot(i)];
	}
	
	public double yAt(int i) {
		return y[slot(i)];
	}
	
	public double headingAt(int i) {
		return heading[slot(i)];
	}
	
	public double velocityAt(int i) {
		return velocity[slot(i)];
	}
	
	/* our robot's energy when entry i was added */
	public double energyAt(int i) {
		return energy[slot(i)];
	}
	
	public double accelAt(int i) {
		return velocityAt(i) - velocityAt(i + 1);
	}
}
