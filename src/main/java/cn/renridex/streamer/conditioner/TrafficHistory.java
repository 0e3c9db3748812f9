/*
 * Keeps a ring buffer of the most recent capacity increments of a growing counter and reports
 * their mean, which is 0.0 before any put.
 */
package cn.renridex.streamer.conditioner;

import java.util.ArrayList;
import java.util.List;

final class TrafficHistory {
    int pos;
    int capacity;
    List<Long> values;
    long prev;

    TrafficHistory(int capacity) {
        this.capacity = capacity;
        this.values = new ArrayList<>(capacity);
        this.prev = 0;
    }

    void put(long v) {
        // put takes running totals: 100 then 250 stores 150, a drop stores 0, and the first call
        // stores v itself since prev starts at 0.
        long current = v > prev ? v - prev : 0;
        if (this.values.size() < capacity) {
            values.add(current);
        } else {
            values.set(pos, current);
        }
        pos = (pos + 1) % capacity;
        prev = v;
    }

    double avg() {
        if (this.values.isEmpty()) {
            return 0.0;
        }
        long sum = 0;
        for (Long v : values) {
            sum += v;
        }
        return (double) sum / values.size();
    }
}
