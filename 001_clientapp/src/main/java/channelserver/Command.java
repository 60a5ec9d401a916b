/*
 * Holds the request sign, the numeric command identifiers (several paired with an older second
 * value) and three checks on a device's answer text. All three checks first require the answer to
 * begin with '%'. One then matches an echo of the settings query, one inspects the last byte, and
 * one looks at the first character alone.
 */
package channelserver;

import java.nio.charset.StandardCharsets;

public class Command {
	public final static byte REQUESTSIGN    = (byte)0x40;  		// @
	public final static int SETGPIOID 		= 1;					// $set_gpio
	public final static int SETDCDID 		= 2; 					// $set_dcd
	public final static int SETDSRID 		= 3;					// $set_dsr
	public final static int SETCTSID 		= 4;					// $set_cts
	public final static int SETRIID 		= 5;					// $set_ri
	public final static int GETGPIOID 		= 6;					// $get_gpio
	public final static int GETCOMID 		= 7;					// $get_com
	public final static int GPIOCHANGEID	= 8;					// GPIO_CHANGE
	public final static int GPIOCHANGEID_OLD= 88;					// Legacy value
	public final static int ADCPERIODVOLTID	= 9; 					// ADC_PERIOD_VOLT
	public final static int ADCPERIODVOLTID_OLD	= 99; 				// Legacy value
	public final static int ADCPERIODCURID	= 10;					// ADC_PERIOD_CUR
	public final static int ADCPERIODCURID_OLD	= 100;				// Legacy value
	public final static int ADCCHANGEVOLTID	= 11;					// ADC_CHANGE_VOLT
	public final static int ADCCHANGEVOLTID_OLD	= 111;				// Legacy value
	public final static int ADCCHANGECURID 	= 12;					// ADC_CHANGE_CUR
	public final static int ADCCHANGECURID_OLD 	= 122;				// Legacy value
	public final static int COMCHANGEID		= 13;					// COM_CHANGE
	public final static int CSQID			= 14;					// CSQ
	public final static int USSDID			= 21;					// Ussd code request
	public final static int LBSID			= 15; 					// LBS
	public final static int TEMPID			= 16; 					// TEMP
	public final static int IPRID			= 17; 					// IP
	public final static int SIMID			= 18; 					// Sim
	public final static int WAITID			= 19; 					// Question despite
	public final static int DELCOUNTERID	= 20; 					// Clear SMS count
	/**
	 * The query text ends in a carriage return (0x0d); isErrorPassSetAns looks for this same
	 * sequence right after '%'.
	 */
	private final static String  GETALLSETTINGS      = "$sets?" + (char)0x0d;
	private final static byte ERRORSIGN     = (byte)0x25;  		// %

	/**
	 * True only for '%', then "$sets?", a carriage return, then the 0x04 character, in that order
	 * at the very start. An empty answer gives false, since startsWith does not throw.
	 */
	public static boolean isErrorPassSetAns(final String ans){
		return ans.startsWith("%$sets?" + (char)0x0d + (char) 0x04);
	}

	/**
	 * charAt(0) throws StringIndexOutOfBoundsException on an empty answer. Otherwise the answer is
	 * encoded as UTF-8 and only its last byte is tested: "%x" followed by char 3 gives bytes 25 78
	 * 03, so true.
	 */
	public static boolean isUnknownCommandError(final String ans){
		if(ans.charAt(0) != '%'){
			return false;
		}
		final byte[] bytes = ans.getBytes(StandardCharsets.UTF_8);
		return (bytes[bytes.length - 1] == 3);
	}

	/**
	 * Like isUnknownCommandError, this throws on an empty string, because charAt(0) is read before
	 * any length check.
	 */
	public static boolean isErrorAnswer(String mes){
		return (mes.charAt(0) == '%');
	}

}
