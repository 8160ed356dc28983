package renlanor.scheduler.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 스케줄 서비스 클래스
 *
 *
 */
public class ScheduleService {

    /** The Constant logger. */
    private static final Logger logger = LoggerFactory.getLogger(ScheduleService.class);

    /** 기본 인스턴스 이름. */
    private String defaultInstanceName;

    /** job 명 prefix. */
    private String jobNamePrefix;

    /** trigger 명 prefix. */
    private String triggerNamePrefix;

    /** The scheduler. */
    private Scheduler scheduler;

    /**
     * 기본 인스턴스 이름 조회 메소드.
     *
     * @return the defaultInstanceName
     */
    public String getDefaultInstanceName() {
        return defaultInstanceName;
    }

    /**
     * 기본 인스턴스 이름 설정 메소드.
     *
     * @param defaultInstanceName
     *            the defaultInstanceName to set
     */
    public void setDefaultInstanceName(String defaultInstanceName) {
        this.defaultInstanceName = defaultInstanceName;
    }

    /**
     * job 명 prefix 조회 메소드.
     *
     * @return the jobNamePrefix
     */
    public String getJobNamePrefix() {
        return jobNamePrefix;
    }

    /**
     * job 명 prefix 설정 메소드.
     *
     * @param jobNamePrefix
     *            the jobNamePrefix to set
     */
    public void setJobNamePrefix(String jobNamePrefix) {
        this.jobNamePrefix = jobNamePrefix;
    }

    /**
     * trigger 명 prefix 조회 메소드.
     *
     * @return the triggerNamePrefix
     */
    public String getTriggerNamePrefix() {
        return triggerNamePrefix;
    }

    /**
     * trigger 명 prefix 설정 메소드.
     *
     * @param triggerNamePrefix
     *            the triggerNamePrefix to set
     */
    public void setTriggerNamePrefix(String triggerNamePrefix) {
        this.triggerNamePrefix = triggerNamePrefix;
    }

    /**
     * scheduler 조회 메소드.
     *
     * @return the scheduler
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * scheduler 설정 메소드.
     *
     * @param scheduler
     *            the scheduler to set
     */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Regist schedule.
     *
     * @param bean
     *            the bean
     * @param method
     *            the method
     * @param arguments
     *            the arguments
     * @param date
     *            the date
     * @param groupId
     *            the group id
     * @param uniqueId
     *            the unique id
     */
    public void registSchedule(Class<?> bean, String method, Object[] arguments, Date date, String groupId, String uniqueId) {
        // Passes no job name, no trigger name and non-stateful, so both names are derived from
        // bean, method and uniqueId.
        this.registSchedule(bean, method, arguments, date, groupId, uniqueId, null);
    }

    /**
     * Regist schedule.
     *
     * @param bean
     *            the bean
     * @param method
     *            the method
     * @param arguments
     *            the arguments
     * @param date
     *            the date
     * @param groupId
     *            the group id
     * @param uniqueId
     *            the unique id
     * @param jobName
     *            the job name
     */
    public void registSchedule(Class<?> bean, String method, Object[] arguments, Date date, String groupId, String uniqueId, String jobName) {
        this.registSchedule(bean, method, arguments, date, groupId, uniqueId, jobName, null);
    }

    /**
     * Regist schedule.
     *
     * @param bean
     *            the bean
     * @param method
     *            the method
     * @param arguments
     *            the arguments
     * @param date
     *            the date
     * @param groupId
     *            the group id
     * @param uniqueId
     *            the unique id
     * @param jobName
     *            the job name
     * @param triggerName
     *            the trigger name
     */
    public void registSchedule(Class<?> bean, String method, Object[] arguments, Date date, String groupId, String uniqueId, String jobName, String triggerName) {
        this.registSchedule(bean, method, arguments, date, groupId, uniqueId, jobName, triggerName, false);
    }

