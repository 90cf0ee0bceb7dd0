/*
 * Runs the robot: one wave tracker per enemy name receives that enemy's scans plus every hit and
 * bullet collision, while onStatus logs our own state each tick. Each loop pass, move takes the
 * unpassed wave that reaches us soonest across all trackers, asks its gun how dangerous each orbit
 * direction is, and drives at right angles to the fire point; without waves it circles the last
 * scanned enemy. The tracker map outlives rounds, so run re-points every tracker at the new robot
 * and resets it.
 */
package mimevia;

import java.util.HashMap;
import java.util.Iterator;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.TeamRobot;

/**
 * The robot: keeps a WaveTracker for each enemy, feeds it scans, hits and bullet collisions, and
 * orbits the first coming wave in the direction its gun rates less dangerous.
 */
public class Surfer extends TeamRobot {
	/* static, so the gun's records carry over between rounds */
	static HashMap trackers = new HashMap();
	
	History history = new History(this, 10);
	
	/* 1 orbits clockwise, -1 counter-clockwise, around the last scanned enemy with no wave */
	int orbit = 1;
	double centerX, centerY;
	
	public void run() {
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		
		// Each round runs on a new robot object, so trackers kept from the last round still refer
		// to the old one until re-pointed here.
		Iterator it = trackers.values().iterator();
		while (it.hasNext()) {
			WaveTracker tracker = (WaveTracker) it.next();
			tracker.robot = this;
			tracker.history.robot = this;
			tracker.gun.robot = this;
			tracker.reset();
		}
		
		while (true) {
			// A stopped radar has lost the enemy: sweep again.
			if (getRadarTurnRemaining() == 0) setTurnRadarRight(Double.POSITIVE_INFINITY);
			move();
			execute();
		}
	}
	
	public void onStatus(StatusEvent e) {
		history.add(getX(), getY(), getHeading(), getVelocity());
	}
	
	public void onScannedRobot(ScannedRobotEvent e) {
		if (isTeammate(e.getName())) return;
		
		// An unseen name gets a tracker, reset before its first scan and stored for later rounds.
		WaveTracker tracker = (WaveTracker) trackers.get(e.getName());
		if (tracker == null) {
			tracker = new WaveTracker(this, new Enemy(e.getName()));
			tracker.reset();
			trackers.put(e.getName(), tracker);
		}
		tracker.enemy.update(this, e);
		tracker.onEnemyScan(history);
		centerX = tracker.enemy.x;
		centerY = tracker.enemy.y;
		
		// Overturning the radar past the enemy keeps it in the scan arc every tick.
		double absoluteBearing = getHeading() + e.getBearing();
		setTurnRadarRight(2 * Geometry.normalizeBearing(absoluteBearing - getRadarHeading()));
		setTurnGunRight(Geometry.normalizeBearing(absoluteBearing - getGunHeading()));
		setFire(2);
	}
	
	public void onHitByBullet(HitByBulletEvent e) {
		Iterator it = trackers.values().iterator();
		while (it.hasNext()) ((WaveTracker) it.next()).onHitByBullet(e);
	}
	
	public void onBulletHitBullet(BulletHitBulletEvent e) {
		Iterator it = trackers.values().iterator();
		while (it.hasNext()) ((WaveTracker) it.next()).onBulletHitBullet(e);
	}
	
	public void onRoundEnded(RoundEndedEvent e) {
		Iterator it = trackers.values().iterator();
		while (it.hasNext()) ((WaveTracker) it.next()).printStats();
	}
	
	/* orbit the wave that reaches us first the less dangerous way round */
	void move() {
		Wave wave = null;
		WaveTracker owner = null;
		double soonest = Double.POSITIVE_INFINITY;
		Iterator it = trackers.values().iterator();
		while (it.hasNext()) {
			WaveTracker tracker = (WaveTracker) it.next();
			for (int i = 0; i < tracker.waves.size(); i++) {
				Wave w = (Wave) tracker.waves.get(i);
				// Ticks until the wave's radius reaches our current distance: 300 px at speed 14,
				// fired 10 ticks ago, gives 300/14 - 10, about 11.4.
				double ticks = Geometry.distanceFromRobot(this, w.fireX, w.fireY) / w.bulletVelocity - (getTime() - w.fireTime);
				if (!w.passed && ticks < soonest) {
					soonest = ticks;
					wave = w;
					owner = tracker;
				}
			}
		}
		if (wave != null) {
			// Ties go clockwise.
			orbit = danger(owner, wave, 1, soonest) <= danger(owner, wave, -1, soonest) ? 1 : -1;
			centerX = wave.fireX;
			centerY = wave.fireY;
		}
		
		double heading = Geometry.absoluteBearing(centerX, centerY, getX(), getY()) + 90 * orbit;
		double aheadX = getX() + 120 * Geometry.headingSin(heading);
		double aheadY = getY() + 120 * Geometry.headingCos(heading);
		// If the point 120 px along the orbit lies within 30 px of a wall, reverse the orbit
		// instead.
		if (Math.min(Math.min(aheadX, getBattleFieldWidth() - aheadX), Math.min(aheadY, getBattleFieldHeight() - aheadY)) < 30) {
			orbit = -orbit;
			heading += 180;
		}
		
		// Drive backwards when that turns less.
		double turn = Geometry.normalizeBearing(heading - getHeading());
		if (Math.abs(turn) > 90) {
			setTurnRight(Geometry.normalizeBearing(turn + 180));
			setBack(100);
		} else {
			setTurnRight(turn);
			setAhead(100);
		}
	}
	
	/* the gun's density at the guess factor we reach orbiting the fire point at full speed */
	double danger(WaveTracker tracker, Wave w, int direction, double ticks) {
		double distance = Geometry.distanceFromRobot(this, w.fireX, w.fireY);
		// Full speed for ticks ticks sweeps an arc of 8 times ticks over radius distance, in
		// radians; 10 ticks at 400 px adds about 11.5 degrees.
		double angle = Geometry.absoluteBearing(w.fireX, w.fireY, getX(), getY()) + direction * Math.toDegrees(Rules.MAX_VELOCITY * ticks / distance);
		double maxEscapeAngle = Math.toDegrees(Math.asin(Rules.MAX_VELOCITY / w.bulletVelocity));
		// Signed offset from the fire-time line to that angle over the escape angle, then clamped
		// to -1..1 below; at speed 14 the escape angle is asin(8/14), about 34.8 degrees.
		double factor = Geometry.normalizeBearing(angle - Geometry.absoluteBearing(w.fireX, w.fireY, w.enemyFireX, w.enemyFireY)) * w.direction / maxEscapeAngle;
		return tracker.gun.getDensity(w, Math.max(-1, Math.min(1, factor)));
	}
}
