/*
 * Operations behind SchedulerController; each takes the request map and returns query rows or a
 * result map.
 */
package renlanor.scheduler.web;

import java.util.List;
import java.util.Map;

public interface SchedulerService {

    List<Map<String, Object>> findListSchedulerMgt(Map<String, Object> param);

    Map findInfoSchedulerMgt(Map<String, Object> param);

    List<Map<String, Object>> findListSchedulerHist(Map<String, Object> param);

    Map saveInfoSchedulerMgt(Map<String, Object> param);

    Map deleteInfoSchedulerMgt(Map<String, Object> param);

    Map runSchedulerUsingSimpleTrigger(Map<String, Object> param);
}
