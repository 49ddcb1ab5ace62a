/*
 * Implements smooth rate limiting on top of RateLimiter's stopwatch. Every reservation first runs
 * resync, which turns time since nextFreeTicketMicros into stored permits, then spends stored
 * permits before fresh ones and pushes nextFreeTicketMicros forward by their total cost.
 * Subclasses set the price of a stored permit through storedPermitsToWaitTime and its refill speed
 * through coolDownIntervalMicros, and on each rate change they recompute maxPermits and rescale
 * storedPermits. The four fields are the state both layers read and write.
 */
package com.google.common.util.concurrent;

import com.google.common.math.LongMath;

import java.util.concurrent.TimeUnit;

import com.google.common.annotations.GwtIncompatible;
import com.google.common.annotations.J2ktIncompatible;

/**
 * A copy of Guava's SmoothRateLimiter with its nested SmoothWarmingUp and SmoothBursty. It has its
 * own name because Guava's jar holds com.google.common.util.concurrent.SmoothRateLimiter, which a
 * class of the same name here would shadow.
 */
@ElementTypesAreNonnullByDefault
@J2ktIncompatible
@GwtIncompatible
public abstract class SmoothRateLimiterCopy extends RateLimiter {

    /**
     * The currently stored permits.
     */
    public double storedPermits;

    /**
     * The maximum number of stored permits.
     */
    public double maxPermits;

    /**
     * The interval between two unit requests, at our stable rate. E.g., a stable rate of 5 permits
     * per second has a stable interval of 200ms.
     */
    public double stableIntervalMicros;

    /**
     * The time when the next request (no matter its size) will be granted. After granting a request,
     * this is pushed further in the future. Large requests push this further than small requests.
     */
    public long nextFreeTicketMicros = 0L; // could be either in the past or future

    public SmoothRateLimiterCopy(RateLimiter.SleepingStopwatch stopwatch) {
        super(stopwatch);
    }

    @Override
    public final double doGetRate() {
        // Permits per second, derived back from the interval: 200,000 µs per permit gives 5.
        return TimeUnit.SECONDS.toMicros(1L) / stableIntervalMicros;
    }

    @Override
    public final void doSetRate(double permitsPerSecond, long nowMicros) {
        // Accrue stored permits at the old rate first, so time that has already passed is not
        // counted at the new rate.
        resync(nowMicros);
        // Example: 5 permits per second gives 1,000,000 / 5 = 200,000 µs.
        double stableIntervalMicros = TimeUnit.SECONDS.toMicros(1L) / permitsPerSecond;
        // The field is set before the subclass hook runs, so anything the hook or later calls read
        // from it, such as permitsToTime, already uses the new interval.
        this.stableIntervalMicros = stableIntervalMicros;
        doSetRate(permitsPerSecond, stableIntervalMicros);
    }

    /**
     * Runs after resync and after stableIntervalMicros is updated; an implementation must set
     * maxPermits and rescale storedPermits, reading the old maximum before overwriting it.
     */
    public abstract void doSetRate(double permitsPerSecond, double stableIntervalMicros);

    @Override
    public final long queryEarliestAvailable(long nowMicros) {
        // No resync here, so the stored ticket is returned as is, even when it lies in the past.
        return nextFreeTicketMicros;
    }

    @Override
    public final long reserveEarliestAvailable(int requiredPermits, long nowMicros) {
        // Resync first, so a ticket lying in the past is moved to now and the idle time is banked
        // as stored permits before any are spent.
        resync(nowMicros);
        // The caller is granted the nextFreeTicketMicros held before this request. Its cost is
        // added to nextFreeTicketMicros, so the next caller waits for it.
        long returnValue = nextFreeTicketMicros;
        // Stored permits are used first and the rest cost stableIntervalMicros each. For example,
        // 3 required with storedPermits = 1 waits storedPermitsToWaitTime(1, 1)
        // + 2 * stableIntervalMicros.
        double storedPermitsToSpend = Math.min(requiredPermits, this.storedPermits); // <= stored permits
        // 0 when enough permits are stored, leaving only the stored-permit cost.
        double freshPermits = requiredPermits - storedPermitsToSpend;
        // The fresh part is truncated to whole microseconds.
        long waitMicros =
                storedPermitsToWaitTime(this.storedPermits, storedPermitsToSpend)
                        + (long) (freshPermits * stableIntervalMicros);

        // saturatedAdd stops at Long.MAX_VALUE instead of wrapping to a negative time on an
        // enormous wait.
        this.nextFreeTicketMicros = LongMath.saturatedAdd(nextFreeTicketMicros, waitMicros);
        // storedPermitsToSpend never exceeds storedPermits, so this never drops below zero.
        this.storedPermits -= storedPermitsToSpend;
        // A first request after idling gets the current time back, so its own cost, however large,
        // is charged to the next caller.
        return returnValue;
    }

