/*
 * Renders a throwable's full stack trace as a string, returning an empty string for null.
 */
package cn.melvoza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getStackTrace(Throwable t) {

        if (t == null)
            return "";

        StringWriter result = new StringWriter();
        try (
                PrintWriter writer = new PrintWriter(result);
        ) {
            // Closing the writer at the end of the block flushes it before the buffer is read.
            t.printStackTrace(writer);
        }
        return result.toString();
    }
}
