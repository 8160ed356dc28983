/*
 * Drives the scheduler endpoints end to end through MockMvc. Results are checked against the
 * scheduler_mgt and scheduler_exec_log tables and the live Quartz scheduler. Helpers build a
 * schedule map aimed at RecordingJob, wrap it as schedulerMgtInfo with a force_execute flag, post
 * it as JSON with admin credentials and expect HTTP 200, leaving the outcome to result_status S or
 * E. save reads the new sche_id back from the table, and completedLog polls the log table until a
 * job's newest run has ended, so tests can wait on runs that happen on scheduler threads.
 */
package renlanor.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class SchedulerControllerTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper mapper;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    Scheduler scheduler;

    @Autowired
    RecordingJob job;

    /**
     * RecordingJob is one bean across the context, so queued calls from earlier tests or from a
     * cron schedule still running would otherwise satisfy a poll.
     */
    @BeforeEach
    void clearCalls() {
        job.calls.clear();
    }

    /**
     * is_new true makes the save an insert. Job and trigger share group test, and the trigger name
     * adds -trg, so schedule("crud", ...) yields job crud and trigger crud-trg.
     */
    static Map<String, Object> schedule(String name, String method, String cron, String useYn) {
        Map<String, Object> info = new HashMap<>();
        info.put("is_new", true);
        info.put("job_nm", name);
        info.put("job_grp", "test");
        info.put("trg_nm", name + "-trg");
        info.put("trg_grp", "test");
        info.put("clss_nm", RecordingJob.class.getName());
        info.put("method_nm", method);
        info.put("cron_exp", cron);
        info.put("use_yn", useYn);
        info.put("stateful_yn", "N");
        return info;
    }

    /**
     * No credentials are attached here, so the security tests can add their own or none.
     */
    MockHttpServletRequestBuilder request(String endpoint, Object body) throws Exception {
        return post("/scheduler/" + endpoint).contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
    }

    /**
     * Rejected saves and runs still answer 200, so callers read result_status for the outcome.
     */
    ResultActions call(String endpoint, Object body) throws Exception {
        return mvc.perform(request(endpoint, body).with(httpBasic("admin", "admin"))).andExpect(status().isOk());
    }

    ResultActions call(String endpoint, Map<String, Object> info, boolean forceExecute) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("schedulerMgtInfo", info);
        body.put("force_execute", forceExecute);
        return call(endpoint, body);
    }

    /** Saves a new schedule and returns its sche_id. */
    String save(Map<String, Object> info) throws Exception {
        // The lookup by job_nm relies on each test saving under its own job name.
        call("saveInfoSchedulerMgt.do", info, false).andExpect(jsonPath("$.result_status").value("S"));
        return jdbc.queryForObject("SELECT sche_id FROM scheduler_mgt WHERE job_nm = ?", String.class, info.get("job_nm"));
    }

    /** Polls until the newest log row of a job is completed, for at most 10 seconds. */
    Map<String, Object> completedLog(String jobName) throws InterruptedException {
        // 100 tries 100 ms apart give the 10-second limit. A row counts only once sche_end_dt is
        // set, since a row without it is treated as a run still in progress.
        for (int i = 0; i < 100; i++) {
            List<Map<String, Object>> rows = jdbc.queryForList(
                    "SELECT * FROM scheduler_exec_log WHERE job_nm = ? ORDER BY sche_start_dt DESC", jobName);
            if (!rows.isEmpty() && rows.get(0).get("sche_end_dt") != null) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no completed log row for " + jobName);
    }

    @Test
    void saveListShowUpdateAndDelete() throws Exception {
        Map<String, Object> info = schedule("crud", "record", "0 0 3 * * ?", "Y");
        String scheId = save(info);
        JobKey jobKey = new JobKey("crud", "test");
        TriggerKey triggerKey = new TriggerKey("crud-trg", "test");
        assertThat(scheduler.checkExists(jobKey)).isTrue();

        call("findListSchedulerMgt.do", Map.of()).andExpect(jsonPath("$[*].sche_id", hasItem(scheId)));
        call("findInfoSchedulerMgt.do", Map.of("schedulerMgtInfo", Map.of("sche_id", scheId)))
                .andExpect(jsonPath("$.job_nm").value("crud"))
                .andExpect(jsonPath("$.cron_exp").value("0 0 3 * * ?"));

        // Re-posting the same map with is_new still true hits the duplicate job name and group
        // check and answers E.
        call("saveInfoSchedulerMgt.do", info, false)
                .andExpect(jsonPath("$.result_status").value("E"))
                .andExpect(jsonPath("$.result_message").value("중복되는 JobName과 JobGroup이 존재 합니다."));

        // With is_new false and sche_id set, the save becomes an update, and use_yn N removes the
        // job from Quartz.
        info.put("is_new", false);
        info.put("sche_id", scheId);
        info.put("use_yn", "N");
        call("saveInfoSchedulerMgt.do", info, false).andExpect(jsonPath("$.result_status").value("S"));
        assertThat(scheduler.checkExists(jobKey)).isFalse();

        // Turning use_yn back on with a new cron puts the job back, with the new expression on the
        // same trigger key.
        info.put("use_yn", "Y");
        info.put("cron_exp", "0 30 4 * * ?");
        call("saveInfoSchedulerMgt.do", info, false).andExpect(jsonPath("$.result_status").value("S"));
        assertThat(((CronTrigger) scheduler.getTrigger(triggerKey)).getCronExpression()).isEqualTo("0 30 4 * * ?");

        // Delete removes both the Quartz job and the scheduler_mgt row.
        call("deleteInfoSchedulerMgt.do", info, false).andExpect(jsonPath("$.result_status").value("S"));
        assertThat(scheduler.checkExists(jobKey)).isFalse();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM scheduler_mgt WHERE sche_id = ?", Integer.class, scheId)).isZero();
    }

    @Test
    void saveWithUnknownClassAnswersError() throws Exception {
        Map<String, Object> info = schedule("unknown-class", "record", "0 0 3 * * ?", "Y");
        info.put("clss_nm", "renlanor.scheduler.NoSuchJob");
        call("saveInfoSchedulerMgt.do", info, false)
                .andExpect(jsonPath("$.result_status").value("E"))
                .andExpect(jsonPath("$.result_message").value("존재하지 않는 Class 입니다. Class 명을 올바르게 작성해야 합니다."));
        assertThat(scheduler.checkExists(new JobKey("unknown-class", "test"))).isFalse();
    }

    @Test
    void cronRunIsLoggedAndListedInHistory() throws Exception {
        // A cron of every second makes runs frequent enough to catch within the 10-second polls.
        Map<String, Object> info = schedule("cron-run", "record", "* * * * * ?", "Y");
        String scheId = save(info);
        try {
            // Scheduled runs hand the job the stored schedule fields, such as job_nm, and carry no
            // is_manual key.
            assertThat(job.calls.poll(10, TimeUnit.SECONDS)).containsEntry("job_nm", "cron-run").doesNotContainKey("is_manual");
            // The first run may start before the save commits, so its log has no sche_id yet;
            // the next run, a second later, is the one checked.
            assertThat(job.calls.poll(10, TimeUnit.SECONDS)).isNotNull();
            Map<String, Object> log = completedLog("cron-run");
            // res_sts true means the run ended without an exception, and etc and exc_time must
            // both be filled.
            assertThat(log).containsEntry("sche_id", scheId).containsEntry("res_sts", true).containsEntry("is_manual", false);
            assertThat(log.get("etc")).isNotNull();
            assertThat(log.get("exc_time")).isNotNull();
        } finally {
            // Deleting in finally stops the every-second schedule, which would otherwise keep
            // feeding the shared queue of later tests.
            call("deleteInfoSchedulerMgt.do", info, false);
        }
        // History stays readable after the schedule is deleted, through both the plain and the
        // paged list.
        Map<String, Object> body = Map.of("schedulerMgtInfo", Map.of("sche_id", scheId));
        call("findListSchedulerHist.do", body).andExpect(jsonPath("$[0].sche_id").value(scheId));
        call("findListSchedulerHistPage.do", body).andExpect(jsonPath("$[0].sche_id").value(scheId));
    }

    @Test
    void runNowRunsAsSignedInUser() throws Exception {
        // use_yn N keeps the schedule out of Quartz, so the run checked here can only be the
        // manual one.
        Map<String, Object> info = schedule("run-now", "record", "0 0 3 * * ?", "N");
        String scheId = save(info);
        call("runScheduler.do", info, false).andExpect(jsonPath("$.result_status").value("S"));

        // A manual run adds is_manual and executor_id, the signed-in user's name, to the
        // parameters and to the log row.
        assertThat(job.calls.poll(10, TimeUnit.SECONDS)).containsEntry("is_manual", true).containsEntry("executor_id", "admin");
        assertThat(completedLog("run-now")).containsEntry("sche_id", scheId).containsEntry("is_manual", true)
                .containsEntry("executor_id", "admin").containsEntry("res_sts", true);
    }

    @Test
    void runNowWhileRunningAnswersCurrentRunningUnlessForced() throws Exception {
        // block holds each run on the latch, so the first manual run is still executing when the
        // second request arrives.
        Map<String, Object> info = schedule("busy", "block", "0 0 3 * * ?", "N");
        // A fresh one-count latch replaces the open default latch, which lets block return at
        // once.
        job.release = new CountDownLatch(1);
        try {
            call("runScheduler.do", info, false).andExpect(jsonPath("$.result_status").value("S"));
            assertThat(job.calls.poll(10, TimeUnit.SECONDS)).isNotNull();

            // Without force, the request is answered with the count of running instances, here 1,
            // instead of a result.
            call("runScheduler.do", info, false)
                    .andExpect(jsonPath("$.current_running").value(1))
                    .andExpect(jsonPath("$.result_status").doesNotExist());
            // force_execute true starts a second run beside the blocked one.
            call("runScheduler.do", info, true).andExpect(jsonPath("$.result_status").value("S"));
            assertThat(job.calls.poll(10, TimeUnit.SECONDS)).isNotNull();
        } finally {
            // Counting down frees every blocked run; without it, each would sit out its 10-second
            // await.
            job.release.countDown();
        }
    }

    @Test
    void failedRunIsLoggedWithStackTrace() throws Exception {
        // The endpoint answers S because the run starts. The missing method fails inside the job,
        // and that run's log row carries res_sts false and the stack trace, whose frame lines
        // begin with a tab and at.
        call("runScheduler.do", schedule("failing", "noSuchMethod", null, "N"), false)
                .andExpect(jsonPath("$.result_status").value("S"));

        Map<String, Object> log = completedLog("failing");
        assertThat(log).containsEntry("res_sts", false);
        assertThat((String) log.get("res_msg")).contains("NoSuchMethodException").contains("\tat ");
    }

    @Test
    void runNowWithUnknownClassAnswersMessage() throws Exception {
        // Unlike a bad method, a bad class name is refused by the endpoint itself, with E and the
        // class message.
        Map<String, Object> info = schedule("run-unknown", "record", null, "N");
        info.put("clss_nm", "renlanor.scheduler.NoSuchJob");
        call("runScheduler.do", info, false)
                .andExpect(jsonPath("$.result_status").value("E"))
                .andExpect(jsonPath("$.result_message").value("존재하지 않는 Class 입니다. Class 명을 올바르게 작성해야 합니다."));
    }

    @Test
    void endpointsNeedAdminSignedInFromAllowedAddress() throws Exception {
        // Without credentials, HTTP Basic answers 401; a signed-in user without the ADMIN role
        // gets 403 from the method check.
        mvc.perform(request("findListSchedulerMgt.do", Map.of())).andExpect(status().isUnauthorized());
        mvc.perform(request("findListSchedulerMgt.do", Map.of()).with(user("user").roles("USER"))).andExpect(status().isForbidden());
    }

    @Test
    void endpointsRefuseAddressesNotAllowed() throws Exception {
        // Valid admin credentials still get 403 when the remote address is outside the allowed
        // list.
        mvc.perform(request("findListSchedulerMgt.do", Map.of()).with(httpBasic("admin", "admin")).with(req -> {
            req.setRemoteAddr("192.0.2.10");
            return req;
        })).andExpect(status().isForbidden());
    }
}
