package tangram.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pomocne funkcie pre aplikacie.
 */
public final class TngUtilities {
	public static String applicationTitle = null;
	/* for logging with date&time */
	public static String applicationFull = null;
	public static String exceptionLog = "log/error.log";

	private TngUtilities() {
	}
	
	public static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private static final SimpleDateFormat fmtDateTime = new SimpleDateFormat(DATETIME_FORMAT);
	
	public static String dateTimeToStr(Date date) {
		if (date == null) {
			return null;
		}
		// fmtDateTime is shared with dateTimeToStr(long), so it is used under the same lock.
		synchronized (TngUtilities.fastDate) {
			return fmtDateTime.format(date);
		}
	}
	
	/* for intensive use of dateTimeToStr(long) */
	private static final Date fastDate = new Date();

	public static String dateTimeToStr(long millis) {
		return dateTimeToStr(millis, fmtDateTime);
	}
	
	/* Synchronizovane cez zdielany objekt fastDate; pre 0 vrati null */
	public static String dateTimeToStr(long millis, SimpleDateFormat sdf) {
		if (millis == 0) {
			return null;
		}
		// The shared Date is guarded so that concurrent callers cannot overwrite each other's time
		// before it is formatted.
		synchronized (TngUtilities.fastDate) {
			TngUtilities.fastDate.setTime(millis);
			return sdf.format(TngUtilities.fastDate);
		}
	}
	
	/**
	 * Lava cast textu. Pre null hodnotu vrati null, nie "".
	 * 
	 * @param str text pre kratenie.
	 * @param len dlzka, na ktoru sa to krati.
	 * @return text skrateny na dlzku len; ak je kratsi, vrati ho cely.
	 */
	public static String strLeft(String str, int len) {
		if (str == null) {
			return null;
		}
		// A len at or beyond the text's length returns str itself.
		if (str.length() < len) {
			return str;
		}
		return str.substring(0, len);
	}
	
	public static boolean isEmpty(String value) {
		// True for null, for "" and for text made only of whitespace.
		return !((value != null) && !value.trim().isEmpty());
	}
	
	/* 0..F */
	public static int hexCharTo(char hex) throws NumberFormatException {
		// Only uppercase digits are accepted, so a lowercase 'a' throws.
		if ((hex >= '0') && (hex <= '9')) {
			return (hex - '0');
		} else if ((hex >= 'A') && (hex <= 'F')) {
			return (hex - 'A' + 10);
		} else {
			throw new NumberFormatException();
		}
	}
	
	/**
	 * 2 hex znaky, hex[2] (0-255)
	 */
	public static int hexCharsToByte(char[] src) throws NumberFormatException {
		int value = hexCharTo(src[0]);
		// {'1','F'} gives 1*16 + 15 = 31.
		value = (value << 4) + hexCharTo(src[1]);
		return value;
	}

	/* 0..F */
	public static char hexCharFrom(int i) {
		i &= 0x0F;
		if (i <= 9) {
			return (char) ('0' + i);
		} else {
			return (char) ('7' + i); // '7' + 10 = 'A'
		}
	}
	
	/**
	 * 2 hex znaky, dest[2] (0-255)
	 */
	public static void hexCharsFromByte(int i, char[] dest) {
		// Only the low 8 bits are written: 0x1F gives '1','F'.
		dest[0] = hexCharFrom(i >>> 4);
		dest[1] = hexCharFrom(i >>> 0);
	}

	/**
	 * 4 hex znaky, dest[4] (0-65535)
	 */
	public static void hexCharsFromWord(int i, char[] dest) {
		// 10 gives "000A", and values above 65535 keep only their low 16 bits.
		dest[0] = hexCharFrom(i >>> 12);
		dest[1] = hexCharFrom(i >>> 8);
		dest[2] = hexCharFrom(i >>> 4);
		dest[3] = hexCharFrom(i >>> 0);
	}
	
	/**
	 * Text popisu exception. Ak je sprava kratka alebo chyba, vrati toString().
	 */
	public static String exceptionText(Throwable e) {
		if (e==null) {
			return null;
		}
		String text = (e.getMessage() == null ? null : e.getMessage().trim());
		// Messages of 16 characters or fewer fall back to toString(), which adds the class name.
		if ((text != null) && (text.length() > 16)) {
			return text;
		}
		return e.toString();
	}

