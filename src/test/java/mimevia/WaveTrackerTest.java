/*
 * Drives a WaveTracker tick by tick: our robot moves north 8 px a tick from (400,100), the enemy
 * stays at (600,300), and lowering enemyEnergy between two scans makes the second see a shot.
 * Helpers place bullets on a wave at a chosen guess factor and add gun records with the wave's own
 * features, so tests check wave creation and dropping, hit matching, pruning, density choice and
 * record fading.
 */
package mimevia;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

public class WaveTrackerTest {
	TestRobot robot = new TestRobot();
	Enemy enemy = new Enemy("foe");
	WaveTracker tracker = new WaveTracker(robot, enemy);
	/**
	 * Gets one entry per tick, as onStatus fills the robot's history.
	 */
	History own = new History(robot, 10);
	double enemyX = 600, enemyY = 300, enemyEnergy = 100;
	
	@Before
	public void setUp() {
		tracker.reset();
	}
	
	/* one tick as the robot runs it: we move north, then scan the enemy */
	void tick() {
		robot.time++;
		// Heading 0 is north, so moving ahead adds velocity to y.
		robot.y += robot.velocity;
		own.add(robot.x, robot.y, robot.heading, robot.velocity);
		// Relative to our heading, as a scan event reports it; the enemy's heading and velocity
		// stay 0.
		double bearing = Geometry.absoluteBearing(robot.x, robot.y, enemyX, enemyY) - robot.heading;
		enemy.update(robot, new ScannedRobotEvent("foe", enemyEnergy, bearing, Geometry.distance(robot.x, robot.y, enemyX, enemyY), 0, 0, false));
		tracker.onEnemyScan(own);
	}
	
	/* a quiet scan, then one that sees the enemy's energy drop by power */
	Wave fire(double power) {
		// Makes the stored energy equal enemyEnergy first, so the next scan sees a drop of exactly
		// power; a first-ever scan compares against 0 and sees no shot.
		tick();
		enemyEnergy -= power;
		tick();
		return (Wave) tracker.waves.get(tracker.waves.size() - 1);
	}
	
	/* an enemy bullet on the wave's expected radius at a guess factor */
	Bullet bulletOn(Wave w, double factor, double power) {
		double maxEscapeAngle = Math.toDegrees(Math.asin(Rules.MAX_VELOCITY / w.bulletVelocity));
		double angle = Geometry.absoluteBearing(w.fireX, w.fireY, w.enemyFireX, w.enemyFireY) + factor * maxEscapeAngle * w.direction;
		// Radius is one tick short of elapsed time times speed: two ticks after fireTime at speed
		// 14, that is 14 px.
		double radius = (robot.time - w.fireTime - 1) * w.bulletVelocity;
		return new Bullet(0, w.fireX + radius * Geometry.headingSin(angle), w.fireY + radius * Geometry.headingCos(angle), power, "foe", "me", false, 1);
	}
	
	/* a shot record with the wave's own features, so every record is equally similar */
	void record(Wave w, long time, double factor, boolean hit) {
		// distance over bulletVelocity is flight time in ticks, e.g. 280 px at 14 gives 20.
		tracker.gun.addShot(time, w.distance / w.bulletVelocity, w.bearing, w.velocity, w.lateralVelocity, w.advancingVelocity, w.accel, w.angle, w.wallSpace, factor, hit, false);
	}
	
	SegmentGun.TargetStats stats(Wave w) {
		tracker.gun.getDensity(w, 0);
		return (SegmentGun.TargetStats) tracker.gun.statsByTarget.get(w);
	}
	
	@Test
	public void onlyAScanThatSeesAShotMakesAWave() {
		tick();
		tick();
		assertEquals(0, tracker.waves.size());
		
		Wave w = fire(2.5);
		tick();
		assertEquals(1, tracker.waves.size());
		assertEquals(2.5, w.power, 1e-9);
		assertEquals(12.5, w.bulletVelocity, 1e-9);
		assertEquals(1, tracker.bulletsFired);
		assertEquals(2.5, tracker.powerFired, 1e-9);
	}
	
	@Test
	public void passingWaveRecordsOneShotAndIsDropped40PixelsLater() {
		Wave w = fire(2);
		stats(w);
		double past = 0;
		while (tracker.waves.contains(w)) {
			assertTrue(past <= 40);
			tick();
			// How far the wave's radius is past us; the shot is recorded once this turns
			// non-negative, and the wave is dropped after it exceeds 40.
			past = (robot.time - w.fireTime) * w.bulletVelocity - Geometry.distanceFromRobot(robot, w.fireX, w.fireY);
			assertEquals(past < 0 ? 0 : 1, tracker.gun.shotCount);
		}
		assertTrue(past > 40);
		assertTrue(w.passed);
		assertTrue(tracker.gun.statsByTarget.isEmpty());
	}
	
