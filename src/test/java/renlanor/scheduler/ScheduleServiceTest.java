/*
 * Runs ScheduleService against the real Spring context and Quartz scheduler, with RecordingJob as
 * the target bean. One test checks that a one-shot schedule calls the bean method with its map.
 * Others check that triggers and jobs can be found and removed under generated or given names, and
 * that the stateful flag selects MethodInvokeQuartzJobBeanStateful. The last one checks that
 * missing required arguments raise IllegalArgumentException. Schedules that are only inspected are
 * set an hour ahead, so they fire well after the assertions.
 */
package renlanor.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import renlanor.scheduler.core.MethodInvokeQuartzJobBeanStateful;
import renlanor.scheduler.core.ScheduleService;

@SpringBootTest
class ScheduleServiceTest {

    @Autowired
    ScheduleService scheduleService;

    @Autowired
    Scheduler scheduler;

    @Autowired
    RecordingJob job;

    /**
     * Builds the argument array of the scheduled call: one HashMap, which reaches the job method
     * as its single parameter.
     */
    static Object[] args(String value) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("value", value);
        return new Object[] {param};
    }

    static Date inOneHour() {
        return new Date(System.currentTimeMillis() + 3_600_000);
    }

    @Test
    void registScheduleFiresTheBeanMethodAtItsDate() throws Exception {
        // The RecordingJob bean is shared with other tests, so earlier entries are dropped before
        // waiting for this run.
        job.calls.clear();
        // Fires 200 ms from now; poll then waits up to 10 seconds, which leaves room for a slow
        // scheduler thread.
        scheduleService.registSchedule(RecordingJob.class, "record", args("one-shot"), new Date(System.currentTimeMillis() + 200), "svc", "once");

        assertThat(job.calls.poll(10, TimeUnit.SECONDS)).containsEntry("value", "one-shot");
    }

    @Test
    void removeCancelsPendingRuns() throws Exception {
        scheduleService.registSchedule(RecordingJob.class, "record", args("trigger"), inOneHour(), "svc", "cancel");
        // Without a job name, the trigger name is the prefix, class name, method and id joined by
        // underscores.
        assertThat(scheduleService.isTriggerExist("svc", "trigger_" + RecordingJob.class.getName() + "_record_cancel")).isTrue();
        scheduleService.removeScheduleTrigger(RecordingJob.class, "record", "svc", "cancel");
        assertThat(scheduleService.isTriggerExist("svc", "trigger_" + RecordingJob.class.getName() + "_record_cancel")).isFalse();

        // The seventh argument names the job explicitly, so removeSchedule can find it by that
        // name and group.
        scheduleService.registSchedule(RecordingJob.class, "record", args("job"), inOneHour(), "svc", "remove", "removed-job");
        assertThat(scheduleService.isJobExist("svc", "removed-job")).isTrue();
        scheduleService.removeSchedule("removed-job", "svc");
        assertThat(scheduleService.isJobExist("svc", "removed-job")).isFalse();
    }

    @Test
    void statefulFlagChoosesTheStatefulJobClass() throws Exception {
        // The trailing true asks for the stateful job class, for both a one-shot and a cron
        // schedule.
        scheduleService.registSchedule(RecordingJob.class, "record", args("s"), inOneHour(), "svc", "stateful", "stateful-job", null, true);
        scheduleService.registCronSchedule(RecordingJob.class, "record", null, "svc", "svc", "cron", "stateful-cron", null, "0 0 3 * * ?", true);

        assertThat(scheduler.getJobDetail(new JobKey("stateful-job", "svc")).getJobClass()).isEqualTo(MethodInvokeQuartzJobBeanStateful.class);
        assertThat(scheduler.getJobDetail(new JobKey("stateful-cron", "svc")).getJobClass()).isEqualTo(MethodInvokeQuartzJobBeanStateful.class);
        // Removed here because the cron schedule would otherwise stay registered for the rest of
        // the run.
        scheduleService.removeSchedule("stateful-job", "svc");
        scheduleService.removeSchedule("stateful-cron", "svc");
    }

    @Test
    void requiredArgumentsAreChecked() {
        Date date = inOneHour();
        // Each call leaves out one required value: a null class, a blank method, a null date, an
        // empty group or a null id. The cron cases use a blank group and a null cron expression.
        assertThrows(IllegalArgumentException.class, () -> scheduleService.registSchedule(null, "record", null, date, "svc", "id", null));
        assertThrows(IllegalArgumentException.class, () -> scheduleService.registSchedule(RecordingJob.class, " ", null, date, "svc", "id", null));
        assertThrows(IllegalArgumentException.class, () -> scheduleService.registSchedule(RecordingJob.class, "record", null, null, "svc", "id", null));
        assertThrows(IllegalArgumentException.class, () -> scheduleService.registSchedule(RecordingJob.class, "record", null, date, "", "id", null));
        assertThrows(IllegalArgumentException.class, () -> scheduleService.registSchedule(RecordingJob.class, "record", null, date, "svc", null, null));
        assertThrows(IllegalArgumentException.class,
                () -> scheduleService.registCronSchedule(RecordingJob.class, "record", null, "svc", " ", "id", null, null, "0 0 3 * * ?", false));
        assertThrows(IllegalArgumentException.class,
                () -> scheduleService.registCronSchedule(RecordingJob.class, "record", null, "svc", "svc", "id", null, null, null, false));
    }
}
