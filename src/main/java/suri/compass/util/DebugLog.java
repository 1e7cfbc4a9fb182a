/*
 * Writes an exception's full stack trace to Android's error log, gated by one static switch that
 * silences all output.
 */
package suri.compass.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugLog {

    //Set the boolean value to false if you don't want to print the logs.
    private static boolean debugEnabled = true;

    public static final boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static final Logger logger = new Logger();

    public static final class Logger {
        private Logger() {
        }

        public final void logError(String tag, Exception error) {
            if (isDebugEnabled()) {
                // Printing into a StringWriter captures the whole trace, including causes, as one
                // string for a single Log.e call. Nothing is built or logged when the switch is
                // off.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                error.printStackTrace(printWriter);
                Log.e(tag, stringWriter.toString());
            }
        }
    }
}
