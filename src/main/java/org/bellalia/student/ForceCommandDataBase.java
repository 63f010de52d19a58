/*
 * Contract for a stoppable task: subclasses supply run, stop and an isRunning state query.
 */
package org.bellalia.student;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ForceCommandDataBase {
    static Logger log = LoggerFactory.getLogger(ForceCommandDataBase.class);


    abstract public void run();

    abstract public void stop();

    abstract public boolean isRunning();

}
