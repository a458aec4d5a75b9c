// Stand-in for the host platform's class: a logger over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.fine(msg);
    }

    public void error(Throwable e) {
        logger.log(Level.FINE, e.getMessage(), e);
    }
}
