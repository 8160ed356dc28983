package renlanor.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Job bean of the tests: records the parameter of every run. record takes a Map, block the
 * HashMap that the scheduler hands in.
 */
@Component
public class RecordingJob {

    public final BlockingQueue<Map> calls = new LinkedBlockingQueue<>();

    /** block() waits on this until it is counted down, at most 10 seconds. */
    public volatile CountDownLatch release = new CountDownLatch(0);

    public void record(Map param) {
        calls.add(param);
    }

    public void block(HashMap param) throws InterruptedException {
        calls.add(param);
        release.await(10, TimeUnit.SECONDS);
    }
}
