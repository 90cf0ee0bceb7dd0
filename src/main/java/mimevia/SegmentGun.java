/*
 * Keeps a record of where past enemy waves crossed this robot and turns it into a density over
 * guess factors from -1 to 1. addShot prepends each outcome to one of two linked lists. For each
 * Wave key, getDensity lazily builds a TargetStats that weights every record by its similarity to
 * that wave and by its age, then smooths the binned weights with a Gaussian-shaped kernel.
 * pruneShots trims both lists and advances elapsedTime so stored times stay on one timeline, and
 * updateRates sets the flags that choose which density getDensity returns.
 */
package mimevia;

import java.util.HashMap;
import java.util.Iterator;

import robocode.Rules;
import robocode.TeamRobot;

public class SegmentGun {
	TeamRobot robot;
	Enemy enemy;
	
	/**
	 * Set from the constructor's d argument; TargetStats sizes its arrays from its own binCount,
	 * not from this.
	 */
	public int bins = 10;
	boolean calibrating = false;
	
	/**
	 * Caps applied by pruneShots; each list keeps only its first maxShots or maxHits records, the
	 * most recently added.
	 */
	private int maxShots = 6000, maxHits = 1000;
	
	/**
	 * Lengths of the shot and hit lists, which addShot raises and pruneShots cuts back to the
	 * caps.
	 */
	public int shotCount = 0, hitCount = 0;
	
	/* queue stored as linked list
	(no removes, no need in ArrayList) */
	private ShotRecord firstShot, firstHit;
	
	/**
	 * Maps each Wave object to its TargetStats; getDensity and updateWeight add entries, and
	 * WaveTracker removes one when it drops the wave.
	 */
	public HashMap statsByTarget;
	
	/* for choosing which density estimate to use */
	private double hitRateSum = 0, shotsTotal = 0;
	/**
	 * Sum of robot.getTime() values added by pruneShots, added to every stored fire time and to
	 * each TargetStats start time so ages keep growing across clock restarts.
	 */
	private long elapsedTime = 0;
	/**
	 * Set by updateRates: hitRateHigh makes getDensity use combinedDensity, and hitRateLow lets
	 * updateAll rebuild hit bins. Both are false when the rate falls between the two thresholds.
	 */
	private boolean hitRateHigh = false, hitRateLow = true;
	
	private static final boolean ENABLED = true;
	
	/**
	 * Ages are in ticks on the elapsedTime timeline; a record contributes with linear decay, 1 -
	 * age/window, reaching zero at the window edge.
	 */
	private static final double SHORT_WINDOW = 1000;
	private static final double LONG_WINDOW = 100000;
	
	/**
	 * Copied into each TargetStats as smoothing when it is built, so later updateWeight calls
	 * affect only stats created afterwards.
	 */
	public double weight = 0.5;
	
	/* local class for holding recorded shot info */
	public class ShotRecord {
		public long firedTime; /* fire time of the wave, offset by elapsed time */
		/**
		 * distance holds bullet travel time (distance over bullet speed) as WaveTracker passes it;
		 * binIndex is the guess factor that toBucket later maps to a bin.
		 */
		public double distance, bearing, velocity, lateralVelocity, advancingVelocity, accel, angle, wallSpace, binIndex;
		public ShotRecord next;
		
		public ShotRecord(long time, double dist, double brg, double vel, double latVel, double advVel, double acl, double ang, double wall, double index) {
			firedTime = time;
			distance = dist;
			bearing = brg;
			velocity = vel;
			lateralVelocity = latVel;
			advancingVelocity = advVel;
			accel = acl;
			angle = ang;
			wallSpace = wall;
			binIndex = index;
		}
	}
	
	/**
	 * Per-wave view of the record lists: four histograms, shot or hit by long or short window,
	 * each with a running total used to normalise densities.
	 */
	public class TargetStats {
		double maxAngle;
		double binWidth;
		int halfWidth;
		
