/*
 * The sink is process-wide, so this test leaves its throwing sink installed: later log lines are
 * swallowed, which is the behaviour under test.
 */
package com.lanvotia.arena.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NetLogTest {

    @Test
    void sinkReceivesEveryLineAndItsFailuresStayInside() {
        // The sink appends three entries per log call (level, message, throwable), so indexes 0 to
        // 2 belong to the single warning below.
        final List<Object> seen = new ArrayList<Object>();
        NetLog.setSink(new NetLog.Sink() {
            @Override public void log(int level, String message, Throwable t) {
                seen.add(level);
                seen.add(message);
                seen.add(t);
            }
        });
        IllegalStateException boom = new IllegalStateException("boom");
        NetLog.w("beacon error", boom);
        assertEquals(NetLog.WARN, seen.get(0));
        assertEquals("beacon error", seen.get(1));
        // assertSame checks that the sink gets the very Throwable passed to w, not just an equal
        // one.
        assertSame(boom, seen.get(2));

        NetLog.setSink(new NetLog.Sink() {
            @Override public void log(int level, String message, Throwable t) {
                throw new RuntimeException("sink down");
            }
        });
        // There is no assertion here: the test passes only if the sink's RuntimeException does not
        // escape NetLog.e.
        NetLog.e("network task failed", boom);
    }
}
