/*
 * Static helpers for Robocode compass angles, where sine gives the x part and cosine the y part,
 * so 0 points north and 90 east.
 */
package mimevia;

import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * Static geometry helpers. Angles are in degrees, clockwise from north, as Robocode measures them.
 */
public class Geometry {
	public static double magnitude(double x) {
		return Math.abs(x);
	}
	
	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
	
	public static double distanceFromRobot(TeamRobot r, double x, double y) {
		return distance(r.getX(), r.getY(), x, y);
	}
	
	/* bearing from the first point to the second */
	public static double absoluteBearing(double x1, double y1, double x2, double y2) {
		// atan2 gets the x difference first, which yields compass bearings: from (0,0) to (0,10)
		// gives 0, to (10,0) gives 90, to (0,-10) gives 180.
		return Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
	}
	
	/* into -180..180 */
	public static double normalizeBearing(double angle) {
		return Utils.normalRelativeAngleDegrees(angle);
	}
	
	/* x part of a unit step along a heading */
	public static double headingSin(double heading) {
		return Math.sin(Math.toRadians(heading));
	}
	
	/* y part of a unit step along a heading */
	public static double headingCos(double heading) {
		return Math.cos(Math.toRadians(heading));
	}
}
