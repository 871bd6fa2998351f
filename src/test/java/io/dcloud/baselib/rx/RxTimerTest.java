/*
 * Replaces RxJava's computation and io schedulers with one TestScheduler, so time moves only when
 * a test advances it. Each advance then drains the main looper, where the ticks are delivered. The
 * tests check a one-shot timer, and an interval that a second start replaces and cancel stops.
 */
package io.dcloud.baselib.rx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** RxTimer's one-shot timer and intervals, ticking on the main thread, on a test clock. */
@RunWith(AppTestRunner.class)
public class RxTimerTest {
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // Both handlers return the same clock, so it covers whichever of the two schedulers
        // RxTimer uses.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so later tests run on real time.
        RxJavaPlugins.reset();
    }

    private void advance(long millis) {
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        // Without draining the main looper, ticks posted there never reach the lists, even after
        // the clock has passed their time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timerFiresOnceAfterItsDelay() {
        List<Long> ticks = new ArrayList<>();
        new RxTimer().timer(500, ticks::add);
        // At 499 ms nothing has fired. At 500 ms the single value 0 arrives, and a further 5000 ms
        // adds nothing.
        advance(499);
        assertEquals(0, ticks.size());
        advance(1);
        assertEquals(Arrays.asList(0L), ticks);
        advance(5000);
        assertEquals(Arrays.asList(0L), ticks);
    }

    @Test
    public void anIntervalStartedAgainReplacesTheOldOneUntilCancel() {
        List<Long> first = new ArrayList<>();
        List<Long> second = new ArrayList<>();
        RxTimer timer = new RxTimer();
        timer.interval(1000, first::add);
        advance(1000);
        // The first interval gave 0 at 1000 ms. The new one, with a 500 ms delay and 1000 ms
        // period, ticks 0 and 1 at 500 and 1500 ms of the next 1600. The first gets nothing more,
        // which it would have at 1000 ms had it been kept.
        timer.interval(500, 1000, second::add); // the polling restarted
        advance(1600);
        assertEquals(Arrays.asList(0L), first);
        assertEquals(Arrays.asList(0L, 1L), second);

        // After cancel, 2000 ms more would otherwise have given the second interval ticks at 2500
        // and 3500 ms.
        timer.cancel();
        advance(2000);
        assertEquals(Arrays.asList(0L), first);
        assertEquals(Arrays.asList(0L, 1L), second);
    }
}
