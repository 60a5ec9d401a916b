/*
 * Static format checks for user-entered values, each a boolean that is true when the whole string
 * matches its pattern. The fields keep the compiled patterns, but only their source text is used,
 * through String.matches.
 */
package utils;

import java.util.regex.Pattern;

/**
 * A little validation class.<br>
 */
public class Validation {
    private static Pattern user = Pattern.compile("[\\w]{4,16}");
    private static Pattern time1 = Pattern.compile("[\\d]+\\.([\\d]+)?");
    private static Pattern time2 = Pattern.compile("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    private static Pattern balance = Pattern.compile("-?\\d+[\\.,]?\\d*");
    /**
     * Up to 30 word characters or dots; the empty string passes.
     */
    public static boolean isDevType(String type){
        return type.matches("[\\w.]{0,30}");
    }
    /**
     * Four to sixteen characters, letters or digits only, since the underscore allowed by \w is
     * rejected afterwards.
     */
    private static boolean isUser(String name){
        boolean valid = name.matches(user.pattern());
        valid = valid && !name.contains("_");
        return valid;
    }
    public static boolean isDevicePass(String pass){
        return isUser(pass);
    }
    /**
     * Empty passes; "12.", "12.5" and "8:00-17:30" all match.
     */
    public static boolean isTimetable(String timetable){
        if (timetable.length()==0) return true;
        return timetable.matches(time1.pattern())||timetable.matches(time2.pattern());
    }
    /**
     * Empty passes; "-12,5" and "40." match.
     */
    public static boolean isBalance(String balanceText){
        if (balanceText.length()==0) return true;
        return (balanceText.matches(balance.pattern()));
    }

    /**
     * Accepts anything that Float.parseFloat takes, e.g. "1.2"; on failure it logs the exception
     * and returns false.
     */
    public static boolean isEncapsVer(String version) {
        try {
            Float.parseFloat(version);
            return true;
        } catch (NumberFormatException ex) {
            Logger.log(ex);
            return false;
        }
    }
}
