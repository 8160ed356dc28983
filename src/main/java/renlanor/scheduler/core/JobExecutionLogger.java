package renlanor.scheduler.core;

/**
 * The Interface JobExecutionLogger.
 */
public interface JobExecutionLogger {

    /**
     * Write start log.
     *
     * @param jobExecution the job execution
     */
    public void writeStartLog(JobExecution jobExecution);
    
    /**
     * Write end log.
     *
     * @param jobExecution the job execution
     */
    public void writeEndLog(JobExecution jobExecution);
}
