/*
 * Exposes the scheduler admin operations as JSON endpoints. Each handler takes the request body as
 * a map, passes it unchanged to SchedulerService, and returns the service's result as the response
 * body. Every handler carries the same PreAuthorize expression, and both isRoleAdmin and isAllowIp
 * must hold before the service is reached. The list, detail and history handlers only read; save,
 * delete and run change both the stored schedule rows and the live schedule.
 */
package renlanor.scheduler.web;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "**/**/scheduler/**/")
public class SchedulerController {

    @Inject
    SchedulerService schedulerService;

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("findListSchedulerMgt.do")
    public @ResponseBody
    List findListSchedulerMgt(@RequestBody Map param){
        return schedulerService.findListSchedulerMgt(param);
    }

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("findInfoSchedulerMgt.do")
    public @ResponseBody Map findInfoSchedulerMgt(@RequestBody Map param){
        return schedulerService.findInfoSchedulerMgt(param);
    }

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("findListSchedulerHist.do")
    public @ResponseBody List findListSchedulerHist(@RequestBody Map param){
        return schedulerService.findListSchedulerHist(param);
    }

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("findListSchedulerHistPage.do")
    public @ResponseBody Object findListSchedulerHistPageByPaging(@RequestBody Map param){

        // Calls the same service query as findListSchedulerHist; only the URL and the declared
        // return type differ.
        return schedulerService.findListSchedulerHist(param);
    }

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("saveInfoSchedulerMgt.do")
    public @ResponseBody Map saveInfoSchedulerMgt(@RequestBody Map param){

        return schedulerService.saveInfoSchedulerMgt(param);

    }

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("deleteInfoSchedulerMgt.do")
    public @ResponseBody Map deleteInfoSchedulerMgt(@RequestBody Map param){
        return schedulerService.deleteInfoSchedulerMgt(param);
    }

    @PreAuthorize("isRoleAdmin() and isAllowIp()")
    @RequestMapping("runScheduler.do")
    public @ResponseBody Map runScheduler(@RequestBody Map param){
        // The result may hold only current_running, with no status, when the job is already
        // executing and force_execute was not set.
        return schedulerService.runSchedulerUsingSimpleTrigger(param);
    }

}
