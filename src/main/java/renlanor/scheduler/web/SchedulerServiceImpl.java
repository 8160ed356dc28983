/*
 * Implements the scheduler admin operations over MyBatis statements in the scheduler namespace and
 * a ScheduleService that drives the live schedule. Reads pass the request map straight to a query.
 * Saving writes the management row, then rebuilds or removes the live cron schedule according to
 * use_yn. Deleting removes the live schedule before the row, and a manual run registers a one-time
 * schedule starting now. Write operations answer with a map whose result_status is S or E;
 * exceptions they do not catch reach the caller.
 */
package renlanor.scheduler.web;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.ibatis.session.SqlSession;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import renlanor.scheduler.core.ScheduleService;

@Service
@Transactional
public class SchedulerServiceImpl implements SchedulerService {

    private static final Logger log = LoggerFactory.getLogger(SchedulerServiceImpl.class);

    @Inject
    private SqlSession sqlSession;

    @Inject
    ScheduleService scheduleService;

    private final String NAMESPACE = "scheduler.";

    /**
     * Result keys and values read by the caller. Most failures also carry result_message.
     */
    private final String RESULT_STATUS = "result_status";
    private final String SUCCESS = "S";
    private final String FAIL = "E";
    private final String RESULT_MSG= "result_message";

    @Override
    public List<Map<String, Object>>  findListSchedulerMgt(Map<String, Object> param) {
        List<Map<String, Object>> resultList = sqlSession.selectList(NAMESPACE + "findListSchedulerMgt", param);

        return resultList;
    }

    @Override
    public Map findInfoSchedulerMgt(Map<String, Object> param){

        return sqlSession.selectOne(NAMESPACE + "findInfoSchedulerMgt", param);
    }

    @Override
    public List<Map<String, Object>> findListSchedulerHist(Map<String, Object> param) {

        List<Map<String, Object>> resultList = sqlSession.selectList(NAMESPACE + "findListSchedulerHist", param);

        return resultList;
    }

    /**
     * Finds an existing management row matching the job fields in info; save uses it to reject
     * duplicates.
     */
    public Map findSchedulerMgtByJobInfo(Map<String, Object> param){
        return sqlSession.selectOne(NAMESPACE + "findInfoSchedulerMgtByJobInfo", param);
    }

    public Map findSchedulerMgtByTriggerInfo(Map<String, Object> param){
        return sqlSession.selectOne(NAMESPACE + "findInfoSchedulerMgtByTriggerInfo", param);
    }

    @Override
    public Map saveInfoSchedulerMgt(Map<String, Object> param) {

        Map<String, Object> resultMap = new HashMap();
        Map<String, Object> info = (Map)param.get("schedulerMgtInfo");
        // is_new must be a Boolean when present; a missing key means update, and a non-Boolean
        // value such as a string throws ClassCastException.
        boolean isNew = info.get("is_new") != null ? (Boolean)info.get("is_new") : false;

        // A new record passes four duplicate checks in order: the table by job, the table by
        // trigger, then the live schedule by job and by trigger. The first hit returns E before
        // anything is written.
        if(isNew){
            //존재하는 JobName, JobGroup, 또는 트리거명, 트리거그룹인지 한번 더 검사
            if (findSchedulerMgtByJobInfo(info) != null){
                resultMap.put(RESULT_STATUS, FAIL);
                resultMap.put(RESULT_MSG, "중복되는 JobName과 JobGroup이 존재 합니다.");
                return resultMap;
            }

            if(findSchedulerMgtByTriggerInfo(info) != null){
                resultMap.put(RESULT_STATUS, FAIL);
                resultMap.put(RESULT_MSG, "중복되는 TriggerName과 TriggerGroup이 존재 합니다.");
                return resultMap;
            }

            try {
                //quartz중복 체크
                if(scheduleService.isJobExist("" + info.get("job_grp"), ""  + info.get("job_nm"))){
                    resultMap.put(RESULT_STATUS, FAIL);
                    resultMap.put(RESULT_MSG, "quartz Job 중 중복되는 JobName과 JobGroup이 존재 합니다.");
                    return resultMap;
                }
            } catch (SchedulerException e) {
                resultMap.put(RESULT_STATUS, FAIL);
                resultMap.put(RESULT_MSG, "quartz Job 중복 체크를 하던 중 오류가 발생 하였습니다.");
                return resultMap;
            }

            try {
                //quartz중복 체크
                if(scheduleService.isTriggerExist("" + info.get("trg_grp"),  "" + info.get("trg_nm"))){
                    resultMap.put(RESULT_STATUS, FAIL);
                    resultMap.put(RESULT_MSG, "quartz Job 중 중복되는 TriggerName과 TriggerGroup이 존재 합니다.");
                    return resultMap;
                }
            } catch (SchedulerException e) {
                resultMap.put(RESULT_STATUS, FAIL);
                resultMap.put(RESULT_MSG, "quartz Trigger 중복 체크를 하던 중 오류가 발생 하였습니다.");
                return resultMap;
            }

            // Only new rows get a generated random sche_id.
            info.put("sche_id", UUID.randomUUID().toString());
            sqlSession.insert(NAMESPACE + "insertSchedulerMgt", info);
        } else {
            sqlSession.update(NAMESPACE + "updateSchedulerMgt", info);
        }

        // With use_yn Y, the existing job and trigger are removed first so the new cron
        // registration under the same names replaces them. Any other value, null included, only
        // removes them.
        if("Y".equals(info.get("use_yn"))){
            try {
                scheduleService.removeSchedule(
                        "" + info.get("job_nm")
                        , "" + info.get("job_grp")
                        , "" + info.get("trg_nm")
                        , "" + info.get("trg_grp"));

                // clss_nm must be a fully qualified class name loadable here. A wrong name returns
                // E with a message, even though the insert or update above has already run.
                Class bean = Class.forName("" + info.get("clss_nm"));
                // The job method receives a single argument, a map holding only job_nm.
                Map<String, Object> arg = new HashMap<>();
                arg.put("job_nm", info.get("job_nm"));

                Object[] args = {arg};

                // stateful_yn Y is passed as true and any other value as false; a fresh random
                // UUID is passed alongside the names.
                scheduleService.registCronSchedule(
                        bean
                        , "" + info.get("method_nm")
                        , args
                        , "" + info.get("job_grp")
                        , "" + info.get("trg_grp")
                        , UUID.randomUUID().toString()
                        , "" + info.get("job_nm")
                        , "" + info.get("trg_nm")
                        , "" + info.get("cron_exp")
                        , "Y".equals(info.get("stateful_yn"))
                );

            }  catch (ClassNotFoundException e) {
                log.error(e.getMessage(), e);
                resultMap.put(RESULT_STATUS, FAIL);
                resultMap.put(RESULT_MSG, "존재하지 않는 Class 입니다. Class 명을 올바르게 작성해야 합니다.");
                return resultMap;
            } catch (SchedulerException e) {
                // A SchedulerException from removal or registration returns E without
                // result_message.
                log.error(e.getMessage(), e);
                resultMap.put(RESULT_STATUS, FAIL);
                return resultMap;
            }
        } else {
            // This removal has no try around it, so any exception it throws reaches the caller
            // instead of producing an E result.
            scheduleService.removeSchedule(
                    ""+info.get("job_nm")
                    ,""+info.get("job_grp")
                    ,""+info.get("trg_nm")
                    ,""+info.get("trg_grp"));
        }

        resultMap.put(RESULT_STATUS, SUCCESS);

        return resultMap;
    }

