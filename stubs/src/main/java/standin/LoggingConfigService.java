// The stand-in host's logging configuration service (bean "loggingConfigService"): sets a package's level on logback
// (which has no FATAL: that is taken as ERROR).
package standin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("loggingConfigService")
public class LoggingConfigService {
    public void setLevelForLogger(String loggerName, String level) {
        ((Logger) LoggerFactory.getLogger(loggerName)).setLevel(Level.toLevel("FATAL".equalsIgnoreCase(level) ? "ERROR" : level, Level.INFO));
    }
}
