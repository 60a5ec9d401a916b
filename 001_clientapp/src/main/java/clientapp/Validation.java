package clientapp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Class for checking validity of user inputs.
 */
public class Validation {
	//check if input is valid connection time
	
	public static boolean isConnTime(String t) {
		try {
			int i = Integer.parseInt(t);
			// Only 1 to 255 is accepted.
			return i > 0 && i < 256;
		}catch (NumberFormatException ex) {
			MainWindow.log(ex);
            return false;
		}
      }
	//check for unallowed symbols in inet params (operators login, password, APN)

        public static boolean isInetParam(String p) {
            // Returns true when the value contains a character other than a letter, digit, dot or
            // @. True therefore means not allowed, and an empty value gives false.
            return !p.matches("[a-zA-Z0-9.@]*");
        }
        //check for valid IP

        private static boolean isIP(String ip) {
            if (ip == null || ip.trim().isEmpty() || ip.length() < 5) //min length is 5
            {
                return false;
            }

            //check if ip is resolvable (literal address or DNS name)
            try {
                // Any name the resolver accepts passes here, and that may involve a DNS lookup.
                // The checks below run only when resolution fails.
                InetAddress.getByName(ip);
                return true;
            }
            catch (UnknownHostException ex) {
                MainWindow.log(ex);
            }

            //to check if IP is IPv4
            String s[] = ip.split("\\."); //split to group
            if (s.length == 4) {
                try {
                    int k = Integer.parseInt(s[0]);
                    if (k < 0 || k > 255) {
                        return false;
                    }
                    return true;
                }
                catch (NumberFormatException ex) {
                    MainWindow.log(ex);
                    return false;
                }
            }

            //to check if IP is IPv6
            if (ip.charAt(0) == '[' && ip.charAt(ip.length() - 1) == ']') {
                s = ip.substring(1, ip.length() - 1).split(":", -1); //split to group
                int emptyCount = 0; //count of empty groups between the colons

                for (String value : s) {
                    if (value == null || value.isEmpty()) {
                        ++emptyCount;
                        continue;
                    }
                    try {
                        int k = Integer.parseInt(value, 16);
                        if (k < 0 || k > 0xFFFF) {
                            return false;
                        }
                    }
                    catch (NumberFormatException ex) {
                        MainWindow.log(ex);
                        return false;
                    }
                }
                return emptyCount <= 1;
            }
            return false;
        }
        //check for valid password (or optional - to work with input but also not fail if password not required)

        public static boolean isPassword(String pass, boolean optional) {
            // When not optional, an empty password is rejected. A null password fails on isEmpty.
            if (optional && pass.isEmpty()) {
                return true;
            }
            if (pass.isEmpty()) {
                return false;
            }
            // With the underscore excluded below, this leaves 4 to 16 letters or digits. For
            // example, "abc" is too short and "ab_cd" is rejected.
            Pattern p = Pattern.compile("[\\w]{4,16}"); //allowable symbols: word characters, min length - 4, max - 16
            boolean b = pass.matches(p.pattern());
            b = b && !pass.contains("_"); //underscore is not allowed
            return b;
        }
        //check for valid password for Service Mode
        public static boolean isServiceModePassword(String pass) {
            Pattern p = Pattern.compile("[\\w]{4,6}"); //allowable symbols: word characters, min length - 4, max - 6

            boolean b = pass.matches(p.pattern());
            b = b && !pass.contains("_"); //underscore is not allowed
            return b;
        }

        private static boolean isPort(String port) {
            try {

                int p = Integer.parseInt(port);
                // Accepts 0 to 65535.
                if (p <= -1 || p >= 65536) {
                    return false;
                }
                return true;
            }
            catch (NumberFormatException ex) {
                MainWindow.log(ex);
                return false;
            }
        }

        public static boolean isIP(String ip, boolean optional) {
            // An empty value is accepted only when optional. A null value fails on isEmpty.
            if (optional && ip.isEmpty()) {
                return true;
            }
            return isIP(ip);
        }

        public static boolean isPort(String port, boolean optional) {
            if (optional && port.isEmpty()) {
                return true;
            }
            return isPort(port);
        }

        /**
         * Accepts any int, including zero and negatives.
         */
        static boolean isSeconds(String seconds) {
            try {
                Integer.parseInt(seconds);
                return true;
            }
            catch (NumberFormatException ex) {
                MainWindow.log(ex);
                return false;
            }
        }

        public static boolean isPhone(String number, boolean optional) {
            if (number.trim().isEmpty()) {
                return optional; //empty number is valid if optional parameter is true (optional,not mandatory)
            }
            // The check uses the untrimmed value, so a leading space fails here.
            if (number.charAt(0) != '+') {
                return false;
            }

            String numberCut = number.substring(1);

            if (numberCut.length() > 19) {
                return false; //numbers with more digits than 19 are not allowed
            }
            // The digits after '+' must number 1 to 19 when optional, and 2 to 19 otherwise.
            if (optional) {
                if (numberCut.length() < 1) {
                    return false;
                }
            }
            else {
                if (numberCut.length() < 2) {
                    return false;
                }
            }

            try {
                // Nineteen-digit values above Long.MAX_VALUE fail to parse and are rejected.
                Long.parseLong(numberCut); //number must be fully digital without letters or symbols

                return true;
            }
            catch (NumberFormatException ex) {
                MainWindow.log(ex);
                return false;
            }
        }

        //for a single time checks the hour and minute ranges, for a periodic one the first value must exceed the second
        static boolean isTime(String h, String m, boolean periodic) {
            int hour;
            int minute;
            try {
                hour = Integer.parseInt(h);
                minute = Integer.parseInt(m);
            }
            catch (NumberFormatException e) {
                MainWindow.log(e);
                return false;
            }
            if (!periodic) {
                return minute >= 0 && minute < 60 && hour >= 0 && hour < 24;
            }
            // No range is checked here. For example, 5 and 3 pass, 3 and 5 fail, and negatives
            // pass if the first is larger.
            return hour > minute;
        }
}