		int binCount;
		
		double[] shotBinsLong;
		double[] shotBinsShort;
		double[] hitBinsLong;
		double[] hitBinsShort;
		
		double shotTotalLong = 0;
		double shotTotalShort = 0;
		double hitTotalLong = 0;
		double hitTotalShort = 0;
		
		Wave wave;
		
		/**
		 * Multiply every feature difference before Geometry.magnitude, so larger values make a
		 * record's weight fall off faster with dissimilarity.
		 */
		double shotFactor, hitFactor;
		double smoothing;
		
		/**
		 * Reference time for ages, on the same elapsedTime-offset timeline as
		 * ShotRecord.firedTime.
		 */
		long startTime;
		
		public TargetStats(Wave w) {
			startTime = elapsedTime + robot.getTime();
			
			wave = w;
			// Maximum escape angle in radians; with Rules.MAX_VELOCITY of 8 and bullet speed 14
			// this is asin(8/14), about 0.608.
			maxAngle = Math.asin(Rules.MAX_VELOCITY / wave.bulletVelocity);
			// Angle one robot width covers at the wave's distance, e.g. 36/400 = 0.09 for a width
			// of 36 at distance 400.
			binWidth = robot.getWidth() / wave.distance;
			
			/* 99% of kernel density function falls within 3 std. devs */
			halfWidth = (int) Math.ceil(3 * maxAngle / binWidth);
			// Odd so there is a centre bin: continuing the example, ceil(3*0.608/0.09) = 21 gives
			// 43 bins.
			binCount = halfWidth * 2+1;
			
			shotBinsLong = new double[binCount];
			hitBinsLong = new double[binCount];
			
			shotBinsShort = new double[binCount];
			hitBinsShort = new double[binCount];

			shotFactor = 100;
			hitFactor = 100;
			
			smoothing = weight;
			
			// Runs once at construction over the lists as they are now; only the hit side is
			// rebuilt later, through updateAll.
			addHits();
			addShots();
		}
		
		/* add hits to match against */
		public void addHits() {
			ShotRecord shot = firstHit;
			
			/* each call adds the whole hit list, so start from empty bins */
			hitBinsLong = new double[binCount];
			hitBinsShort = new double[binCount];
			hitTotalLong = hitTotalShort = 0;
			
			// Stops at the first record at least LONG_WINDOW old; records after it are not
			// visited.
			while (shot != null && startTime - shot.firedTime < LONG_WINDOW) {
				// Each feature difference is divided by its own scale and multiplied by hitFactor,
				// and the terms plus 1 form the divisor of the record's contribution.
				// shot.distance is a travel time, so the wave's distance is divided by its bullet
				// speed to compare like with like.
				double similarity = 1+
					Geometry.magnitude((shot.distance - wave.distance / wave.bulletVelocity) / 50 * hitFactor) +
					Geometry.magnitude((shot.wallSpace - wave.wallSpace) / 180 * hitFactor) +
					Geometry.magnitude((shot.bearing - wave.bearing) / 8 * hitFactor) +
					Geometry.magnitude((shot.advancingVelocity - wave.advancingVelocity) / 100 * hitFactor) +
					Geometry.magnitude((shot.angle - wave.angle) / 1000 * hitFactor);
					
				{
					// Linear age decay: a record 250 ticks old adds 0.9975 of its weight here and,
					// being under SHORT_WINDOW, 0.75 of it to the short bins.
					double factor = 1 - (startTime - shot.firedTime) / LONG_WINDOW;
					hitBinsLong[toBucket(shot.binIndex, binCount)] += 1.0 / similarity * factor;
					hitTotalLong += 1.0 / similarity * factor;
					
					if (startTime - shot.firedTime < SHORT_WINDOW) {
						factor = 1 - (startTime - shot.firedTime) / SHORT_WINDOW;
						hitBinsShort[toBucket(shot.binIndex, binCount)] += 1.0 / similarity * factor;
						hitTotalShort += 1.0 / similarity * factor;
					}
				}
				
				shot = shot.next;
			}
		}
		
