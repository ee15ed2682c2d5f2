/*
 * Records labelled System.nanoTime timestamps and reports the interval before each label plus the
 * total since start. restart clears both lists and records "start", so every split is measured
 * from it. While disabled, nothing is recorded and report returns "" without logging.
 */
package jp.quasatro.util;

import java.util.ArrayList;

public class SplitTimeLogger {

    public final ArrayList<Long> timestamps = new ArrayList<Long>(100);
    public final ArrayList<String> labels = new ArrayList<String>(100);

    public boolean enabled = true;

    public SplitTimeLogger() {
        restart(TkConfig.splitTimeLogEnabled);
    }

    public SplitTimeLogger(final boolean newEnabled) {
        restart(newEnabled);
    }

    public void addSplit(final String label) {
        if (!enabled) {
            return;
        }

        timestamps.add(System.nanoTime());
        labels.add(label);
    }

    public String report(final String tag) {
        if (!enabled) {
            return "";
        }

        final StringBuilder sb = new StringBuilder(tag);
        // Each interval is labelled by the later split, so the "start" label itself is never
        // printed.
        for (int i = 1; i < timestamps.size(); i++) {
            final long diff = timestamps.get(i) - timestamps.get(i - 1);
            sb.append("\n[");
            sb.append(formatTime(diff));
            sb.append("ms] ");
            sb.append(labels.get(i));
        }
        {
            // With only the start entry this is 0, shown as "0.000".
            final long all = timestamps.get(timestamps.size() - 1) - timestamps.get(0);
            sb.append("\nall = [");
            sb.append(formatTime(all));
            sb.append("ms]");
        }

        MyLog.log(sb.toString());

        return sb.toString();
    }

    /**
     * Renders nanoseconds as milliseconds with three decimals: 12,345,678 gives mico 12345, milli
     * 12 and part 345, so "12.345"; 1,005,000 gives part 5, padded to "1.005".
     */
    public final String formatTime(final long nano) {
        final long mico = nano / 1000;
        final long milli = mico / 1000;
        final long milli_mico_part = mico % 1000;

        // "1"  --> "001"
        // "10" --> "010"
        // "100" --> "100"
        final String prefix;
        if (milli_mico_part < 10) {
            prefix = milli + ".00";
        } else if (milli_mico_part < 100) {
            prefix = milli + ".0";
        } else {
            prefix = milli + ".";
        }

        return prefix + milli_mico_part;
    }

    public void restart(final boolean newEnabled) {

        enabled = newEnabled;
        if (!enabled) {
            return;
        }

        timestamps.clear();
        timestamps.add(System.nanoTime());
        labels.clear();
        labels.add("start");
    }

}