    /**
     * Returns the wait time in microseconds for taking the given number of the stored permits.
     */
    public abstract long storedPermitsToWaitTime(double storedPermits, double permitsToTake);

    /**
     * Returns the time in microseconds it takes to accumulate one stored permit.
     */
    public abstract double coolDownIntervalMicros();

    /**
     * Updates {@code storedPermits} and {@code nextFreeTicketMicros} based on the current time.
     */
    public void resync(long nowMicros) {
        // Permits accrue only once time has passed nextFreeTicketMicros; until then none are added.
        if (nowMicros > nextFreeTicketMicros) {
            // Example: 1,000,000 µs elapsed with coolDownIntervalMicros() = 200,000 adds 5 permits,
            // up to maxPermits.
            double newPermits = (nowMicros - nextFreeTicketMicros) / coolDownIntervalMicros();
            // The cap bounds how large a burst can follow a long idle.
            storedPermits = Math.min(maxPermits, storedPermits + newPermits);
            // Moving the ticket to now marks the elapsed time as counted, so the next resync adds
            // only time after this point.
            nextFreeTicketMicros = nowMicros;
        }
    }

    /**
     * Starts cold: the wait for a stored permit above the threshold rises linearly from the stable
     * interval at the threshold to {@code coldFactor} times the stable interval at the maximum of
     * stored permits.
     */
    public static final class SmoothWarmingUp extends SmoothRateLimiterCopy {

        /**
         * The slope of the line from the stable interval (at the threshold), to the cold interval (when
         * permits == maxPermits)
         */
        public double slope;

        /**
         * The threshold of stored permits above which waiting grows.
         */
        public double thresholdPermits;

        /**
         * The cold factor.
         */
        public double coldFactor;

        /**
         * The warmup period in microseconds.
         */
        public final long warmupPeriodMicros;

        /**
         * @param warmupPeriod  the time period of the warmup
         */
        public SmoothWarmingUp(RateLimiter.SleepingStopwatch stopwatch, long warmupPeriod, TimeUnit timeUnit, double coldFactor) {
            super(stopwatch);
            // Converted once here; doSetRate and coolDownIntervalMicros read the micros value.
            this.warmupPeriodMicros = timeUnit.toMicros(warmupPeriod);
            this.coldFactor = coldFactor;
        }

        @Override
        public void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
            // Read before maxPermits is overwritten, since the rescale below needs both the old
            // and the new maximum.
            double oldMaxPermits = maxPermits;
            double coldIntervalMicros = stableIntervalMicros * coldFactor;
            // Example: warmupPeriodMicros = 3,000,000 and a stable interval of 200,000 give
            // thresholdPermits = 7.5. With coldFactor = 3 the cold interval is 600,000, so
            // maxPermits = 7.5 + 6,000,000 / 800,000 = 15 and slope = 400,000 / 7.5 ≈ 53,333.
            thresholdPermits = 0.5 * warmupPeriodMicros / stableIntervalMicros;
            // Chosen so the trapezoid from the threshold to maxPermits, with heights of the stable
            // and cold intervals, has area warmupPeriodMicros: (maxPermits - thresholdPermits) *
            // (stable + cold) / 2 = warmupPeriodMicros; the threshold line above makes the
            // rectangle left of it half that area.
            maxPermits =
                    thresholdPermits
                            + 2.0 * warmupPeriodMicros / (stableIntervalMicros + coldIntervalMicros);
            // With coldFactor = 1 the slope is 0, so permits above the threshold cost the stable
            // interval too.
            slope = (coldIntervalMicros - stableIntervalMicros) / (maxPermits - thresholdPermits);
            if (oldMaxPermits == Double.POSITIVE_INFINITY) {
                // if we don't special-case this, we would get storedPermits == NaN, below
                storedPermits = 0.0;
            } else {
                // Stored permits keep the same fraction of the new maximum. On the first call (old
                // max 0) it starts full, which is the cold state.
                storedPermits =
                        (oldMaxPermits == 0.0)
                                ? maxPermits // initial state is cold
                                : storedPermits * maxPermits / oldMaxPermits;
            }
        }

