/*
 * Static helpers that build strings, either by concatenation or by appending to a StringBuilder
 * the caller owns, and that log the result under a tag the caller chooses. The append-and-log
 * helpers change the builder passed in, so it still holds the appended text after the call. No
 * helper clears or copies it. Every logging helper except logVerboseFragment uses the imported Log
 * class; that one calls android.util.Log directly.
 */
package app.util.text;

import android.support.v4.app.Fragment;

import org.apache.commons.codec.language.DoubleMetaphone;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared string-building and logging helpers.
 */
public class StringLogUtils {

    /**
     * Subtracts density from px, scales the difference, then adds the indent; px 10, density 2,
     * scale 1.5 and indent 3 give 8 × 1.5 + 3 = 15.
     */
    public static float computeScaledOffset(float px, float density, float scaleFactor, float indentMm) {
        return ((px - density) * scaleFactor) + indentMm;
    }

    /**
     * Adds one character to each of the primary and alternate encodings, then returns the sum of
     * the two indices, so 3 and 2 return 5.
     */
    public static int addCharsAndSum(DoubleMetaphone.DoubleMetaphoneResult result, char primary, char alternate,
                                     int patternIndex, int otherIndex) {
        result.appendPrimary(primary);
        result.appendAlternate(alternate);
        return patternIndex + otherIndex;
    }

    /**
     * Appends the exception message to the builder and logs the whole builder at error level; a
     * null message appends the text "null".
     */
    public static void logIoErrorToBuilder(IOException e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }

    public static void logErrorToBuilder(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }

    /**
     * Same as the error variant except that it logs at warning level.
     */
    public static void logWarningToBuilder(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.w(tag, sb.toString());
    }

    /**
     * Concatenation writes the int in decimal, so "count=" with 7 logs "count=7".
     */
    public static void logInfoConcatInt(String prefix, int value, String tag) {
        Log.i(tag, prefix + value);
    }

    /**
     * The fragment is turned into text by string concatenation, so a null fragment shows as
     * "null".
     */
    public static void logVerboseFragment(String prefix, Fragment fragment, String tag) {
        android.util.Log.v(tag, prefix + fragment);
    }

    public static void logInfoAppendInt(StringBuilder sb, int value, String tag) {
        sb.append(value);
        Log.i(tag, sb.toString());
    }

    public static void logVerboseAppendInt(StringBuilder sb, int value, String tag) {
        sb.append(value);
        Log.v(tag, sb.toString());
    }

    public static void logInfoAppendString(StringBuilder sb, String value, String tag) {
        sb.append(value);
        Log.i(tag, sb.toString());
    }

    public static void logInfoAppendBoolean(StringBuilder sb, boolean value, String tag) {
        sb.append(value);
        Log.i(tag, sb.toString());
    }

    public static String concatStringInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendTwoAndBuild(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * The parser's current position description comes before the suffix in the returned text.
     */
    public static String appendParserPositionAndBuild(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Returns a new builder, ready to pass to the append-and-log helpers.
     */
    public static StringBuilder newBuilderWith(String initial) {
        StringBuilder sb = new StringBuilder();
        sb.append(initial);
        return sb;
    }

    public static StringBuilder newBuilderWithPair(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a).append(b);
        return sb;
    }
}
