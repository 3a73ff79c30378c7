/**
 * Mixes a set of AudioStream entries into an int buffer while running scheduled AbstractTask
 * callbacks at exact sample positions. Entries sit in eight buckets chosen by getMaxValue.
 * fillPixels and applyLevel both cut each request at nextExpiry and serve the part before it
 * through fillBuckets or decayBudget. They then run the head task and either re-queue it or drop
 * it, depending on its readFrom result. pendingDrain counts samples used since task offsets were
 * last rebased, and drainExpired folds it into every offset. The non-private methods are
 * synchronized, so the queue, buckets and counters all change under the mixer's lock.
 */
final class AudioMixer extends AudioStream {

    /**
     * Cap on the sum of entry fillPixels results in one fillBuckets call; once it is reached, the
     * remaining entries are only advanced with applyLevel.
     */
    private int maxCount = 16;
    /**
     * Scheduled tasks; getLast gives the task whose offset is nextExpiry, which is the one run
     * next.
     */
    private LinkedNodeList queue;
    private LinkedNodeList[] buckets = new LinkedNodeList[8];
    /**
     * Countdown in samples to the next rebucketing pass in fillBuckets.
     */
    private int budget;
    /**
     * Samples consumed since task offsets were last rebased by drainExpired.
     */
    private int pendingDrain;
    /**
     * Offset of the head task, or -1 when the queue is empty.
     */
    private int nextExpiry;

    private final void drainExpired() {
        // Subtracting pendingDrain keeps each offset relative to the current sample, so the head
        // task reaches 0 at its deadline; offsets 40 and 90 with pendingDrain 40 become 0 and 50.
        if (pendingDrain > 0) {
            for (AbstractTask task = (AbstractTask) queue.getLast(-26); task != null;
                 task = (AbstractTask) queue.previousCursor((byte) -19)) {
                task.offset -= pendingDrain;
            }

            nextExpiry -= pendingDrain;
            pendingDrain = 0;
            return;
        }

    }

    private final int fillBuckets(int[] pixels, int offset, int len) {
        // budget may go negative; the refill adds to it rather than resetting, so the overshoot
        // carries over.
        budget -= len;
        if (budget <= 0) {
            budget += VisibilityMap.decodeCount >> 4;

            // Each entry whose bucketOf no longer matches is appended to the list of its current
            // bucket.
            for (int bucketIndex = 0; bucketIndex < 8; bucketIndex++) {
                LinkedNodeList list = buckets[bucketIndex];

                for (AudioStream entry = (AudioStream) list.getLast(126);
                     entry != null;
                     entry = (AudioStream) list.previousCursor((byte) -19)) {
                    int bucket = bucketOf(entry);
                    if (bucket != bucketIndex) {
                        buckets[bucket].addLast(entry, 0);
                    }
                }
            }
        }

        // Resets per-call marks: dirty means the entry was served in this call, and usage sums
        // what an owner's entries produced.
        for (int bucketIndex = 0; bucketIndex < 8; bucketIndex++) {
            LinkedNodeList list = buckets[bucketIndex];

            for (AudioStream entry = (AudioStream) list.getLast(-40);
                 entry != null;
                 entry = (AudioStream) list.previousCursor((byte) -19)) {
                entry.dirty = false;
                if (entry.owner != null) {
                    entry.owner.usage = 0;
                }
            }
        }

        int budgetTotal = 0;

        // randomMask has one bit per bucket still to serve. bucketBit runs from 7 down to 0 with
        // threshold 0, then goes negative: -1 gives bit 3 and swapCount 1, and -5 gives bit 3 and
        // swapCount 2. Deferred buckets are therefore retried with a threshold that rises every
        // four steps.
        for (int randomMask = 255, bucketBit = 7; randomMask != 0; bucketBit--) {
            int swapCount;
            int bit;
            if (bucketBit < 0) {
                bit = bucketBit & 3;
                swapCount = -(bucketBit >> 2);
            } else {
                bit = bucketBit;
                swapCount = 0;
            }

            for (int bits = randomMask >>> bit & 286331153; bits != 0; bits >>>= 4) {
                if ((bits & 1) != 0) {
                    randomMask &= ~(1 << bit);
                    LinkedNodeList list = buckets[bit];

                    for (AudioStream entry = (AudioStream) list.getLast(-116);
                         entry != null;
                         entry = (AudioStream) list.previousCursor((byte) -19)) {
                        if (!entry.dirty) {
                            AudioNode target = entry.owner;
                            // If an owner has already produced more than swapCount, the entry is
                            // deferred and its bucket bit is set again, so a later pass with a
                            // higher threshold retries it.
                            if (target != null && target.usage > swapCount) {
                                randomMask |= 1 << bit;
                            } else {
                                if (budgetTotal < maxCount) {
                                    int produced = entry.fillPixels(pixels, offset, len);
                                    budgetTotal += produced;
                                    if (target != null) {
                                        target.usage += produced;
                                    }
                                } else {
                                    entry.applyLevel(len);
                                }

                                entry.dirty = true;
                            }
                        }
                    }
                }

                bit += 4;
                swapCount++;
            }
        }

        return budgetTotal;
    }