		/* add shots to match against */
		public void addShots() {
			// Unlike addHits this does not clear its bins; it is only called from the constructor,
			// where the arrays are new.
			ShotRecord shot = firstShot;
			while (shot != null && startTime - shot.firedTime < LONG_WINDOW) {
				double similarity = 1+
					Geometry.magnitude((shot.distance - wave.distance / wave.bulletVelocity) / 50 * shotFactor) +
					Geometry.magnitude((shot.wallSpace - wave.wallSpace) / 180 * shotFactor) +
					Geometry.magnitude((shot.bearing - wave.bearing) / 8 * shotFactor) +
					Geometry.magnitude((shot.advancingVelocity - wave.advancingVelocity) / 100 * shotFactor) +
					Geometry.magnitude((shot.angle - wave.angle) / 1000 * shotFactor);
					
				{
					double factor = 1 - (startTime - shot.firedTime) / LONG_WINDOW;
					shotBinsLong[toBucket(shot.binIndex, binCount)] += 1.0 / similarity * factor;
					shotTotalLong += 1.0 / similarity * factor;
					
					if (startTime - shot.firedTime < SHORT_WINDOW) {
						factor = 1 - (startTime - shot.firedTime) / SHORT_WINDOW;
						shotBinsShort[toBucket(shot.binIndex, binCount)] += 1.0 / similarity * factor;
						shotTotalShort += 1.0 / similarity * factor;
					}
				}
				
				shot = shot.next;
			}
		}
		
		/* kernel-smoothed density of long-term hits */
		public double hitDensity(double factor) {
			// With no hit weight there is nothing to normalise by, so 0 is returned.
			if (hitTotalLong == 0) return 0;
			
			double density = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				// Gaussian-shaped weight over bin distance d: exp(-d*d/3) gives 1 at the centre,
				// about 0.72 one bin away and about 0.05 three bins away.
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				density += hitBinsLong[i] * kernel;
			}
			// Dividing by the total makes densities built from different amounts of data
			// comparable.
			return density / hitTotalLong;
		}
		
