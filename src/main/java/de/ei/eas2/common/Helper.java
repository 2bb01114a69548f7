package de.ei.eas2.common;

import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.GuiMain;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Helper
 */
public class Helper {
	private static DecimalFormat df2 = new DecimalFormat("00");
	private static DecimalFormat df3 = new DecimalFormat("000");
	private static java.util.TimeZone tz = null;
	private static Sound beepSound = null;

	public static void sleep(long s) {
		// Interruption is swallowed and the interrupt flag is not restored.
		long millis = s * 1000;
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {				
		}		
	}
		
	/**
	 * Sleeps in steps of at most 5 seconds and checks stopRequest after each step, so a stop takes
	 * effect within about 5 seconds; e.g. s=12 sleeps 5, 5, 2.
	 */
	public static void sleep(long s, Bool stopRequest) {
		int count = 0;
		while (count < s) {
			if ((s - count) < 5) {
				sleep(s - count);
			} else {
				sleep(5);
			}
			count += 5; 
			if (stopRequest.booleanValue()) return;
		}
	}
		
	/**
	 * Format yyyyMMddHHmmss-SSS, e.g. 20240102030405-007; used to build trace file names.
	 */
	public static String genTimeStamp() {
		GregorianCalendar cal = new GregorianCalendar();
		return 
			cal.get (Calendar.YEAR) +
			df2.format(cal.get (Calendar.MONTH) + 1) + 
			df2.format(cal.get (Calendar.DAY_OF_MONTH)) + 
			df2.format(cal.get (Calendar.HOUR_OF_DAY)) +
			df2.format(cal.get (Calendar.MINUTE)) + 
			df2.format(cal.get (Calendar.SECOND)) + 
			"-" + df3.format(cal.get (Calendar.MILLISECOND));
	}
	
	public static String genSQLTimeStamp() {
		GregorianCalendar cal = new GregorianCalendar();
		return 
			cal.get (Calendar.YEAR) + "-" +
			df2.format(cal.get (Calendar.MONTH) + 1) + "-" + 
			df2.format(cal.get (Calendar.DAY_OF_MONTH)) + " " +
			df2.format(cal.get (Calendar.HOUR_OF_DAY)) + ":" +
			df2.format(cal.get (Calendar.MINUTE)) + ":" + 
			df2.format(cal.get (Calendar.SECOND)) + "." + 
			df3.format(cal.get (Calendar.MILLISECOND));
	}
	
	public static String today() {
		GregorianCalendar cal = new GregorianCalendar();
		return 
			cal.get (Calendar.YEAR) + "-" +
			df2.format(cal.get (Calendar.MONTH) + 1) + "-" + 
			df2.format(cal.get (Calendar.DAY_OF_MONTH));
	}

	/**
	 * Age in whole minutes, truncated; a future timestamp gives a negative value.
	 */
	public static int calculateAge(Timestamp ts) {
		long millis = ts.getTime();
		long now = System.currentTimeMillis();
	    return (int) ((now - millis) / 1000 / 60);
	}
	
	public static String getTimeZone() {
		if (tz == null) {
			tz = java.util.TimeZone.getDefault();	
		}
		return tz.getDisplayName(
				tz.inDaylightTime(new java.util.Date()), java.util.TimeZone.LONG);
	}
	
	public static String getTimeZoneID() {
		if (tz == null) {
			tz = java.util.TimeZone.getDefault();	
		}
		return tz.getID();
	}	
	
	public static String getTimeZoneFromId(String id) {
		var tmp = TimeZone.getTimeZone(id);
		return tmp.getDisplayName(
				tmp.inDaylightTime(new java.util.Date()), java.util.TimeZone.LONG);
	}
	
	/**
	 * Includes DST only if it is in effect now, e.g. CET in summer gives (3600000+3600000)/1000 =
	 * 7200.
	 */
	public static int getUTCOffsetSeconds() {
		if (tz == null) {
			tz = java.util.TimeZone.getDefault();	
		}
		boolean dst = tz.inDaylightTime(new Date());
		return (tz.getRawOffset() + (dst ? tz.getDSTSavings() : 0)) / 1000;
	}
	
	/*
	 * Takes a date in yyyy-mm-dd format and returns the date+time
	 * 
	 * Adjusts the date by +-offsetHours. One day is supposed to have 
	 * 24 hours. 
	 * 
	 * If tzAdjust: The date+time is considered to be in the client's
	 * timezone and will be adjusted for the server's timezone using 
	 * GuiMain.getClientServerTimeOffset() result. 
	 */
	public static String adjustDate(String date, int offsetHours, boolean tzAdjust) {
		// Timestamp.valueOf throws IllegalArgumentException if date is not yyyy-mm-dd.
		Timestamp ts = Timestamp.valueOf(date + " 00:00:00.0");
		long millis = ts.getTime();
		// 3600L forces long arithmetic so large offsets cannot overflow int.
		millis += offsetHours * 3600L * 1000;
		if (tzAdjust) {
			// The client-server offset is taken in seconds and subtracted to shift client time to
			// server time.
			millis -= (GuiMain.getClientServerTimeOffset() * 1000);
		}
		ts.setTime(millis);
		return ts.toString();
	}
	