	public static void exceptionLog(Throwable e) {
		TngUtilities.errorLog(exceptionDetails(e));
	}
	
	/**
	 * Vrati vypis zasobnika exception ako text.
	 */
	public static String exceptionDetails(Throwable e) {
		if (e==null) {
			return null;
		}
		try {
			StringWriter cs = new StringWriter();
			e.printStackTrace(new PrintWriter(cs));
			return cs.toString();
		} catch (Throwable x) {
			// vypis zasobnika poskodenej exception moze zlyhat
			return exceptionCorruptedToString(e);
		}
	}
	
	private static String exceptionCorruptedToString(Throwable e) {
		String name = e.getClass().getName();
		return name + " (corrupted exception, no more information possible)";
	}

	private static String lastTextLogged;
	private static int lastTextRepeat = 0;
	private static final Object errorLock = new Object();

	/**
	 * Zapis chyby do System.err i do suboru. Opakovany text zapise skratene.
	 */
	public static synchronized void errorLog(String text) {
		if (text == null) {
			return;
		}
		synchronized (errorLock) {
			if (text.equals(lastTextLogged)) {
				// Identical consecutive texts are written once in full, then as short "-||- n"
				// lines with n from 1 to 101. Further repeats are dropped until a different text
				// arrives.
				if (lastTextRepeat > 100) {
					return;
				}
				text = dateTimeToStr(new Date()) + " -||- " + (++lastTextRepeat);
			} else {
				lastTextRepeat = 0;
				lastTextLogged = text;
				// The first occurrence gets the date, applicationFull and the full text.
				// applicationFull prints as "null" while unset.
				text = dateTimeToStr(new Date()) + " " + applicationFull + "\n" + text + "\n";
			}
			System.err.println(text);
			strAppendToFileSilent(TngUtilities.exceptionLog, text);
		}
	}
	
	public static void strAppendToFileSilent(String fileName, String textToWrite) {
		PrintStream out = null;
		try {
			File file = new File(fileName);
			File dir = file.getParentFile();
			// Never throws; errors go to System.err. Text is appended, and the file is created if
			// missing.
			if ((dir != null) && (!dir.isDirectory())) {
				if (!dir.mkdirs()) {
					System.err.println("Can't add text to file " + fileName + ": Error when create directory");
					return;
				}
			}
			out = new PrintStream(new FileOutputStream(file, true));
			out.println(textToWrite);
		} catch (Throwable e) {
			System.err.println("Can't add text to file " + fileName + ": " + e.toString());
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Prevod textu na cislo.
	 * 
	 * @return cislo, alebo defValue ak je text prazdny alebo nie je cislo
	 */
	public static int strToInt(String value, int defValue) {
		// No trimming is done, so " 5" yields defValue.
		if ((value == null) || value.isEmpty()) {
			return defValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (Throwable e) {
			return defValue;
		}
	}
	
	/**
	 * Vrati pocet znakov div v zadanom stringu.
	 * 
	 * @return ak je null, tak 0
	 */
	public static int strCharCount(String str, char div) {
		if (str == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0, l = str.length(); i < l; i++) {
			if (str.charAt(i) == div) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Rozdeli text podla oddelovaca div.
	 * 
	 * @return items[N] alebo null ak je <code>str</code> null
	 */
	public static String[] strTokenize(String str, char div) {
		if (str == null) {
			return null;
		}
		int count = strCharCount(str, div);
		// There is one item more than dividers: "a,,b" gives {"a","","b"}, and ",a," gives
		// {"","a",""}.
		String[] items = new String[count + 1];
		if (count == 0) {
			items[0] = str;
			return items;
		}
		int offset = 0;
		for (int i = 0, l = str.length(), c = 0; (i < l) && (count > 0); i++) {
			if (str.charAt(i) == div) {
				items[c++] = str.substring(offset, i);
				offset = i + 1;
				count--;
			}
		}
		items[items.length-1] = str.substring(offset);
		return items;
	}

}
