/*
 * Quartz job that calls a method on a Spring bean. The bean class, method name and arguments reach
 * the setters from the job data. Each run takes the ApplicationContext stored in the scheduler
 * context and fetches the bean by type. It then resolves the method by the exact argument classes,
 * or else by the closest public overload of that name, and invokes it. Checked failures are
 * wrapped in a JobExecutionException carrying toString(); exceptions thrown by the target method
 * arrive wrapped in InvocationTargetException.
 */
package renlanor.scheduler.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.MethodInvoker;

@Slf4j
public class MethodInvokeQuartzJobBean extends QuartzJobBean {
	
	protected Class<?> bean;
	protected String method;
	protected Object[] arguments;

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			SchedulerContext schedulerContext = context.getScheduler().getContext();
			// The scheduler context must hold an ApplicationContext under this key; if it is
			// absent, the next line throws a NullPointerException that none of the catches handle.
			ApplicationContext applicationContext = (ApplicationContext) schedulerContext.get("applicationContext");
			Object instance = applicationContext.getBean(bean);
			Class<?>[] types = null;
			// Null arguments leave types null, which getMethod treats as a method with no
			// parameters.
			if(arguments != null){
				types = new Class<?>[arguments.length];
				for(int i = 0; i < types.length; i++){
					// The exact runtime classes of the arguments. A null element fails here.
					types[i] = arguments[i].getClass();
				}
			}
			Method target;
			try {
				// Matches declared parameter types exactly, so a HashMap argument finds only a
				// method declared with HashMap.
				target = instance.getClass().getMethod(method, types);
			} catch (NoSuchMethodException e) {
				// No exact match: take the public method of that name whose parameters accept the
				// arguments most closely, such as Map for a HashMap or int for an Integer.
				target = null;
				// A lower weight is a closer match. A non-assignable candidate weighs
				// Integer.MAX_VALUE and never beats this start value. With the strict less-than
				// test, the first of several equal weights wins.
				int bestWeight = Integer.MAX_VALUE;
				for (Method candidate : instance.getClass().getMethods()) {
					// With no arguments (types null) the fallback picks nothing and the original
					// exception is rethrown.
					if (types != null && candidate.getName().equals(method) && candidate.getParameterCount() == types.length) {
						int weight = MethodInvoker.getTypeDifferenceWeight(candidate.getParameterTypes(), arguments);
						if (weight < bestWeight) {
							target = candidate;
							bestWeight = weight;
						}
					}
				}
				if (target == null) {
					throw e;
				}
			}
			// The target's return value is discarded.
			target.invoke(instance, arguments);
		} catch (JobExecutionException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		} catch (IllegalAccessException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		} catch (IllegalArgumentException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		} catch (InvocationTargetException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		} catch (NoSuchMethodException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		} catch (SecurityException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		} catch (SchedulerException e) {
			throw new JobExecutionException("Failed to execute scheduled job " + toString(), e);
		}
	}
	

	@Override
	public String toString() {
		return "MethodInvokeQuartzJobBean [bean=" + bean + ", method=" + method + ", arguments=" + Arrays.toString(arguments) + "]";
	}



	/**
	 * @return the arguments
	 */
	public Object[] getArguments() {
		// Both the getter and the setter copy the array, so outside code cannot change the stored
		// one; both throw if the array is null.
		return arguments.clone();
	}

	/**
	 * @return the bean
	 */
	public Class<?> getBean() {
		return bean;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param arguments the arguments to set
	 */
	public void setArguments(Object[] arguments) {
		this.arguments = arguments.clone();
	}

	/**
	 * @param bean the bean to set
	 */
	public void setBean(Class bean) {
		this.bean = bean;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

}
