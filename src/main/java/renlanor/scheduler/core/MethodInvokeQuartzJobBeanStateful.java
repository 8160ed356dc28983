/*
 * Same invoking job, but runs of one job key never overlap, and job data is saved after each run.
 */
package renlanor.scheduler.core;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution 
public class MethodInvokeQuartzJobBeanStateful extends MethodInvokeQuartzJobBean {
}
