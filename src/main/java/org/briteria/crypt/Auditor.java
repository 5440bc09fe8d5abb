/*
 * Writes one audit record per call to standard output, unless the enabled flag, read once from
 * application properties with a default of true, turns logging off. The two shorter overloads both
 * funnel into the String-data overload, which builds a header line of user, timestamp, method and
 * outcome and appends any extra data on the following lines.
 */
package org.briteria.crypt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.briteria.framework.AppProperties;

public class Auditor {

    // ~ Static fields/initializers =========================================================================================
    private static boolean auditLogEnabled = AppProperties.getAsBoolean( "crypt_audit_log_enabled", true );

    // ~ Methods ============================================================================================================

    public static void log( String method, boolean ok ) {
        // Passing an empty string means the record is only the header line.
        log( method, ok, "" );
    }

    public static void log( String method, boolean ok, Throwable e ) {
        if ( !auditLogEnabled ) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            PrintStream ps = new PrintStream( baos, false, "UTF-8" );
            // The stack trace is captured as UTF-8 text so it can be appended as the record's
            // data.
            e.printStackTrace( ps );
            log( method, ok, baos.toString( "UTF-8" ) );
        } catch ( UnsupportedEncodingException uee ) {
            // Fallback writes the record without the trace.
            log( method, ok );
        }
    }

    public static void log( String method, boolean ok, String data ) {
        if ( !auditLogEnabled ) {
            return;
        }

        String user = System.getProperty( "user.name" );
        String now = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,SSS" ).format( new Date() );
        String target = ok ? "Success" : "Fail";
        String temp = "[User: WHO] [Time: WHEN] [WHAT] [Result: RESULT]";
        temp = temp.replace( "WHO", user );
        temp = temp.replace( "WHEN", now );
        temp = temp.replace( "WHAT", method );
        temp = temp.replace( "RESULT", target );

        if ( data != null && !data.isEmpty() ) {
            temp += "\n" + data;
        }
        System.out.println( temp );
    }
}
