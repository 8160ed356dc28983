/*
 * Boots the Spring application and defines the beans that connect Quartz to the job beans and to
 * the web layer. ScheduleService wraps the auto-configured Quartz Scheduler and builds job and
 * trigger names from fixed prefixes. The factory customizer puts the application context into the
 * scheduler context and hangs one LoggingJobListener over the jobs, which passes each run to
 * SpringJobExecutionLogger. Every HTTP request needs HTTP Basic authentication. The
 * method-security handler builds a SchedulerSecurityExpressionRoot for each check, so
 * @PreAuthorize can test the admin role and the caller's address against scheduler.allow-ips.
 */
package renlanor.scheduler;

import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.SecurityFilterChain;

import renlanor.scheduler.core.LoggingJobListener;
import renlanor.scheduler.core.ScheduleService;
import renlanor.scheduler.core.SpringJobExecutionLogger;
import renlanor.scheduler.web.SchedulerSecurityExpressionRoot;

/**
 * Starts the scheduler back end and wires the scheduler, the execution logging and the method
 * security that the endpoints use.
 */
@SpringBootApplication
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SchedulerApplication {

    public static void main(String[] args) {
        SpringApplication.run(SchedulerApplication.class, args);
    }

    @Bean
    public ScheduleService scheduleService(Scheduler scheduler) {
        ScheduleService scheduleService = new ScheduleService();
        scheduleService.setScheduler(scheduler);
        // The prefixes start generated names: for RecordingJob, method record and id cancel, the
        // tests expect the trigger name trigger_renlanor.scheduler.RecordingJob_record_cancel.
        scheduleService.setJobNamePrefix("job");
        scheduleService.setTriggerNamePrefix("trigger");
        return scheduleService;
    }

    @Bean
    public SpringJobExecutionLogger springJobExecutionLogger() {
        return new SpringJobExecutionLogger();
    }

    /**
     * MethodInvokeQuartzJobBean reads the application context under "applicationContext", and
     * every run is logged through the LoggingJobListener.
     */
    @Bean
    public SchedulerFactoryBeanCustomizer schedulerFactoryBeanCustomizer(SpringJobExecutionLogger executionLogger) {
        return schedulerFactoryBean -> {
            LoggingJobListener listener = new LoggingJobListener();
            listener.setExecutionLogger(executionLogger);
            // This key and the key the job bean reads the context under must stay equal.
            schedulerFactoryBean.setApplicationContextSchedulerContextKey("applicationContext");
            // As a global listener it sees every job the scheduler runs, not only jobs that name
            // it.
            schedulerFactoryBean.setGlobalJobListeners(listener);
        };
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // CSRF is off, so JSON POSTs without a token are accepted. A request without credentials
        // gets 401, and role and address checks are left to method security.
        return http.csrf().disable()
                .authorizeRequests().anyRequest().authenticated()
                .and().httpBasic()
                .and().build();
    }

    /**
     * Gives the @PreAuthorize expressions isRoleAdmin() and isAllowIp().
     */
    @Bean
    public static MethodSecurityExpressionHandler methodSecurityExpressionHandler(@Value("${scheduler.allow-ips}") List<String> allowIps) {
        // Static, so the container can build this infrastructure bean without creating
        // SchedulerApplication first. The comma-separated property is bound as a list of address
        // strings.
        return new DefaultMethodSecurityExpressionHandler() {
            @Override
            protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication, MethodInvocation invocation) {
                SchedulerSecurityExpressionRoot root = new SchedulerSecurityExpressionRoot(authentication, allowIps);
                // Hands the invoked bean to the root so expressions can reach it through
                // getThis().
                root.setThis(invocation.getThis());
                return root;
            }
        };
    }
}