	@Test
	public void hitIsMatchedToItsWaveOnlyAtItsRadiusAndPower() {
		tracker.debugLevel = 2;
		Wave w = fire(2);
		tick();
		
		tracker.onHitByBullet(new HitByBulletEvent(0, bulletOn(w, 0.5, 0.5)));
		assertFalse(w.hit);
		tracker.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, robot.x, robot.y, 2, "foe", "me", false, 2)));
		assertFalse(w.hit);
		assertEquals(0, tracker.gun.hitCount);
		// One at the wrong power, one at the wrong radius: both print the no-match message under
		// debugLevel 2.
		assertEquals(2, robot.console.toString().split("No match for incoming hit!").length - 1);
		
		tracker.onHitByBullet(new HitByBulletEvent(0, bulletOn(w, 0.5, 2)));
		assertTrue(w.hit);
		assertEquals(0.5, w.guessFactor, 1e-6);
		assertEquals(1, tracker.gun.hitCount);
		// All three foe hits count, matched or not; the one from other does not.
		assertEquals(3, tracker.bulletsHit);
		
		tracker.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, w.fireX, w.fireY, 2, "other", "me", false, 3)));
		assertEquals(3, tracker.bulletsHit);
	}
	
	@Test
	public void bulletCollisionIsMatchedAndRecorded() {
		Wave w = fire(2);
		tick();
		Bullet ours = new Bullet(0, 0, 0, 2, "me", "foe", false, 4);
		tracker.onBulletHitBullet(new BulletHitBulletEvent(ours, bulletOn(w, -0.3, 2)));
		assertTrue(w.bulletHit);
		assertFalse(w.hit);
		// A collision is recorded as a gun hit but not as a bullet hitting us.
		assertEquals(1, tracker.gun.hitCount);
		assertEquals(0, tracker.bulletsHit);
	}
	
	@Test
	public void printStatsPrintsAndPrunesToTheMaxima() {
		tracker.debugLevel = 2;
		Wave w = fire(2);
		tick();
		tracker.onHitByBullet(new HitByBulletEvent(0, bulletOn(w, 0, 2)));
		for (int i = 0; i < 6001; i++) record(w, robot.time, 0, false);
		for (int i = 0; i < 1000; i++) record(w, robot.time, 0, true);
		
		tracker.printStats();
		assertTrue(robot.console.toString().contains("Bullets fired/hit: 1/1 (100.0%)"));
		assertTrue(robot.console.toString().contains("Power fired/hit: 2/2 (100.0%)"));
		// After printStats the counts are capped at 6000 shots and 1000 hits, from 6001 misses and
		// over 1000 hits.
		assertEquals(6000, tracker.gun.shotCount);
		assertEquals(1000, tracker.gun.hitCount);
	}
	
	@Test
	public void densityFallsBackThenPeaksAtTheHitThenCombines() {
		Wave w = fire(2);
		// With no records the density is the same flat 1/1.5 on both sides.
		assertEquals(1 / 1.5, tracker.gun.getDensity(w, 0.5), 1e-9);
		assertEquals(1 / 1.5, tracker.gun.getDensity(w, -0.5), 1e-9);
		
		tick();
		tracker.onHitByBullet(new HitByBulletEvent(0, bulletOn(w, 0.6, 2)));
		Wave next = fire(2);
		double peak = -1;
		for (double f = -1; f <= 1; f += 0.05) {
			if (tracker.gun.getDensity(next, f) > tracker.gun.getDensity(next, peak)) peak = f;
		}
		assertEquals(0.6, peak, 0.1);
		assertEquals(stats(next).hitDensity(0.6), tracker.gun.getDensity(next, 0.6), 1e-12);
		
		/* a high hit rate switches to the combined density */
		while (!w.passed) tick();
		// Once the hit wave has passed and printStats has run, the gun returns the combined
		// density instead of the hit density.
		tracker.printStats();
		Wave last = fire(2);
		assertEquals(stats(last).combinedDensity(0.6), tracker.gun.getDensity(last, 0.6), 1e-12);
		assertNotEquals(stats(last).hitDensity(0.6), tracker.gun.getDensity(last, 0.6), 1e-6);
	}
	
	@Test
	public void updateWeightMovesHalfwayTowardTheLikelierDensity() {
		Wave w = fire(2);
		record(w, robot.time - 5000, -0.5, false);
		record(w, robot.time - 5000, -0.5, false);
		record(w, robot.time, 0.5, false);
		
		/* recent shots peak at 0.5, old ones at -0.5 */
		tracker.gun.updateWeight(w, 0.5);
		// 0.75 then 0.375: each call halves the gap to 1 or 0, and at 0, between both peaks, it
		// stays.
		assertEquals(0.75, tracker.gun.weight, 1e-12);
		tracker.gun.updateWeight(w, -0.5);
		assertEquals(0.375, tracker.gun.weight, 1e-12);
		tracker.gun.updateWeight(w, 0);
		assertEquals(0.375, tracker.gun.weight, 1e-12);
	}
	
	@Test
	public void shortDensitiesAreZeroWithOnlyOldRecords() {
		Wave w = fire(2);
		record(w, robot.time - 5000, 0.2, true);
		record(w, robot.time - 5000, 0.2, false);
		SegmentGun.TargetStats s = stats(w);
		assertTrue(s.hitDensity(0.2) > 0);
		assertEquals(0, s.shortHitDensity(0.2), 0);
		assertEquals(0, s.shortShotDensity(0.2), 0);
		// Records 5000 ticks old give zero short densities, so the combined value is half the long
		// one.
		assertEquals(0.5 * s.longDensity(0.2), s.combinedDensity(0.2), 1e-12);
	}
	
	@Test
	public void recordsFadeWithAgeAndHitsAreCountedOnce() {
		Wave w = fire(2);
		record(w, robot.time - 500, 0.2, true);
		record(w, robot.time - 500, 0.2, false);
		SegmentGun.TargetStats s = stats(w);
		/* half of the short window and 1/200 of the long one have passed */
		assertEquals(0.995, s.hitTotalLong, 1e-9);
		assertEquals(0.5, s.hitTotalShort, 1e-9);
		assertEquals(0.995, s.shotTotalLong, 1e-9);
		assertEquals(0.5, s.shotTotalShort, 1e-9);
		
		record(w, robot.time, 0.2, true);
		tracker.gun.updateAll();
		record(w, robot.time, 0.2, true);
		tracker.gun.updateAll();
		// Two fresh hits add 2 to the long total, so repeated updateAll calls count each record
		// once.
		assertEquals(2.995, s.hitTotalLong, 1e-9);
	}
}
