/*
 * Checks text fields for day counts, login lengths, port ranges, IP literals, COM numbers and user
 * names. Numeric checks compare against inclusive bounds. Parse failures are logged through Logger
 * and turned into false, except in checkCrossAddress, which lets them propagate.
 */
package utils;

import java.util.regex.Pattern;

public class Validation {

    public static boolean isHistDays(String d) {

        try {
            int dd = Integer.valueOf(d);
            // Accepts 1 to 1096 days, so both "0" and "1097" fail.
            return dd > 0 && dd < 1097;
        } catch (NumberFormatException ex) {
            Logger.log(ex);
            return false;
        }
    }

    public static boolean isMySQLAuth(String auth) {
        return !auth.isEmpty() && auth.length() < 17;
    }

    public static boolean checkCrossAddress(String portCheck, String portFrom, String portTo) {
        // Bounds are inclusive, so "80" lies within "80" to "90". Text that is not a number throws
        // NumberFormatException out of this method.
        return Integer.parseInt(portCheck) >= Integer.parseInt(portFrom) && Integer.parseInt(portCheck) <= Integer.parseInt(portTo);
    }

    public static boolean isIP(String ip) {
        // Only IP literals count: the text itself is checked and no host name is looked up.
        if (ip == null || ip.trim().isEmpty() || ip.length() < 7) {
            return false;
        }
        // The limit -1 keeps trailing empty parts, so "1.2.3." gives four parts with an empty last
        // one, which the digit pattern below rejects.
        String[] s = ip.split("\\.", -1);
        if (s.length != 4) { // проверка для ipv6
            if (ip.charAt(0) != '[' || ip.charAt(ip.length() - 1) != ']') {
                return false;
            }
            // With the brackets stripped, "[1:2:3]" splits into three groups and passes.
            s = ip.substring(1, ip.length() - 1).split(":", -1);
            int k;
            int emptyCount = 0;
            for (String value : s) {
                if (value == null || value.isEmpty()) {
                    emptyCount++;
                    continue;
                }
                try {
                    // Groups are read in base 16, so "ffff" is 65535 and "10000" is 65536, which
                    // fails. A "-1" group fails the lower bound.
                    k = Integer.parseInt(value, 16);
                    if (k < 0 || k > 65535) {
                        return false;
                    }
                } catch (NumberFormatException e1) {
                    Logger.log(e1);
                    return false;
                }
            }
            return emptyCount <= 1;
        } else { //если ipv4
            // Each of the four parts must be 0 to 255.
            for (String value : s) {
                if (!value.matches("[0-9]{1,3}") || Integer.parseInt(value) > 255) {
                    return false;
                }
            }
            return true;
        }
    }


    public static boolean isPort(String port) {
        if (port == null || port.trim().isEmpty()) {
            return false;
        }
        try {
            int p = Integer.parseInt(port);
            if (p < 0 || p > 65535) {
                return false;
            }
        } catch (NumberFormatException e) {
            Logger.log(e);
            return false;
        }
        return true;
    }

    public static boolean isComStart(String com) {
        try {
            int c = Integer.parseInt(com);
            return (c > 0) && (c < 257);
        } catch (NumberFormatException e) {
            Logger.log(e);
            return false;
        }
    }


    public static boolean isUser(String name) {
        Pattern p = Pattern.compile("[\\w]{4,16}");
        boolean b = name.matches(p.pattern());
        // \w also matches underscore, so removing it leaves 4 to 16 ASCII letters or digits.
        b = b && !name.contains("_");
        return b;
    }

    public static boolean isUserPassword(String pass) {
        // Passwords follow the same rule as user names.
        return isUser(pass);
    }
}