    @Override
    public Map deleteInfoSchedulerMgt(Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap();
        Map<String, Object> info = (Map)param.get("schedulerMgtInfo");

        // Removal from the live schedule is best effort: a failure is only logged at info level,
        // and the row is still deleted.
        try {
            scheduleService.removeSchedule("" + info.get("job_nm"), "" + info.get("job_grp"), "" + info.get("trg_nm"), "" + info.get("trg_grp"));
        } catch(Exception e){
            log.info(e.getMessage());
        }

        try {
            // Only a failing delete statement yields E.
            sqlSession.delete(NAMESPACE + "deleteSchedulerMgt", info);
            resultMap.put(RESULT_STATUS, SUCCESS);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            resultMap.put(RESULT_STATUS, FAIL);
            resultMap.put(RESULT_MSG, "삭제 시 오류가 발생 하였습니다.");
        }

        return resultMap;
    }

    /**
     * Returns the username when the authenticated principal is a UserDetails. It returns null for
     * no authentication, an unauthenticated one, another principal type, or any exception.
     */
    private static String getCurrentUserName (){

        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication == null || !authentication.isAuthenticated()) {
                return null;
            }
            Object principal = authentication.getPrincipal();
            if (!(principal instanceof UserDetails)) {
                return null;
            }
            UserDetails userDetails = (UserDetails) principal;
            return userDetails.getUsername();
        } catch (Exception e) {
            return null;
        }


    }


    @Override
    public Map runSchedulerUsingSimpleTrigger(Map<String, Object> param) {

        Map<String, Object> resultMap = new HashMap();
        Map<String, Object> info = (Map)param.get("schedulerMgtInfo");
        // force_execute must be a Boolean when present; a missing key means false.
        boolean force_execute = param.get("force_execute") != null ? (Boolean)param.get("force_execute"):false;

        try {

            String groupId = "" + info.get("job_grp");
            String jobName = "" + info.get("job_nm");

            // Without force, the run is refused when the job already has executing triggers. The
            // result then holds only current_running, for example 2, with no result_status, so
            // callers must check that key.
            if(!force_execute){

                int current_running = 0;

                try{
                    // A failure to read the executing triggers returns E rather than risking a
                    // second concurrent run.
                    current_running = scheduleService.getExecutingTriggers(groupId, jobName).size();
                } catch(Exception e){
                    log.error(e.getMessage(), e);
                    resultMap.put(RESULT_STATUS, FAIL);
                    resultMap.put(RESULT_MSG, "현재 실행 중인 스케쥴 정보를 읽어오지 못했습니다.");
                    return resultMap;
                }

                if(current_running > 0){
                    resultMap.put("current_running", current_running);
                    return resultMap;
                }
            }


            Class bean = Class.forName("" + info.get("clss_nm"));
            // The argument map marks the run as manual and carries the executor name, which is
            // null when no user could be resolved.
            Map<String, Object> arg = new HashMap<>();
            arg.put("job_nm", info.get("job_nm"));
            arg.put("is_manual", true);
            arg.put("executor_id", getCurrentUserName());

            Object[] args = {arg};

            // Registers a one-time run starting at the current time under the job's group and
            // name. The trigger name is manual plus a random UUID, so repeated manual runs get
            // distinct trigger names.
            scheduleService.registSchedule(
                    bean
                    , "" + info.get("method_nm")
                    , args
                    , new Date()
                    , groupId
                    , "manual" + UUID.randomUUID().toString()
                    , jobName
                    , null
                    , "Y".equals(info.get("stateful_yn"))
            );

        }  catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is turned into an E result here; other exceptions from
            // registration reach the caller.
            log.error(e.getMessage(), e);
            resultMap.put(RESULT_STATUS, FAIL);
            resultMap.put(RESULT_MSG, "존재하지 않는 Class 입니다. Class 명을 올바르게 작성해야 합니다.");
            return resultMap;
        }

        resultMap.put(RESULT_STATUS, SUCCESS);

        return resultMap;

    }
}
