package renlanor.scheduler.core;

import java.util.Date;

import lombok.Data;

/**
 * One execution of a scheduled job, as written by the {@link JobExecutionLogger}.
 */
@Data
public class JobExecution {

	/** The execution id. */
	String id;

	/** The job name. */
	String jobName;

	/** The job group name. */
	String groupName;

	/** The begin date. */
	Date beginDate;

	/** The end date. */
	Date endDate;

	/** Whether the run ended without an exception. */
	boolean success;

	/** The log text; the stack trace of a failed run. */
	String log;

	/** Whether the run was started by hand. */
	boolean manual;

	/** The user who started the run. */
	String executorId;

	/** Extra execution info. */
	String etc;
}