        @Override
        public long storedPermitsToWaitTime(double storedPermits, double permitsToTake) {
            // Zero or negative when at or below the threshold, in which case every permit taken
            // costs the stable interval.
            double availablePermitsAboveThreshold = storedPermits - thresholdPermits;
            long micros = 0L;
            // measuring the integral on the right part of the function (the climbing line)
            if (availablePermitsAboveThreshold > 0.0) {
                // Permits above the threshold are spent first, from the current level downward.
                double permitsAboveThresholdToTake = Math.min(availablePermitsAboveThreshold, permitsToTake);
                // Example with the numbers above, storedPermits = 15 and 1 taken: 7.5 are above
                // the threshold, permitsToTime(7.5) = 600,000 and permitsToTime(6.5) ≈ 546,667, so
                // the wait is 1 * 1,146,667 / 2 ≈ 573,333 µs.
                double length =
                        permitsToTime(availablePermitsAboveThreshold)
                                + permitsToTime(availablePermitsAboveThreshold - permitsAboveThresholdToTake);
                // The area under the rising line is a trapezoid: the count taken times the mean of
                // the intervals at its two ends.
                micros = (long) (permitsAboveThresholdToTake * length / 2.0);
                // What remains lies below the threshold and is charged at the stable interval
                // each.
                permitsToTake -= permitsAboveThresholdToTake;
            }
            // measuring the integral on the left part of the function (the horizontal line)
            return micros + (long) (stableIntervalMicros * permitsToTake);
        }

        /**
         * The interval for a permit at this height above the threshold: stableIntervalMicros at
         * the threshold, rising by slope per permit.
         */
        public final double permitsToTime(double permits) {
            // At maxPermits - thresholdPermits above the threshold this reaches the cold interval.
            return stableIntervalMicros + permits * slope;
        }

        /**
         * Refilling from empty to maxPermits thus takes exactly the warmup period.
         */
        @Override
        public double coolDownIntervalMicros() {
            // With the numbers above, 3,000,000 / 15 = 200,000 µs per stored permit.
            return warmupPeriodMicros / maxPermits;
        }
    }

    /**
     * Stored permits are handed out without extra wait. At most {@code maxBurstSeconds} seconds
     * worth of permits at the stable rate are stored.
     */
    public static final class SmoothBursty extends SmoothRateLimiterCopy {

        /**
         * The maximum burst in seconds.
         */
        public final double maxBurstSeconds;

        public SmoothBursty(RateLimiter.SleepingStopwatch stopwatch, double maxBurstSeconds) {
            super(stopwatch);
            this.maxBurstSeconds = maxBurstSeconds;
        }

        @Override
        public void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
            // Read before maxPermits is overwritten, for the rescale below.
            double oldMaxPermits = this.maxPermits;
            // Example: maxBurstSeconds = 1.0 at 5 permits per second stores at most 5 permits.
            this.maxPermits = maxBurstSeconds * permitsPerSecond;
            if (oldMaxPermits == Double.POSITIVE_INFINITY) {
                // if we don't special-case this, we would get storedPermits == NaN, below
                this.storedPermits = maxPermits;
            } else {
                // Stored permits are rescaled to the new maximum. The first call starts with none
                // stored.
                this.storedPermits =
                        (oldMaxPermits == 0.0)
                                ? 0.0 // initial state
                                : storedPermits * maxPermits / oldMaxPermits;
            }
        }

        @Override
        public long storedPermitsToWaitTime(double storedPermits, double permitsToTake) {
            // Stored permits are handed out at no cost, so a burst of up to maxPermits proceeds at
            // once.
            return 0L;
        }

        /**
         * Idle time refills one permit per stable interval, so storing maxPermits takes
         * maxBurstSeconds.
         */
        @Override
        public double coolDownIntervalMicros() {
            return stableIntervalMicros;
        }
    }
}
