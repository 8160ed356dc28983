package renlanor.scheduler.core;

/**
 * The Interface EtcExecutionLogHandler.
 */
public interface EtcExecutionLogHandler {
    
    /**
     * Gets the etc info.
     *
     * @param jobExecution the job execution
     * @return the etc info
     */
    String getEtcInfo(JobExecution jobExecution);
}
