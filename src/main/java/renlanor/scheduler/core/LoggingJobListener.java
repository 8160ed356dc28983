/*
 * Quartz listener that builds a JobExecution record around each job run, passes it to
 * executionLogger for the start and end logs, and writes a short info line. The start hook creates
 * an execution id and stores it under "eid" in the SLF4J MDC. The end hook reads the id back from
 * there, so both hooks must run on the same thread. The end hook clears the MDC afterwards.
 * executionLogger must be set before the listener fires, because neither hook checks it for null.
 */
package renlanor.scheduler.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.SneakyThrows;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Quartz job listener that writes start and end logs of each job execution
 * through the configured {@link JobExecutionLogger}.
 */
@Data
public class LoggingJobListener implements JobListener {

	/** The Constant logger. */
	static private Logger logger = LoggerFactory.getLogger(LoggingJobListener.class);

	/** The execution logger. */
	JobExecutionLogger executionLogger;

	/** The mapper. */
	ObjectMapper mapper = new ObjectMapper();

	/** The name. */
	String name = "logging-job-listener";

	/* (non-Javadoc)
	 * @see org.quartz.JobListener#getName()
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see org.quartz.JobListener#jobToBeExecuted(org.quartz.JobExecutionContext)
	 */
	@SneakyThrows
	public void jobToBeExecuted(JobExecutionContext context) {
		// The begin date is a copy of the trigger's fire time, not the time this listener runs.
		Date beginDate = new Date(context.getFireTime().getTime());
		boolean isManual = false;
		String executor = null;

		JobExecution jobExecution = new JobExecution();
		try {
			JobDataMap jobData = context.getMergedJobDataMap();
			// Expects "arguments" to be an Object[] whose first element is a Map. A missing key,
			// an empty array or a non-map element throws, and the catch below swallows it, leaving
			// isManual false and executor null. Example: [{is_manual=true, executor_id="batch"}]
			// records a manual run by "batch".
			Map<String, Object> params = (Map<String, Object>) ((Object[]) jobData.get("arguments"))[0];

			Object manual = params.get("is_manual");
			Object executorName = params.get("executor_id");

			// The instanceof checks skip null and wrongly typed values, so the String "true"
			// leaves isManual false.
			if (manual instanceof Boolean) {
				isManual = (Boolean) manual;
			}
			if (executorName instanceof String) {
				executor = (String) executorName;
			}

		} catch (Exception e) {
			// arguments without a parameter map: keep the defaults
		}

		JobKey key = context.getJobDetail().getKey();
		jobExecution.setJobName(key.getName());
		jobExecution.setGroupName(key.getGroup());
		jobExecution.setBeginDate(beginDate);
		jobExecution.setManual(isManual);
		jobExecution.setExecutorId(executor);

		// The record has no id yet, so this always takes the UUID branch and gives an id such as
		// "job-" followed by a random UUID.
		String eid = getExecutionId(jobExecution, "job");
		jobExecution.setId(eid);
		// Log lines written during the run can carry the id from here, and jobWasExecuted reads it
		// back.
		MDC.put("eid", eid);

		executionLogger.writeStartLog(jobExecution);

		writeBeforeLogging(jobExecution);
	}

	/* (non-Javadoc)
     * @see org.quartz.JobListener#jobExecutionVetoed(org.quartz.JobExecutionContext)
     */
    public void jobExecutionVetoed(JobExecutionContext context) {
		
	}

	/* (non-Javadoc)
	 * @see org.quartz.JobListener#jobWasExecuted(org.quartz.JobExecutionContext, org.quartz.JobExecutionException)
	 */
	@SneakyThrows
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		Long beginTime = context.getFireTime().getTime();
		// getJobRunTime is cast to int before it is added, so only run times up to
		// Integer.MAX_VALUE ms (about 24.8 days) add unchanged. Example: fire time 1,000,000 and
		// run time 2,500 give an end of 1,002,500.
		Long endTime = beginTime + (int) context.getJobRunTime();
		Date beginDate = new Date(context.getFireTime().getTime());
		Date endDate = new Date(endTime);

		JobExecution jobExecution = new JobExecution();

		JobKey key = context.getJobDetail().getKey();
		jobExecution.setJobName(key.getName());
		jobExecution.setGroupName(key.getGroup());
		jobExecution.setBeginDate(beginDate);
		jobExecution.setEndDate(endDate);

		// A null exception means success; otherwise the full stack trace text becomes the record's
		// log.
		if (jobException == null) {
			jobExecution.setSuccess(true);
		} else {
			jobExecution.setSuccess(false);

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			jobException.printStackTrace(pw);
			pw.flush();
			sw.flush();
			jobExecution.setLog(sw.toString());
		}

		// The id comes from the MDC entry set by jobToBeExecuted on this thread, and is null if
		// none was set.
		String eid = MDC.get("eid");
		jobExecution.setId(eid);

		executionLogger.writeEndLog(jobExecution);

		writeAfterLogging(jobExecution);

		// Clears every MDC key on this thread, not only "eid".
		MDC.clear();
	}

	/**
	 * Write before logging.
	 *
	 * @param jobExecution the job execution
	 * @throws Exception the exception
	 */
	private void writeBeforeLogging(JobExecution jobExecution) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("begin scheduled job" + " " + "name: " + jobExecution.getJobName() + " group: " + jobExecution.getGroupName());
		logger.info(sb.toString());
	}

	/**
	 * Write after logging.
	 *
	 * @param jobExecution the job execution
	 * @throws Exception the exception
	 */
	private void writeAfterLogging(JobExecution jobExecution) throws Exception {
		StringBuffer sb = new StringBuffer();
		// The time is end minus begin in ms, which is the run time added in jobWasExecuted.
		sb.append("finish scheduled job" + " " + "name: " + jobExecution.getJobName() + " time: " + (jobExecution.getEndDate().getTime() - jobExecution.getBeginDate().getTime()));
		logger.info(sb.toString());
	}

	/**
	 * Gets the execution id.
	 *
	 * @param jobExecution the job execution
	 * @param keyword the keyword
	 * @return the execution id
	 */
	protected String getExecutionId(JobExecution jobExecution, String keyword) {
		// An existing id is kept behind the keyword; for example, id "42" with keyword "job" gives
		// "job-42".
		if (jobExecution.getId() != null) {
			return keyword + "-" + jobExecution.getId();
		} else {
			return keyword + "-" + UUID.randomUUID().toString();
		}
	}
}
