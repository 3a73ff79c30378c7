/**
 * Runs on its own thread and paces a sample pipeline against the wall clock. Every 5 ms run calls
 * advanceTo, which under the object lock moves a time cursor forward and, for each step behind,
 * reads a level with readSample; while it stays at or above a target derived from the last 512
 * readings, it fills tempBuffer and calls pump. A failed call, twenty straight readings at or
 * above threshold, or 5 s without a pump each flush and set pendingTime, after which time is
 * skipped and resync retried. attach sets the threshold and starts the thread; stop asks the loop
 * to end and waits for it.
 */
abstract class PacedSoundOutput
    extends Flags
    implements Runnable {
    abstract int readSample()
        throws Exception;

    /**
     * Stores value minus targetLevel in a 512-slot ring, keeps runningSum equal to the ring's
     * total and updates the running maximum and minimum; with targetLevel 256 a value of 300
     * stores 44.
     */
    private final void recordSample(int value) {
        int maxs = value - this.targetLevel;
        int conv = this.history[this.historyIndex];
        this.history[this.historyIndex] = maxs;
        this.runningSum += maxs - conv;
        // The & 511 wraps index 511 back to 0.
        int nxt = this.historyIndex + 1 & 511;
        if (maxs > this.maxValue)
            this.maxValue = maxs;
        if (maxs < this.minValue)
            this.minValue = maxs;
        int i;
        int s;
        // the overwritten entry was the extreme, so rescan the history for the new one
        if (conv == this.maxValue) {
            maxs = value - this.targetLevel;
            // The scan starts from the newest value and walks the ring from the oldest slot,
            // stopping early once it reaches the old maximum, which no stored value can exceed.
            for (s = nxt;
                 s != this.historyIndex && maxs < this.maxValue; s = s + 1 & 511) {
                if ((i = this.history[s]) > maxs)
                    maxs = i;
            }
            this.maxValue = maxs;
        }
        if (conv == this.minValue) {
            maxs = value - this.targetLevel;
            for (s = nxt;
                 s != this.historyIndex && maxs > this.minValue; s = s + 1 & 511) {
                if ((i = this.history[s]) < maxs)
                    maxs = i;
            }
            this.minValue = maxs;
        }
        // The index moves only after both scans, which use it as the end of the ring walk.
        this.historyIndex = nxt;
    }

    abstract void writeSample(int value)
        throws Exception;

    /**
     * If process returned early with cursor still behind, cursor jumps to time, so the next call
     * does not replay that span.
     */
    final synchronized void advanceTo(long time) {
        process(time);
        if (this.cursor < time)
            this.cursor = time;
    }

    /**
     * Sets the flag under the lock, then polls every 50 ms, outside the lock, until run clears the
     * flag on its way out.
     */
    final void stop() {
        synchronized (this) {
            this.stopRequested = true;
        }
        while (true) {
            synchronized (this) {
                if (!this.stopRequested) {
                    return;
                }
            }
            DataBlock.sleep((byte) -120, 50L);
        }
    }

    abstract void flush();

    abstract void pump() throws Exception;

    PacedSoundOutput(int i) throws Exception {
        super(i);
        this.history = new int[512];
        this.minValue = 0;
        this.maxValue = 0;
        this.stopRequested = false;
        this.targetLevel = 256;
        this.historyIndex = 0;
        this.pendingTime = 0L;
        this.runningSum = 0;
    }

    /**
     * The sleep is outside the lock so stop can take it. On leaving it flushes only when
     * pendingTime is 0, because each path that sets pendingTime has flushed already. Any exception
     * ends the thread and is sent to SceneTile.reportError with action 16.
     */
    public final void run() {
        try {
            while (true) {
                synchronized (this) {
                    if (this.stopRequested) {
                        if (this.pendingTime == 0L) {
                            flush();
                        }
                        this.stopRequested = false;
                        return;
                    }
                    advanceTo(System.currentTimeMillis());
                }
                DataBlock.sleep((byte) -108, 5L);
            }
        } catch (Exception e) {
            SceneTile.reportError(16, null, e);
        }
    }

    /**
     * threshold must be stored before resync, which writes it with writeSample; the thread starts
     * only after resync succeeds.
     */
    final void attach(HostLink source, int threshold) throws Exception {
        this.threshold = threshold;
        resync(System.currentTimeMillis());
        source.startThread(this, 0, 10);
    }

    public static void releaseTables() {
        tempBuffer = null;
    }

    private final void process(long now) {
        // In the pending state time still advances: each step skips 256 samples and moves cursor
        // by 1000*256/decodeCount, e.g. 11 when decodeCount is 22050.
        if (this.pendingTime != 0L) {
            int onIdle = 256;
            while (this.cursor < now) {
                Flags.skipSamples(onIdle, false);
                this.cursor += 1000 * onIdle / VisibilityMap.decodeCount;
            }
            // Resync is tried only once now reaches pendingTime; a failed try pushes the next one
            // 5000 ms later.
            if (now < this.pendingTime)
                return;
            try {
                resync(now);
            } catch (Exception e) {
                flush();
                this.pendingTime += 5000L;
                return;
            }
            this.pendingTime = 0L;
        }
        while (this.cursor < now) {
            // Each step moves cursor by 250880/decodeCount, e.g. 11 when decodeCount is 22050.
            this.cursor += 250880 / VisibilityMap.decodeCount;
            int sample;
            int sc;
            try {
                sample = readSample();
            } catch (Exception e) {
                flush();
                this.pendingTime = now;
                return;
            }
            recordSample(sample);
            // margin derived from recent history, clamped to [0, maxValue]
            sc = this.runningSum * 3 / 512 - this.minValue * 2;
            if (sc < 0)
                sc = 0;
            else if (sc > this.maxValue)
                sc = this.maxValue;
            // targetLevel is threshold less 256 and the margin, never below 256; runningSum 5120,
            // minValue -20 and maxValue 50 give a margin of min(30 + 40, 50) = 50, so threshold
            // 2048 gives 1742.
            this.targetLevel = this.threshold - 256 - sc;
            if (this.targetLevel < 256)
                this.targetLevel = 256;
            // Strikes are counted only while threshold is below 16384: a reading at or above
            // threshold adds 5 and a changed reading below it takes 1 off, so 20 straight high
            // readings reach 100, which flushes, raises threshold by 2048 and enters the pending
            // state.
            if (this.threshold < 16384) {
                if (sample >= this.threshold) {
                    this.strikeCount += 5;
                    if (this.strikeCount >= 100) {
                        flush();
                        this.threshold += 2048;
                        this.pendingTime = now;
                        return;
                    }
                } else if (sample != this.lastValue) {
                    if (this.strikeCount > 0) {
                        this.strikeCount--;
                    }
                }
            }
            this.lastValue = sample;
            // A reading below targetLevel ends this round, and advanceTo then moves cursor to the
            // current time, so the unreached steps are dropped.
            if (sample < this.targetLevel) break;
            Flags.fillBuffer(tempBuffer, 256);
            try {
                pump();
            } catch (Exception e) {
                flush();
                this.pendingTime = now;
                return;
            }
            // A successful pump resets the 5000 ms idle timer checked below.
            this.lastTime = now;
            this.lastValue -= 256;
        }
        // After 5000 ms with no pump the output is flushed, the pending state entered and the
        // history, sum and extremes zeroed, so the margin is rebuilt from new readings.
        if (now >= (this.lastTime + 5000L)) {
            flush();
            this.pendingTime = now;
            for (int i = 0; i < 512; i++) this.history[i] = 0;
            this.runningSum = 0;
            this.maxValue = 0;
            this.minValue = 0;
        }
    }

    /**
     * Writes threshold, then pumps until readSample falls below targetLevel, then restarts the
     * strike count and both clocks at time; any exception from those calls reaches the caller.
     */
    private final void resync(long time) throws Exception {
        for (writeSample(this.threshold);
             readSample() >= this.targetLevel;
                ) pump();
        this.strikeCount = 0;
        this.lastValue = 0;
        this.cursor = time;
        this.lastTime = time;
    }

    /**
     * Shared by all instances and filled with 256 values before each pump.
     */
    static int[] tempBuffer = new int[256];
    private int minValue;
    private int lastValue;
    private int targetLevel;
    private long pendingTime;
    private int strikeCount;
    private boolean stopRequested;
    private long cursor;
    /**
     * Ring of the last 512 readings, each minus the targetLevel at the time it was taken.
     */
    private int[] history;
    private int maxValue;
    private int historyIndex;
    private int threshold;
    private int runningSum;
    private long lastTime;
}
