/*
 * Parses a string of modem commands, each paired with its expected reply, into ATMCommand objects.
 */
package service;

import java.io.IOException;
import java.util.ArrayList;

public class ATMCommand {
    
    public String command;
    public String okAnswer;
    
    /**
     * Escaped because split takes a regular expression and ^ is special; %%% needs no escaping.
     */
    private static final String comSeparator = "\\^\\^\\^";
    private static final String ansSeparator = "%%%";
    
    /**
     * "AT%%%OK" gives command "AT\r" and okAnswer "OK"; anything other than exactly two parts
     * throws.
     */
    private ATMCommand(String s) throws IOException {
        String[] ss = s.split(ansSeparator);
        if (ss.length != 2) {
            throw new IOException("ATMCommand: wrong format");
        }
        this.command = ss[0] + "\r";
        this.okAnswer = ss[1];
    }
    
    static ArrayList getCommandsFromString(String s) throws IOException {
        // Only checks that a separator exists somewhere; each piece is still validated, so one bad
        // piece fails the whole string.
        if (!s.contains(ansSeparator)) {
            throw new IOException("ATMCommand: wrong format");
        }
        
        String[] commands = s.split(comSeparator);
        ArrayList result = new ArrayList(commands.length);
        for (String com : commands) {
            result.add(new ATMCommand(com));
        }
        
        return result;
    }

}
