/*
 * Keeps a FIFO list of debug samples, each four counters with a sum computed once in its
 * constructor; callers append with addValue and drop the oldest with removeFirst, using size to
 * bound the list.
 */
package com.zenratia.ui;

import java.util.LinkedList;

public class DebugDataSet {

    public void addValue(int i, int j, int k, int l) {
        list.add(new DebugData(i, j, k, l));
    }

    public void removeFirst() {
        // Throws NoSuchElementException when the list is empty, as LinkedList does.
        list.removeFirst();
    }

    public int size() {
        return list.size();
    }

    public static class DebugData {
        public final int sum;
        public final int files;
        public final int networks;
        public final int dbcount;
        public final int realm;

        public DebugData(int i, int j, int k, int l) {
            files = i;
            networks = j;
            dbcount = k;
            realm = l;

            sum = files + networks + dbcount + realm;
        }
    }

    public final LinkedList<DebugData> list = new LinkedList<>();
}
