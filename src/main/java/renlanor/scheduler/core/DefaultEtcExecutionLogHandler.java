/*
 * Builds extra execution info from the local machine as "hostName / hostAddress" and ignores the
 * execution it is given.
 */
package renlanor.scheduler.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Returns the local host name and address as extra execution info.
 */
public class DefaultEtcExecutionLogHandler implements EtcExecutionLogHandler {
    @Override
    public String getEtcInfo(JobExecution jobExecution) {
        InetAddress addr = null; 
        try {
            addr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // A failed host lookup becomes an unchecked exception, so callers never receive a
            // partial string.
            throw new RuntimeException("Host 정보를 가져오던 중 오류 발생", e);
        }
        
        return addr.getHostName() + " / " + addr.getHostAddress();
    }
}