    /**
     * Advances every entry by amount samples without writing output and runs each task whose
     * deadline falls inside that span. Example: pendingDrain 10, nextExpiry 50, amount 100 decays
     * 40 samples, rebases the offsets, runs the head task, then loops with 60.
     */
    final synchronized void applyLevel(int amount) {
        do {
            if (nextExpiry < 0) {
                decayBudget(amount);
                return;
            }

            // The test is strict, so a span that ends exactly on the deadline still runs the task.
            if (pendingDrain + amount < nextExpiry) {
                pendingDrain += amount;
                decayBudget(amount);
                return;
            }

            int delta = nextExpiry - pendingDrain;
            decayBudget(delta);
            amount -= delta;
            pendingDrain += delta;
            drainExpired();
            AbstractTask task = (AbstractTask) queue.getLast(-82);
            synchronized (task) {
                int result = task.readFrom(this);
                // A negative result drops the task; any other result becomes its new offset from
                // now.
                if (result < 0) {
                    task.offset = 0;
                    removeHead(task);
                } else {
                    task.offset = result;
                    insertSorted(task.prevLink, task);
                }
            }
        } while (amount != 0);
    }

    /**
     * Unlike fillBuckets, this floors budget at 0, then passes amount to every entry's applyLevel.
     */
    private final void decayBudget(int amount) {
        budget -= amount;
        if (budget < 0) {
            budget = 0;
        }

        for (int bucketIndex = 0; bucketIndex < 8; bucketIndex++) {
            LinkedNodeList list = buckets[bucketIndex];

            for (AudioStream entry = (AudioStream) list.getLast(-51);
                 entry != null;
                 entry = (AudioStream) list.previousCursor((byte) -19)) {
                entry.applyLevel(amount);
            }
        }
    }

    /**
     * getMaxValue divided by 32, so 100 gives 3; the result must fall in 0..7 to index buckets.
     */
    private static final int bucketOf(AudioStream entry) {
        return entry.getMaxValue() >> 5;
    }

    /**
     * Walks along prevLink past tasks whose offset is at most task.offset, inserts the task after
     * the stopping node, then rereads nextExpiry from sentinel.prevLink.
     */
    private final void insertSorted(Node node, AbstractTask task) {
        while (node != queue.sentinel && ((AbstractTask) node).offset <= task.offset) {
            node = node.prevLink;
        }

        queue.insertAfter((byte) 56, task, node);
        nextExpiry = (((AbstractTask) queue.sentinel.prevLink).offset);
    }

    private final void removeHead(AbstractTask task) {
        task.unlink(true);
        task.reset();
        Node next = queue.sentinel.prevLink;
        if (next == queue.sentinel) {
            nextExpiry = -1;
        } else {
            nextExpiry = ((AbstractTask) next).offset;
        }

    }

    /**
     * Splits len at the next task deadline: it fills up to that point, lets the task run, then
     * repeats with the remainder. Returns what all the parts produced.
     */
    final synchronized int fillPixels(int[] pixels, int offset, int len) {
        int written = 0;
        do {
            if (nextExpiry < 0) {
                return written + fillBuckets(pixels, offset, len);
            }

            // Example: nextExpiry 30, pendingDrain 0, len 100 fills 30 samples at offset, runs the
            // task, then has 70 left at offset + 30.
            if (pendingDrain + len < nextExpiry) {
                pendingDrain += len;
                return written + fillBuckets(pixels, offset, len);
            }

            int delta = nextExpiry - pendingDrain;
            written += fillBuckets(pixels, offset, delta);
            offset += delta;
            len -= delta;
            pendingDrain += delta;
            drainExpired();
            AbstractTask task = (AbstractTask) queue.getLast(123);
            synchronized (task) {
                int result = task.readFrom(this);
                if (result < 0) {
                    task.offset = 0;
                    removeHead(task);
                } else {
                    task.offset = result;
                    insertSorted(task.prevLink, task);
                }
            }
        } while (len != 0);

        return written;
    }

    final synchronized void addNode(AudioStream entry) {
        buckets[bucketOf(entry)].addLast(entry, 0);
    }

    public AudioMixer() {
        queue = new LinkedNodeList();
        // -1 marks an empty queue; all eight lists are created here because every bucket loop
        // reads each of them.
        nextExpiry = -1;
        budget = 0;
        pendingDrain = 0;

        for (int i = 0; i < 8; i++) {
            buckets[i] = new LinkedNodeList();
        }

    }

}
