/*
 * Records a series of whole-JVM thread dumps over time and turns them into one text report. Each
 * takeSnapshot call captures the stack of every live thread, tagged with the milliseconds elapsed
 * since this history was created. generateReport prints the first snapshot in full and each later
 * one only as a difference from the one before it: threads gone, threads whose stacks changed, and
 * threads that appeared. Snapshots are kept in the order they were taken and are never removed.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.ui.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadDumpHistory {

    /**
     * Kept oldest first, and generateReport relies on this order to diff each snapshot against its
     * neighbour.
     */
    private List<Snapshot> _snapshots;
    /**
     * Assumed character size of one dump, used only to presize the report buffer.
     */
    private static final int THREAD_DUMP_SIZE = 8192;

    final long _startTime;

    public ThreadDumpHistory() {
        _snapshots = new ArrayList<Snapshot>();
        _startTime = System.currentTimeMillis();

    }

    void takeSnapshot() {
        _snapshots.add(new Snapshot(getElapsedTime()));
    }

    long getElapsedTime() {
        return System.currentTimeMillis() - _startTime;
    }

    String generateReport() {

        // Reserves 8192 characters per snapshot, so 3 snapshots reserve 24576; with no snapshots
        // the capacity is zero and the builder simply grows.
        StringBuilder sb = new StringBuilder(THREAD_DUMP_SIZE
                * _snapshots.size());

        if (_snapshots.isEmpty()) {
            sb.append("No snapshots to report!");
        } else {
            Snapshot first = _snapshots.get(0);
            first.addToReport(sb);
            Snapshot previous = first;
            // Starts at 1 because the first snapshot was already written in full, and each entry
            // is compared only with its immediate predecessor, not with the first.
            for (int i = 1; i < _snapshots.size(); i++) {
                Snapshot current = _snapshots.get(i);
                current.addDiffToReport(previous, sb);
                previous = current;
            }
        }

        return sb.toString();
    }

    private static class Snapshot {

        private long _elapsedTime;

        /**
         * Keys are Thread objects, which match by identity, so the same thread is recognised
         * across snapshots.
         */
        private Map<Thread, StackTraceElement[]> _threads;

        /**
         * Note that creating a snapshot automatically causes the thread dump to
         * occur.
         */
        public Snapshot(long elapsedTime) {
            _elapsedTime = elapsedTime;
            _threads = Thread.getAllStackTraces();
        }

        protected Map<Thread, StackTraceElement[]> getThreads() {
            // Returns a copy so addDiffToReport can remove entries without altering the stored
            // snapshot.
            return new HashMap<Thread, StackTraceElement[]>(_threads);
        }

        private void reportHeader(StringBuilder sb) {
            // Integer division drops the fraction, so 2500 ms prints as 2 seconds.
            sb.append("\r\n -------------- Thread dump after " + _elapsedTime
                    / 1000 + " seconds -------------- \r\n");
        }

        public void addToReport(StringBuilder sb) {

            reportHeader(sb);

            // Add all of the current stack traces
            for (Thread t : _threads.keySet()) {
                ThreadUtil.generateThreadDump(t, _threads.get(t), sb);
            }
        }

        public void addDiffToReport(Snapshot previousSnapshot, StringBuilder sb) {

            boolean diffReported = false;

            reportHeader(sb);

            Map<Thread, StackTraceElement[]> currentThreads = getThreads();
            Map<Thread, StackTraceElement[]> previousThreads = previousSnapshot
                    .getThreads();

            for (Thread t : previousThreads.keySet()) {
                // Removing each match leaves in currentThreads only threads absent from the
                // previous snapshot, which the second loop then reports as added.
                StackTraceElement[] currentSte = currentThreads.remove(t);
                if (currentSte == null) {
                    sb.append("> Thread is no longer live: " + t.toString()
                            + "\n");
                    diffReported = true;
                } else {
                    StackTraceElement[] previousSte = previousThreads.get(t);
                    // Compares the stacks frame by frame, so an equal depth with equal frames
                    // counts as unchanged and prints nothing.
                    if (!Arrays.equals(currentSte, previousSte)) {
                        sb
                                .append("> Thread's execution point has changed: "
                                        + t.toString() + "\n");
                        ThreadUtil.generateThreadDump(t, currentSte, sb);
                        diffReported = true;
                    }
                }
            }

            for (Thread t : currentThreads.keySet()) {
                sb.append("> Thread has been added: " + t.toString() + "\n");
                ThreadUtil.generateThreadDump(t, _threads.get(t), sb);
                diffReported = true;
            }

            // Guarantees every diffed snapshot has at least one line under its header.
            if (!diffReported) {
                sb
                        .append("> No diffs were found since the previous thread dump\n");
            }
        }
    }
}
