/*
 * Writes job run records through MyBatis statements in the logging-quartz namespace.
 * insertJobExecutionLog first looks up the scheduler row for the job name and group; when one is
 * found, it adds that row's sche_id to the map before inserting. updateJobExecutionLog passes the
 * map straight to its statement.
 */
package renlanor.scheduler.web;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.ibatis.session.SqlSession;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class JobExecutionLogService {

    @Inject
    private SqlSession sqlSession;

    private final String namespace = "logging-quartz.";

    /**
     * 스케쥴러 관리 테이블에서 레코드 조회.
     */
    protected Map<String, Object> findJobInfo(String jobGroupName, String jobName){

        Map<String, Object> param = new HashMap();
        param.put("job_nm", jobName);
        param.put("job_grp", jobGroupName);

        return sqlSession.selectOne(namespace + "findJobInfo", param);

    }

    protected Map<String, Object> findJobInfo(Map<String, Object> param){

        return sqlSession.selectOne(namespace + "findJobInfo", param);
    }

    /**
     * REQUIRES_NEW suspends the caller's transaction, so the log row commits on its own even if
     * the caller later rolls back.
     */
    @Transactional(propagation= Propagation.REQUIRES_NEW)
    public void insertJobExecutionLog(Map param){

        // The lookup reads job_nm and job_grp from the same map. The caller's map is changed in
        // place, and with no matching row it is inserted without sche_id.
        Map<String, Object> jobInfo = findJobInfo(param);
        if(jobInfo != null){
            param.put("sche_id", jobInfo.get("sche_id"));
        }
        sqlSession.insert(namespace + "insertJobExecutionLog", param);
    }

    @Transactional(propagation=Propagation.REQUIRES_NEW)
    public void updateJobExecutionLog(Map param){

        sqlSession.update(namespace + "updateJobExecutionLog", param);

    }

}
