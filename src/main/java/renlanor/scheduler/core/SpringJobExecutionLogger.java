/*
 * Records each job run as a database row through JobExecutionLogService. writeStartLog inserts a
 * row when a run begins, and writeEndLog updates it when the run finishes. Both build their column
 * map with convertJobExecutionToMap. Before the insert, extra text from the configured
 * EtcExecutionLogHandler is cut to 50 characters and stored on the JobExecution, where the map
 * builder reads it as etc. afterPropertiesSet supplies a default handler when none was set, and
 * writeStartLog calls that handler.
 */
package renlanor.scheduler.core;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import renlanor.scheduler.web.JobExecutionLogService;

/**
 *
 * 스프링 quartz 실행 로그를 DB에 기록한다.
 */

public class SpringJobExecutionLogger implements JobExecutionLogger, InitializingBean {

    @Inject
    JobExecutionLogService jobExecutionLogService;

    /**
     * Optional handler for the etc value. When left null, afterPropertiesSet fills it with
     * DefaultEtcExecutionLogHandler.
     */
    EtcExecutionLogHandler etcExecutionLogHandler;

    private static Logger logger = LoggerFactory.getLogger(SpringJobExecutionLogger.class);

    public EtcExecutionLogHandler getEtcExecutionLogHandler() {
        return etcExecutionLogHandler;
    }

    public void setEtcExecutionLogHandler(EtcExecutionLogHandler etcExecutionLogHandler) {
        this.etcExecutionLogHandler = etcExecutionLogHandler;
    }

    /**
     * Keys are the parameter names the logging-quartz statements read. exc_time is the run time in
     * milliseconds and is present only when both dates are set: begin 1000 and end 4500 give 3500,
     * and otherwise the key is absent.
     */
    protected Map convertJobExecutionToMap(JobExecution jobExecution){

        Map param = new HashMap();
        param.put("job_nm", jobExecution.getJobName());
        param.put("job_grp", jobExecution.getGroupName());
        param.put("res_msg", jobExecution.getLog());
        param.put("res_sts", jobExecution.isSuccess());
        param.put("sche_start_dt", jobExecution.getBeginDate());
        param.put("sche_end_dt", jobExecution.getEndDate());
        if(jobExecution.getEndDate() != null && jobExecution.getBeginDate() != null){
            param.put("exc_time", jobExecution.getEndDate().getTime() - jobExecution.getBeginDate().getTime());
        }
        param.put("is_manual", jobExecution.isManual());
        param.put("executor_id", jobExecution.getExecutorId());
        param.put("log_id",jobExecution.getId());
        param.put("etc",jobExecution.getEtc());

        return param;

    }

    @Override
    public void writeStartLog(JobExecution jobExecution) {

        // A failure while getting the extra text is logged and swallowed, so the start row is
        // still inserted; etc then keeps whatever the JobExecution already held.
        try{
            String etcInfo = etcExecutionLogHandler.getEtcInfo(jobExecution);
            if(etcInfo != null){
               // Keeps at most the first 50 characters: a 30-character text stays whole and an
               // 80-character text is cut to 50.
               etcInfo = etcInfo.substring(0 , Math.min(etcInfo.length(), 50));
            }
            jobExecution.setEtc(etcInfo);
        } catch (Exception e) {
            logger.error("quartz 로깅 기타 정보를 가져오는 중 오류 발생!", e);
        }

        Map jobExecutionMap = convertJobExecutionToMap(jobExecution);
        jobExecutionMap.remove("res_sts"); //시작 로그에서 res_sts는 없어야해서 지워줌..
        jobExecutionLogService.insertJobExecutionLog(jobExecutionMap);
    }

    @Override
    public void writeEndLog(JobExecution jobExecution) {

        // Unlike the start insert, this map keeps res_sts, so the result status and exc_time are
        // written here.
        jobExecutionLogService.updateJobExecutionLog(convertJobExecutionToMap(jobExecution));

    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // A handler passed in through the setter before this call is kept; only a null one is
        // replaced.
        if(getEtcExecutionLogHandler() == null){
            setEtcExecutionLogHandler(new DefaultEtcExecutionLogHandler());
        }

    }


}
