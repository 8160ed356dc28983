/*
 * Holds the state that one method-security check evaluates against: the inherited authentication
 * helpers, the allowed address list, and the filter, return and target objects that the framework
 * and the expression handler set before evaluation. isRoleAdmin and isAllowIp add the scheduler's
 * own checks to the inherited ones.
 */
package renlanor.scheduler.web;

import java.util.List;

import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Expression root of the scheduler endpoints' @PreAuthorize checks.
 */
public class SchedulerSecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {

    /** Remote addresses that may call the endpoints (setting scheduler.allow-ips). */
    private final List<String> allowIps;

    /**
     * Filter and return objects are only stored here for the framework to set and read back during
     * filter and post-authorize evaluation.
     */
    private Object filterObject;

    private Object returnObject;

    private Object target;

    public SchedulerSecurityExpressionRoot(Authentication authentication, List<String> allowIps) {
        super(authentication);
        this.allowIps = allowIps;
    }

    /**
     * The caller has the role ADMIN.
     */
    public boolean isRoleAdmin() {
        // hasRole adds the default ROLE_ prefix, so a user built with roles("USER") holds
        // ROLE_USER and fails this check.
        return hasRole("ADMIN");
    }

    /**
     * The current request comes from an address in scheduler.allow-ips.
     */
    public boolean isAllowIp() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread. The match is exact string equality with no ranges, so an address must appear in
        // the list exactly as getRemoteAddr spells it.
        String remoteAddr = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
        return allowIps.contains(remoteAddr);
    }

    @Override
    public void setFilterObject(Object filterObject) {
        this.filterObject = filterObject;
    }

    @Override
    public Object getFilterObject() {
        return filterObject;
    }

    @Override
    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    @Override
    public Object getReturnObject() {
        return returnObject;
    }

    /**
     * Not part of the interface; the expression handler calls it before evaluation so getThis()
     * returns the invoked bean.
     */
    public void setThis(Object target) {
        this.target = target;
    }

    @Override
    public Object getThis() {
        return target;
    }
}