    /**
     * 스케줄 등록 메소드.
     *
     * @param bean
     *            대상 클래스
     * @param method
     *            대상 메소드
     * @param arguments
     *            파라미터
     * @param date
     *            실행 일시
     * @param groupId
     *            groupId
     * @param uniqueId
     *            uniqueId
     * @param jobName
     *            jobName
     * @param triggerName
     *            triggerName
     * @param isStateful
     *            stateful 여부
     */
    public void registSchedule(Class<?> bean, String method, Object[] arguments, Date date, String groupId, String uniqueId, String jobName, String triggerName, boolean isStateful) {
        // The inputs are checked before anything is built, so an invalid call never touches the
        // scheduler.
        if (bean == null) {
            throw new IllegalArgumentException("bean is required argument");
        }
        if (method == null || method.trim().equals("")) {
            throw new IllegalArgumentException("method is required argument");
        }
        if (date == null) {
            throw new IllegalArgumentException("date is required argument");
        }
        if (groupId == null || groupId.trim().equals("")) {
            throw new IllegalArgumentException("groupId is required argument");
        }
        if (uniqueId == null || uniqueId.trim().equals("")) {
            throw new IllegalArgumentException("uniqueId is required argument");
        }
        if (jobName == null) {
            // For example, prefix "JOB", bean com.a.Foo, method run and uniqueId 7 give
            // "JOB_com.a.Foo_run_7". A null prefix becomes the text "null" through string
            // concatenation.
            jobName = this.jobNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        }
        if (triggerName == null) {
            triggerName = this.triggerNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        }
        // An empty array makes the job look up and call a no-argument method.
        if (arguments == null)
            arguments = new Object[0];
        try {
            // The job data goes on the trigger, not the job detail. This lets an existing job fire
            // again with different arguments per trigger, and the listener reads the merged map.
            Map<String, Object> jdMap = new HashMap<String, Object>();
            jdMap.put("bean", bean);
            jdMap.put("method", method);
            jdMap.put("arguments", arguments);

            JobKey jobKey = new JobKey(jobName, groupId);

            // There is no repeat schedule, so the trigger fires once at date. The trigger shares
            // the job's group.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupId).startAt(date).forJob(jobKey).usingJobData(new JobDataMap(jdMap)).build();

            // 스케쥴링된 Job이면 trigger만 스케쥴링 합니다.
            if (this.scheduler.checkExists(jobKey)) {
                // The job already exists, so its class is fixed and isStateful has no effect. If a
                // trigger with the same key already exists, scheduling fails and the error is
                // rethrown unchecked.
                this.scheduler.scheduleJob(trigger);

            } else {
                // Stateful 여부에 따라 다른 클래스를 생성함
                String className = "";
                if (isStateful) {
                    className = MethodInvokeQuartzJobBeanStateful.class.getName();
                } else {
                    className = MethodInvokeQuartzJobBean.class.getName();
                }

                // The class name always comes from a class already loaded, so the
                // ClassNotFoundException branch is not expected to run.
                Class jobBean = Class.forName(className);
                // The job is built without durability, so Quartz deletes it once its last trigger
                // is gone. After the one-shot trigger fires, a later call creates the job again.
                JobDetail job = JobBuilder.newJob(jobBean).withIdentity(jobName, groupId).build();
                this.scheduler.scheduleJob(job, trigger);
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // This is logged only after scheduling succeeded, because failures throw before this
        // point.
        if (logger.isInfoEnabled()) {
            logger.info("[Schedule] " + bean.getName() + "." + method);
        }
    }

    /**
     * 스케줄 제거 메소드.
     *
     * @param jobName
     *            jobName
     * @param groupId
     *            groupId
     */
    public void removeSchedule(String jobName, String groupId) {
        // JobKey, TriggerKey 대신에 String Value 안쓰고 JobKey 사용하면 될것 같습니다.
        try {
            // deleteJob also removes every trigger of the job. A missing job is not an error here.
            this.scheduler.deleteJob(new JobKey(jobName, groupId));
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 스케줄 제거 메소드.
     *
     * @param jobName
     *            jobName
     * @param jobGroupName
     *            jobGroupName
     * @param triggerName
     *            triggerName
     * @param triggerGroupName
     *            triggerGroupName
     */
    public void removeSchedule(String jobName, String jobGroupName, String triggerName, String triggerGroupName) {
        // JobKey, TriggerKey 대신에 String Value 안쓰고 JobKey 사용하면 될것 같습니다.
        try {
            this.scheduler.deleteJob(new JobKey(jobName, jobGroupName));
            // Triggers of the deleted job are already gone, so this removes the named trigger only
            // if it still exists, for example in a different trigger group.
            unScheduleTrigger(new TriggerKey(triggerName, triggerGroupName));
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 스케줄 제거 메소드.
     *
     * @param jobName
     *            jobName
     * @param groupId
     *            groupId
     * @param triggerName
     *            triggerName
     */
    @Deprecated
    public void removeSchedule(String jobName, String groupId, String triggerName) {
        // JobKey, TriggerKey 대신에 String Value 안쓰고 JobKey 사용하면 될것 같습니다.
        try {
            this.scheduler.deleteJob(new JobKey(jobName, groupId));
            unScheduleTrigger(new TriggerKey(triggerName, groupId));
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * trigger 가 존재하면 스케줄에서 제거하는 메소드.
     *
     * @param key
     *            the trigger key
     * @return true, if the trigger was removed
     */
    public boolean unScheduleTrigger(TriggerKey key) {
        boolean removed = false;
        try {
            // Returns true only when the trigger existed at the time of the check. A missing
            // trigger is not an error.
            if (this.scheduler.checkExists(key)) {
                this.scheduler.unscheduleJob(key);
                removed = true;
            }
            return removed;
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 스케줄 trigger 제거 메소드.
     *
     * @param bean
     *            the bean
     * @param method
     *            the method
     * @param groupId
     *            the group id
     * @param uniqueId
     *            the uniqueId
     */
    public void removeScheduleTrigger(Class<?> bean, String method, String groupId, String uniqueId) {

        // This rebuilds the default trigger name from registSchedule, so it only matches triggers
        // registered without an explicit triggerName.
        String triggerName = this.triggerNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        TriggerKey triggerKey = new TriggerKey(triggerName, groupId);
        unScheduleTrigger(triggerKey);
    }

    /**
     * Checks if is job exist.
     *
     * @param groupId
     *            the job group
     * @param jobName
     *            the job name
     * @return true, if is job exist
     * @throws SchedulerException
     *             the scheduler exception
     */
    public boolean isJobExist(String groupId, String jobName) throws SchedulerException {
        return this.scheduler.checkExists(new JobKey(jobName, groupId));
    }

    /**
     * Checks if is trigger exist.
     *
     * @param groupId
     *            the trigger group
     * @param triggerName
     *            the trigger name
     * @return true, if is trigger exist
     * @throws SchedulerException
     *             the scheduler exception
     */
    public boolean isTriggerExist(String groupId, String triggerName) throws SchedulerException {
        return this.scheduler.checkExists(new TriggerKey(triggerName, groupId));
    }

    /**
     * Gets the triggers of the currently executing instances of a job.
     *
     * @param groupId
     *            the job group
     * @param jobName
     *            the job name
     * @return the triggers of the executing job
     * @throws SchedulerException
     *             the scheduler exception
     */
    public List<Trigger> getExecutingTriggers(String groupId, String jobName) throws SchedulerException {
        List<Trigger> triggers = new ArrayList<Trigger>();
        List<JobExecutionContext> jobs = this.scheduler.getCurrentlyExecutingJobs();
        JobKey key = new JobKey(jobName, groupId);

        for (int i = 0; i < jobs.size(); i++) {
            // compareTo returns 0 only when both name and group are equal. Each running instance
            // of the job adds its own trigger, so an empty list means the job is not running.
            if (jobs.get(i).getJobDetail().getKey().compareTo(key) == 0) {
                triggers.add(jobs.get(i).getTrigger());
            }
        }
        return triggers;
    }

    /**
     * Stateful 여부에 따라 다른 클래스를 생성
     *
     * 스케줄 등록 메소드.
     *
     * @param bean
     *            대상 클래스
     * @param method
     *            대상 메소드
     * @param arguments
     *            파라미터
     * @param jobGroupName
     *            job 그룹명
     * @param triggerGroupName
     *            trigger 그룹명
     * @param uniqueId
     *            uniqueId
     * @param jobName
     *            jobName(없으면 uniqueId 기반으로 생성)
     * @param triggerName
     *            triggerName(없으면 uniqueId 기반으로 생성)
     * @param cronExp
     *            cron expression
     * @param isStateful
     *            stateful 여부
     * @throws SchedulerException
     */
    public void registCronSchedule(Class<?> bean, String method, Object[] arguments, String jobGroupName, String triggerGroupName, String uniqueId, String jobName, String triggerName, String cronExp, boolean isStateful)
            throws SchedulerException {
        if (bean == null) {
            throw new IllegalArgumentException("bean is required argument");
        }
        if (method == null || method.trim().equals("")) {
            throw new IllegalArgumentException("method is required argument");
        }
        if (jobGroupName == null || jobGroupName.trim().equals("")) {
            throw new IllegalArgumentException("JobGroupName is required argument");
        }
        if (triggerGroupName == null || triggerGroupName.trim().equals("")) {
            throw new IllegalArgumentException("TriggerGroupName is required argument");
        }
        if (uniqueId == null || uniqueId.trim().equals("")) {
            throw new IllegalArgumentException("uniqueId is required argument");
        }
        // cronExp is only null-checked. A blank or malformed expression fails when the schedule is
        // built.
        if (cronExp == null) {
            throw new IllegalArgumentException("cron expression is required argument");
        }
        if (jobName == null) {
            jobName = this.jobNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        }
        if (triggerName == null) {
            triggerName = this.triggerNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        }
        if (arguments == null)
            arguments = new Object[0];
        try {

            // Stateful 여부에 따라 다른 클래스를 생성
            String className = "";
            if (isStateful) {
                className = MethodInvokeQuartzJobBeanStateful.class.getName();
            } else {
                className = MethodInvokeQuartzJobBean.class.getName();
            }

            Class jobBean = Class.forName(className);

            JobDetail job = JobBuilder.newJob(jobBean).withIdentity(jobName, jobGroupName).build();
            // Unlike registSchedule, the job data goes on the job detail, so it applies to every
            // firing of this cron trigger.
            JobDataMap jdMap = job.getJobDataMap();
            jdMap.put("bean", bean);
            jdMap.put("method", method);
            jdMap.put("arguments", arguments);
            // An invalid cron expression fails here with an unchecked exception, not a
            // SchedulerException.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName).withSchedule(CronScheduleBuilder.cronSchedule(cronExp)).forJob(job).build();
            // There is no existence check, so scheduling fails if the job key or the trigger key
            // is already in use.
            this.scheduler.scheduleJob(job, trigger);

        } catch (SchedulerException se) {
            // The error is rethrown as a new SchedulerException that has the original as its
            // cause.
            throw new SchedulerException(se);

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * Stateful 여부에 따라 다른 클래스를 생성
     *
     * 스케줄 등록 메소드.
     *
     * @param bean
     *            대상 클래스
     * @param method
     *            대상 메소드
     * @param arguments
     *            파라미터
     * @param groupId
     *            groupId
     * @param uniqueId
     *            uniqueId
     * @param jobName
     *            jobName(없으면 uniqueId 기반으로 생성)
     * @param triggerName
     *            triggerName(없으면 uniqueId 기반으로 생성)
     * @param cronExp
     *            cron expression
     * @param isStateful
     *            stateful 여부
     * @throws SchedulerException
     */
    @Deprecated
    public void registCronSchedule(Class<?> bean, String method, Object[] arguments, String groupId, String uniqueId, String jobName, String triggerName, String cronExp, boolean isStateful) throws SchedulerException {
        if (bean == null) {
            throw new IllegalArgumentException("bean is required argument");
        }
        if (method == null || method.trim().equals("")) {
            throw new IllegalArgumentException("method is required argument");
        }
        if (groupId == null || groupId.trim().equals("")) {
            throw new IllegalArgumentException("groupId is required argument");
        }
        if (uniqueId == null || uniqueId.trim().equals("")) {
            throw new IllegalArgumentException("uniqueId is required argument");
        }
        if (cronExp == null) {
            throw new IllegalArgumentException("cron expression is required argument");
        }
        if (jobName == null) {
            jobName = this.jobNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        }
        if (triggerName == null) {
            triggerName = this.triggerNamePrefix + "_" + bean.getName() + "_" + method + "_" + uniqueId;
        }
        if (arguments == null)
            arguments = new Object[0];
        try {
            // Stateful 여부에 따라 다른 클래스를 생성
            String className = "";
            if (isStateful) {
                className = MethodInvokeQuartzJobBeanStateful.class.getName();
            } else {
                className = MethodInvokeQuartzJobBean.class.getName();
            }

            Class jobBean = Class.forName(className);

            // The job and the trigger use the same group, groupId. Otherwise this matches the
            // overload with separate group names.
            JobDetail job = JobBuilder.newJob(jobBean).withIdentity(jobName, groupId).build();
            JobDataMap jdMap = job.getJobDataMap();
            jdMap.put("bean", bean);
            jdMap.put("method", method);
            jdMap.put("arguments", arguments);
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupId).withSchedule(CronScheduleBuilder.cronSchedule(cronExp)).forJob(job).build();
            this.scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException se) {
            throw new SchedulerException(se);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