		/* kernel-smoothed density of short-term hits */
		public double shortHitDensity(double factor) {
			if (hitTotalShort == 0) return 0;
			
			double density = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				density += hitBinsShort[i] * kernel;
			}
			return density / hitTotalShort;
		}
		
		/* kernel-smoothed density of long-term shots */
		public double shotDensity(double factor) {
			if (shotTotalLong == 0) return 0;
			
			double density = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				density += shotBinsLong[i] * kernel;
			}
			return density / shotTotalLong;
		}
		
		/* kernel-smoothed density of short-term shots */
		public double shortShotDensity(double factor) {
			if (shotTotalShort == 0) return 0;
			
			double density = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				density += shotBinsShort[i] * kernel;
			}
			return density / shotTotalShort;
		}
		
		/* bin value at factor relative to the highest long-term shot bin */
		public double shotPeakRatio(double factor) {
			// Index of the largest long-term shot bin, the first one on ties.
			int peak = 0;
			for (int i=1; i < binCount; i++) {
				if (shotBinsLong[i] > shotBinsLong[peak]) peak = i;
			}
			// If every bin is 0 this is 0/0, which yields NaN.
			return shotBinsLong[toBucket(factor, binCount)] / shotBinsLong[peak];
		}
		
		/* bin value at factor relative to the highest short-term shot bin */
		public double shortShotPeakRatio(double factor) {
			int peak = 0;
			for (int i=1; i < binCount; i++) {
				if (shotBinsShort[i] > shotBinsShort[peak]) peak = i;
			}
			return shotBinsShort[toBucket(factor, binCount)] / shotBinsShort[peak];
		}
		
		/* blend of long- and short-term densities, weighted by smoothing */
		public double combinedDensity(double factor) {
			// Without long-term shots the blend falls back to the long-term hit density alone.
			if (shotTotalLong == 0) return hitDensity(factor);
			
			double shotLong = 0;
			double shotShort = 0;
			double hitLong = 0;
			double hitShort = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				shotLong += shotBinsLong[i] * kernel;
				hitLong += hitBinsLong[i] * kernel;
				shotShort += shotBinsShort[i] * kernel;
				hitShort += hitBinsShort[i] * kernel;
			}
			// A smoothing of 0 uses only long-term data, and 1 uses only short-term data. An empty
			// total contributes 0 instead of NaN.
			return (1 - smoothing) * (shotLong / shotTotalLong + (hitTotalLong == 0 ? 0 : hitLong / hitTotalLong))
				+ smoothing * ((shotTotalShort == 0 ? 0 : shotShort / shotTotalShort) + (hitTotalShort == 0 ? 0 : hitShort / hitTotalShort));
		}
		
		/* sum of long-term shot and hit densities */
		public double longDensity(double factor) {
			double shotLong = 0;
			double hitLong = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				shotLong += shotBinsLong[i] * kernel;
				hitLong += hitBinsLong[i] * kernel;
			}
			return (shotTotalLong == 0 ? 0 : shotLong / shotTotalLong) + (hitTotalLong == 0 ? 0 : hitLong / hitTotalLong);
		}
		
		/* sum of short-term shot and hit densities */
		public double shortDensity(double factor) {
			double shotShort = 0;
			double hitShort = 0;
			int center = toBucket(factor, binCount);
			for (int i=0; i < binCount; i++) {
				double kernel = Math.exp(Math.pow(i - center, 2) / -3);
				shotShort += shotBinsShort[i] * kernel;
				hitShort += hitBinsShort[i] * kernel;
			}
			return (shotTotalShort == 0 ? 0 : shotShort / shotTotalShort) + (hitTotalShort == 0 ? 0 : hitShort / hitTotalShort);
		}
	}
	
	/**
	 * Rates are computed up front only when cal is true; otherwise hitRateHigh and hitRateLow keep
	 * their initial false and true until pruneShots calls updateRates.
	 */
	public SegmentGun(TeamRobot r, Enemy e, int max, int d, boolean cal) {
		robot = r;
		enemy = e;
		
		statsByTarget = new HashMap();
		bins = d;
		calibrating = cal;
		
		if (ENABLED && calibrating) {
			updateRates();
			init();
		}
	}
	
	/**
	 * Stores the fire time on the elapsedTime timeline, clamps the angle to -500..500 and keeps
	 * wall space as an absolute value. New records are prepended, so each list runs most recently
	 * added first.
	 */
	public void addShot(long time, double dist, double brg, double vel, double latVel, double advVel, double acl, double ang, double wall, double index, boolean hit, boolean bulletHit) {
		ShotRecord shot = new ShotRecord(
			time+elapsedTime,
			dist,
			brg,
			vel,
			latVel,
			advVel,
			acl,
			Math.min(500, Math.max(-500, ang)),
			Math.abs(wall),
			index);
		// Non-hit records go to the shot list, while hits and bullet collisions go to the hit
		// list. Only real hits raise hitRateSum.
		if (!hit && !bulletHit) {
			shotsTotal++;
			if (shotCount == 0) {
				firstShot = shot;
			} else {
				shot.next = firstShot;
				firstShot = shot;
			}
			shotCount++;
		} else {
			// Adds travel time over 30: ten hits at 20 ticks each give 6.67, which against 300
			// passed waves is a rate of about 0.022.
			if (hit) hitRateSum += dist / 30;
			if (hitCount == 0) {
				firstHit = shot;
			} else {
				shot.next = firstHit;
				firstHit = shot;
			}
			hitCount++;
		}
	}
	
	public void updateAll() {
		// Hit bins are rebuilt only while the rate is below the low threshold.
		if (!hitRateLow) return;
		Iterator it = statsByTarget.values().iterator();
		while (it.hasNext()) {
			TargetStats stats = (TargetStats) it.next();
			stats.addHits();
		}
	}
	
	public void init() {
		
	}
	
	/**
	 * Maps factor -1..1 onto 0..binCount-1 and clamps. With 11 bins, -1 gives round(0.5)-1 = 0, 0
	 * gives round(6.0)-1 = 5, and 1 gives round(11.5)-1 = 11, clamped to 10.
	 */
	private int toBucket(double factor, int binCount) {
		return Math.max(0, Math.min(binCount-1, (int) Math.round(((factor+1) / 2) * (binCount) + 0.5) - 1));
	}
	
	public double getDensity(Wave w, double factor) {
		if (!ENABLED) return 0.0;
		
		// Built on the first request for a wave and reused afterwards, so its shot bins reflect
		// the lists at that moment.
		if (!statsByTarget.containsKey(w)) {
			statsByTarget.put(w, new TargetStats(w));
		}
		TargetStats stats = (TargetStats) statsByTarget.get(w);
		
		// Until any hit record exists and the enemy has fired, a fallback based only on |factor|
		// is used.
		if (firstHit == null || enemy.firedCount == 0) return 1 / Geometry.magnitude(Math.abs(factor) + 1);
		// Below the high-rate threshold only long-term hits count; above it the smoothing-weighted
		// blend of shots and hits is used.
		return
			(!hitRateHigh) ?
			stats.hitDensity(factor) :
			stats.combinedDensity(factor);
	}
	
	/**
	 * Moves weight halfway toward 1 when the factor's long-term shot ratio is below its short-term
	 * one, and halfway toward 0 in the reverse case, so 0.5 becomes 0.75 or 0.25. Equal ratios, or
	 * NaN from empty bins, leave it unchanged.
	 */
	public void updateWeight(Wave w, double factor) {
		if (!statsByTarget.containsKey(w)) {
			statsByTarget.put(w, new TargetStats(w));
		}
		TargetStats stats = (TargetStats) statsByTarget.get(w);
		
		double shotRatio = stats.shotPeakRatio(factor);
		double shortShotRatio = stats.shortShotPeakRatio(factor);
		
		if (shotRatio < shortShotRatio)
			weight += (1 - weight) / 2;
		else if (shotRatio > shortShotRatio)
			weight += (0 - weight) / 2;
	}
	
	public void pruneShots() {
		if (!ENABLED) return;
		
		// Robocode restarts getTime each round, so adding it here keeps later fire times larger
		// than earlier ones.
		elapsedTime += robot.getTime();
		
		updateRates();
		ShotRecord shot;
		
		/* can't exceed max shots */
		if (shotCount > maxShots) {
			// Walks to the maxShots-th node and cuts the list after it, keeping the newest
			// maxShots records; with 6003 records the last 3 are dropped.
			shot = firstShot;
			for (int i=1; i < maxShots; i++) {
				shot = shot.next;
			}
			shot.next = null;
			
			shotCount = maxShots;
		}
		
		if (hitCount > maxHits) {
			shot = firstHit;
			for (int i=1; i < maxHits; i++) {
				shot = shot.next;
			}
			shot.next = null;
			
			hitCount = maxHits;
		}
		
		init();
	}
	
	public void updateRates() {
		// With no scans both flags reset. Otherwise hitRateSum/shotsTotal is compared, and 0.075
		// is neither high nor low. If shotsTotal is 0 the ratio is Infinity when hits exist,
		// setting high, or NaN otherwise, clearing both.
		if (enemy.scanCount == 0) {
			hitRateHigh = false;
			hitRateLow = true;
		} else {
			hitRateHigh = hitRateSum / shotsTotal > 0.08;
			hitRateLow = hitRateSum / shotsTotal < 0.07;
		}
	}
}