	public static void beep() {
		loadBeepSound();
		beepSound.play();
	}
	
	public static void loadBeepSound() {
		if (beepSound != null) {
			return;
		}
		beepSound = new Sound("support/sound/ei_beep.wav");
	}
	
	public static String getMessageOrName(Exception e) {
		return ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage());
	}
	
	/**
	 * If on receive a command is configured, we want to process that command 
	 * before sending of the asynchronous MDN. Thus we postpone sending of 
	 * asynchronous MDNs until the command is executed. 
	 */	
	public static boolean postponeAsyncMdnUntilCommandExecution(Partner p) {
		if (p == null) return false;
		if (!PropertyReader.isCommandOnReceiveActive()) return false; 
		if (!PropertyReader.isCommandPostponeAsyncMdn()) return false;
		if (p.getCmdOnRecv() == 0) return false;
		return true;
	}
	
	/**
	 * Only an unsupported charset falls back to ISO-8859-1; an illegal or null name still throws.
	 */
	public static Charset getCharsetForName(String name) {
		Charset cs;
		try {
			cs = Charset.forName(name);
		} catch(UnsupportedCharsetException e) {
			cs = Charset.forName("ISO-8859-1");
		}
		return cs;
	}
	

	/* 
	 * If specified in properties, certain strings shall only contain ASCII
	 * characters. 
	 * 
	 * This method checks a string for ASCII-compatibility:
	 * - It encodes the string to US-ASCII bytes. 
	 * - It decodes these bytes back to a string.
	 * - If result is the same as the input, then the input does not contain
	 *   any non-ASCII characters.
	 */
	public static boolean isAsciiCompatible(String str) {
		if (str == null) return true;
		if (!PropertyReader.isInterfaceOutForceAscii()) {
			return true;
		}
		// .getBytes(StandardCharsets.US_ASCII) replaces every character
		// outside US-ASCII by the charset's default replacement
		String ascii = new String(
				str.getBytes(StandardCharsets.US_ASCII),
				StandardCharsets.US_ASCII
				);		
		return ascii.equals(str);
	}

	
	/**
	 * Throws NullPointerException on a null str.
	 */
	public static String leftstring(String str, int len) {
		if (str.length() > len) {
			return str.substring(0, len);
		}
		return str;
	}
	
	public static String removeDoubleQuotes(String str) {
		if (str != null) {
			// A single quote character alone matches both tests; it then becomes an empty string
			// without error.
			if (str.startsWith("\"") && str.endsWith("\"")) {
				str = str.substring(0, str.length()-1);
				str = str.substring(1);
			}
		}
		return str;
	}

	public static String escapeSingleQuotes(String str) {
		if (str != null) {
			// Doubles each single quote, e.g. O'Neil becomes O''Neil, as needed for SQL string
			// literals.
			return str.replaceAll("'", "''");
		}
		return str;
	}
	
	public static String collectionToDelimitedString(Collection<String> collection, String delimiter) {
		StringBuffer result = new StringBuffer();
		// The delimiter goes only between elements; empty elements still get one, e.g. [a,"",b]
		// with "," gives "a,,b".
		collection.forEach(s -> appendWithOptionalDelimiter(result, s, delimiter));
		return result.toString();
	}
	
	private static void appendWithOptionalDelimiter(StringBuffer result, String text, String delimiter) {
		if (result.length() > 0) {
			result.append(delimiter);
		}
		result.append(text);
	}

	/**
	 * Helper function to get the coreID inside a <>,
	 * e.g. extracts id@host.example out of <id@host.example>
	 */
	public static String getCoreId(String idWithSharpBrackets){
		// Only the leading "<" is checked; the last character is dropped whatever it is.
		if (idWithSharpBrackets.length() > 0 && idWithSharpBrackets.substring(0, 1).equals("<")) {
			return idWithSharpBrackets.substring(1, idWithSharpBrackets.length()-1);
		}
		return idWithSharpBrackets;
	}

	public static String base64encode(String s) {
		if (s == null) return null;
		try {
			return (new String(Base64.getEncoder().encode(s.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			/* should never occur */
		}
		return s;
	}

	public static String base64decode(String s) {
		if (s == null) return null;
		try {
			// s.getBytes() uses the platform charset; base64 text is ASCII so this does not
			// matter. Invalid base64 throws IllegalArgumentException.
			return new String(Base64.getDecoder().decode(s.getBytes()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			/* should never occur */
		}
		return s;
	}
}
