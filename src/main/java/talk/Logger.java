/*
 * Hands out java.util.logging loggers, configured once at class initialization from
 * logger.properties resolved in the talk package; if that resource is missing or unreadable, a
 * message goes to standard error and the default configuration stays.
 */
package talk;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

public class Logger {

    static {
        InputStream myIs = Logger.class.getResourceAsStream("logger.properties");
        if (myIs!=null)
	    try {
		LogManager lm = LogManager.getLogManager();
		lm.readConfiguration(myIs);
	    }
            catch(IOException e){
                System.err.println("Couldn't read logger.properties");
			}
	    finally {
		try { myIs.close(); } catch (IOException e) { }
	    }
	else
	    System.err.println("Couldn't read logger.properties");
    }

    public static java.util.logging.Logger getLogger() {
        return java.util.logging.Logger.getLogger("talk");
    }

    public static java.util.logging.Logger getLogger(String name) {
        return java.util.logging.Logger.getLogger(name);
    }
}
