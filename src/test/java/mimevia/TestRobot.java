/*
 * Serves time, position, speed and energy straight from public fields that tests change between
 * calls, with a fixed 800 by 600 field.
 */
package mimevia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import robocode.TeamRobot;

/* A robot outside the engine: answers from its fields and prints into console. */
public class TestRobot extends TeamRobot {
	public long time = 0;
	public double x = 400, y = 100, heading = 0, velocity = 8, energy = 100;
	public ByteArrayOutputStream console = new ByteArrayOutputStream();
	
	public TestRobot() {
		// Points the robot's own out stream at console with autoflush, so anything printed through
		// it can be read back at once.
		out = new PrintStream(console, true);
	}
	
	public long getTime() { return time; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getHeading() { return heading; }
	public double getVelocity() { return velocity; }
	public double getEnergy() { return energy; }
	public double getWidth() { return 36; }
	public double getBattleFieldWidth() { return 800; }
	public double getBattleFieldHeight() { return 600; }
}
