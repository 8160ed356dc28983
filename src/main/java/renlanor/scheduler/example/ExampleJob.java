package renlanor.scheduler.example;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Example job: schedule it with clss_nm "renlanor.scheduler.example.ExampleJob" and method_nm
 * "run". A job method is public and takes one Map, the parameters the scheduler hands it.
 */
@Slf4j
@Component
public class ExampleJob {

	public void run(Map param) {
		log.info("example job ran with {}", param);
	}
}
