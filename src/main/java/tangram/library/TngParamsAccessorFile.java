package tangram.library;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Stores parameters as a text file made of [path] section lines, key=value lines and # comment
 * lines. Values are escaped by encodeValue() and read back by decodeValue().
 */
public class TngParamsAccessorFile implements TngParams.TngParamsAccessor {
	/**
	 * Konkretny subor s parametrami.
	 */
	private File file;

	private boolean backup = true;

	private static final char COMMENT_CHAR = '#';
	/**
	 * saveLines() tests for COMMENT_CHAR where COMMENT_DIV was written, so the two must stay
	 * equal.
	 */
	private static final char COMMENT_DIV = '#';
	private static final char PATH_DIV = '\t';
	private static final char HEX_BEFORE = '<'; // 0x00-0x1F
	private static final char HEX_AFTER = '>';
	
	/**
	 * Nastavenie mena suboru v predvolenom priecinku (getDefaultPath()).
	 */
	public void setName(String name) {
		String path = getDefaultPath();
		setFile(new File(path, name));
	}
	
	public String getName() {
		return (file == null ? null : file.getName());
	}

	/**
	 * Nastavenie suboru.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}
	
	/**
	 * Pri zapise ulozi dany subor ako .bak a zapise novy.
	 */
	public void setBackup(boolean value) {
		this.backup = value;
	}

	public boolean getBackup() {
		return this.backup;
	}

	/**
	 * Nacitanie hodnot zo suboru do plochej struktury s klucmi v tvare
	 * asdf/dd/name1.
	 */
	public void load(TngParams params) throws Exception {
		// Only this object's subtree is cleared and refilled, so loading through a sub-object
		// leaves the rest of the shared table as it was. A missing file leaves the subtree empty.
		params.clear();
		if (!file.exists()) {
			return;
		}
		BufferedReader streamIn = null;
		try {
			StringBuilder name = new StringBuilder(64);
			StringBuilder value = new StringBuilder(64);
			// Lines before any [section] belong to path "/", which only a root with an empty name
			// accepts.
			String path = "/"; // Toto je meno objektu: ASD/DD
			boolean onPath = params.isOnPath(path);
			streamIn = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = streamIn.readLine()) != null) {
				line = line.trim();
				if ((line.length()==0) || (line.charAt(0) == COMMENT_CHAR)) {
					continue;
				}
				if (analysePath(line, name)) {
					path = name.toString();
					onPath = params.isOnPath(path);
					continue;
				}
				// Kluc=value
				if (onPath && analyseNameAndValue(line, name, value)) {
					decodeValue(value);
					// Vlozi priamo do pola
					params.setFullNameValue(path + name.toString(), value.toString());
				}
			}
		} finally {
			streamCloseSafe(streamIn);
		}
	}

	/**
	 * Zapise parametre do suboru. Polozky mimo cesty parametrov a komentare
	 * z povodneho suboru zachova.
	 */
	public void save(TngParams params) throws Exception {
		BufferedReader streamIn = null;
		BufferedWriter streamOut = null;
		createDirsForFile(this.file);
		try {
			ArrayList<String> lines = new ArrayList<String>(128);
			if (file.exists()) {
				streamIn = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				// From the old file only comments and entries outside this object's path are kept,
				// still encoded as read. Entries on the path come from memory through the second
				// appendLines below, so memory changes outside the path are not written.
				appendLines(lines, streamIn, params);
				// Closed before the rename and rewrite, so the file is not held open while it is
				// moved.
				streamCloseSafe(streamIn);
			}
			if (this.backup) {
				// Rename failures are only printed, and the file is overwritten anyway.
				renameToBackup(file);
			}
			appendLines(lines, params);
			String[] l = lines.toArray(new String[0]);
			// Lines have the form path TAB key=value or path TAB #NNNN comment. Sorting groups
			// them by path. TAB sorts below printable characters, so "A/" lines come before "A/B/"
			// lines. The four hex digits keep comments in their original order, ahead of keys that
			// start with a letter or digit.
			Arrays.sort(l);
			streamOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			saveLines(l, streamOut);
			// Closed here so that flush errors propagate; the second close in finally then does
			// nothing.
			streamOut.close();
		} finally {
			streamCloseSafe(streamOut);
			streamCloseSafe(streamIn);
		}
	}
	
	/**
	 * Do lines prida nacitane riadky zo suboru, vzdy v tvare cesta[TAB]riadok.
	 * Prida komentare a polozky, ktore nie su na ceste parametrov.
	 * 
	 * @param streamIn citaci stream povodneho suboru.
	 */
	private void appendLines(ArrayList<String> lines, BufferedReader streamIn, TngParams params) throws Exception {
		StringBuilder buffer = new StringBuilder(64);
		StringBuilder key = new StringBuilder(64);
		StringBuilder value = new StringBuilder(64);
		String path = "/"; // Toto je meno objektu: ASD/DD
		boolean onPath = params.isOnPath(path);
		int commentNumber = 0;

		// Riadky sa ukladaju do pola a pole sa nasledne utriedi
		String line;
		while ((line = streamIn.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			} else if (analysePath(line, buffer)) {
				// Numbering restarts at each section, since the path already keeps sections apart
				// in the sort.
				commentNumber = 0;
				path = buffer.toString();
				onPath = params.isOnPath(path);
				continue;
			} else if (line.charAt(0) == COMMENT_CHAR) {
				commentNumber++;
				appendLinesComment(lines, path, line, commentNumber, buffer);
				continue;
			}
			// Kluc=value
			if (!onPath && analyseNameAndValue(line, key, value)) {
				// Passed unencoded because text read from the file is already in its encoded form.
				appendLinesKeyAndValue(lines, path, key.toString(), value.toString(), buffer, false);
			}
		}
	}
	
	private void appendLinesComment(ArrayList<String> lines, String path, String comment, int commentNumber, StringBuilder buffer) {
		char[] num = new char[4];
		TngUtilities.hexCharsFromWord(commentNumber, num);
		buffer.setLength(0);
		buffer.append(path);
		buffer.append(PATH_DIV);
		buffer.append(COMMENT_DIV);
		buffer.append(num);
		buffer.append(comment);
		lines.add(buffer.toString());
	}

	private void appendLinesKeyAndValue(ArrayList<String> lines, String path, String key, String value, StringBuilder buffer, boolean encode) {
		buffer.setLength(0);
		buffer.append(path);
		buffer.append(PATH_DIV);
		buffer.append(key);
		buffer.append('=');
		if (encode) {
			encodeValue(buffer, value);
		} else {
			buffer.append(value);
		}
		lines.add(buffer.toString());
	}

	private void appendLines(ArrayList<String> lines, TngParams params) {
		StringBuilder buffer = new StringBuilder(64);
		for (Enumeration<String> e = params.params.keys(); e.hasMoreElements(); ) {
			String fullname = e.nextElement();
			if (params.isOnPath(fullname)) {
				// Split at the last '/': "Test/Sub1/Darcek1" gives path "Test/Sub1/" and key
				// "Darcek1". A key holding '/' therefore lands in a deeper section.
				int slash = fullname.lastIndexOf('/');
				String path = fullname.substring(0, slash + 1);
				String key = fullname.substring(slash + 1);
				String value = params.params.get(fullname);
				// Encoded here because values in memory are raw text.
				appendLinesKeyAndValue(lines, path, key, value, buffer, true);
			}
		}
	}
	
	/**
	 * Riadky su uz zoradene v tvare cesta[TAB]kluc=value. Pri zmene cesty
	 * zapise [cesta], potom zapise riadok bez cesty a oddelovaca.
	 */
	private void saveLines(String[] lines, BufferedWriter streamOut) throws Exception {
		String path = "";
		int x = 0;
		for (int i=0; i<lines.length; i++) {
			String line = lines[i];
			x = line.indexOf(PATH_DIV);
			if ((path.length() != x) || !line.startsWith(path)) {
				path = line.substring(0, x);
				savePathName(path, streamOut);
			}
			x++;
			if (line.charAt(x) == COMMENT_CHAR) {
				x += (1 + 4); // preskoci oddelovac a 4 hex cislice poradia komentara
			}
			streamOut.write(line, x, line.length() - x);
			streamOut.newLine();
		}
	}
	
	private void savePathName(String path, BufferedWriter streamOut) throws Exception {
		// Path "/" gets no header, so its lines are written headerless. Since '/' sorts before
		// digits and letters, they usually come first, where load() assigns them to "/" again.
		if (path.length() <= 1) {
			return;
		}
		streamOut.newLine();
		streamOut.write('[');
		// The trailing '/' is dropped: "Test/Sub1/" is written as [Test/Sub1].
		streamOut.write(path, 0, path.length() - 1);
		streamOut.write(']');
		streamOut.newLine();
	}
	
	/**
	 * Zabezpeci, aby existoval priecinok, do ktoreho sa subor zapisuje.
	 * 
	 * @throws Exception ak nie je mozne vytvorit priecinok
	 */
	private void createDirsForFile(File f) throws Exception {
		String path = f.getParent();
		// A bare file name has no parent and is written relative to the working directory.
		if ((path == null) || (path.length() == 0)) {
			return;
		}
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new Exception("Nie je možné vytvoriť adresár " + dir.getAbsolutePath());
		}
	}
	
	/**
	 * Analyzuje riadok len ak je v tvare [xx/aa/iuoi]. Ak je ok, vrati true a
	 * nastavi buffer na xx/aa/iuoi/, ak nie je ok tak false
	 */
	private boolean analysePath(String line, StringBuilder section) {
		if ((line == null) || (line.length() < 2)) {
			return false;
		}
		if (line.charAt(0) != '[') {
			return false;
		}
		int length = line.length() - 1;
		// The closing ']' is optional, so "[abc" is accepted. "[ ]" is rejected, and the line is
		// then tried as key=value.
		if (line.charAt(length) == ']') {
			length--;
		}
		line = line.substring(1, length + 1).trim();
		if (line.length() == 0) {
			return false;
		}
		section.setLength(0);
		section.append(line);
		section.append('/');
		return true;
	}
	
	/**
	 * Pokusi sa analyzovat riadok v tvare nazov=hodnota.
	 * 
	 * @return true ak je analyza ok, potom je v name nazov a vo value hodnota
	 */
	private boolean analyseNameAndValue(String line, StringBuilder name, StringBuilder value) {
		int eq = line.indexOf('=');
		// An '=' at index 0 rejects the line; a one-character key such as "a=1" is accepted.
		if (eq < 1) {
			return false;
		}
		String n = line.substring(0, eq).trim();
		if (n.length() == 0) {
			return false;
		}
		String v = line.substring(eq + 1).trim();
		name.setLength(0);
		name.append(n);
		value.setLength(0);
		value.append(v);
		return true;
	}
	
	/**
	 * Kodovanie textu pre bezpecny zapis do suboru. Ak text zacina alebo konci
	 * medzerou alebo znakom ", da ho do uvodzoviek.
	 */
	private void encodeValue(StringBuilder buff, String value) {
		char[] hex = new char[2];
		int l = value.length();
		if (l==0) {
			return;
		}
		char ch = value.charAt(0);
		char last = value.charAt(l - 1);
		// Load trims each value, so leading or trailing spaces survive only inside quotes. A
		// boundary '"' is quoted too, so that decoding strips the added quotes rather than the
		// value's own.
		boolean enclose = (ch == ' ') || (ch == '"') || (last == ' ') || (last == '"');
		if (enclose) {
			buff.append('"');
		}
		for (int i=0; i<l; i++) {
			ch = value.charAt(i);
			if (ch == '\\') {
				buff.append("\\\\");
			} else if (ch == '\n') {
				buff.append("\\n");
			} else if (ch < ' ') {
				buff.append("\\");
				buff.append(HEX_BEFORE);
				TngUtilities.hexCharsFromByte(ch, hex);
				buff.append(hex);
				buff.append(HEX_AFTER);
			} else {
				buff.append(ch);
			}
		}
		if (enclose) {
			buff.append('"');
		}
	}
	
	/**
	 * Dekodovanie textu nacitaneho zo suboru. Odstrani uvodzovky na
	 * zaciatku i konci a \\ => \ a \n EOL atd.
	 */
	private void decodeValue(StringBuilder value) {
		char[] hex = new char[2];
		int i2;
		// Decodes in place. Every output char consumes at least one input char, so out never
		// passes i.
		int out = 0;
		int lastIndex = value.length() - 1;
		char ch;
		for (int i=0; i<value.length(); i++) {
			ch = value.charAt(i);
			if ((ch == '"') && (i == 0)) {
				continue;
			}
			if ((ch == '\\') && (i < lastIndex)) {
				// znak za spatnou lomkou
				char next = value.charAt(i+1);
				if (next == '\\') {
					ch = '\\';
					i++;
				} else if (next == 'n') {
					ch = '\n';
					i++;
				} else if (next == HEX_BEFORE) {
					i2 = tokenHex(value, hex, i + 1);
					// hex[0] stays '\0' for an invalid token, because no valid hex digit is '\0';
					// the backslash is then kept literally. Unknown escapes and a final backslash
					// are kept the same way.
					if (hex[0] != 0) {
						ch = (char) TngUtilities.hexCharsToByte(hex);
						// i2 is the index after '>', and the loop's i++ moves there.
						i = i2 - 1;
					}
				}
			}
			value.setCharAt(out++, ch);
		}
		// The closing quote is removed only at the very end, after decoding.
		if ((out > 0) && (value.charAt(out-1) == '"')) {
			out--;
		}
		value.setLength(out);
	}
	
	/**
	 * Od indexu index vyberie 4 znaky v tvare <HH> (0<=H<=F)
	 * 
	 * @param hex vysledok 2-znakoveho hex kodu. Ak to nie je dobre tak '\0'.
	 * @return index, od ktoreho sa dalej pokracuje ak je to ok, inak
	 * vrati hodnotu na vstupe.
	 */
	private int tokenHex(StringBuilder value, char[] hex, int index) {
		hex[0] = 0;
		hex[1] = 0;
		int l = value.length();
		if (l < index + 4) {
			// <HH> = minimalne 4 znaky
			return index;
		}
		if ((value.charAt(index + 0) != HEX_BEFORE) || 
			(value.charAt(index + 3) != HEX_AFTER)) {
			return index;
		}
		// Lowercase digits are accepted by uppercasing, since hexCharsToByte reads only 0-9 and
		// A-F.
		char high = Character.toUpperCase(value.charAt(index + 1));
		char low = Character.toUpperCase(value.charAt(index + 2));
		if (!(((high >= '0') && (high <= '9')) || ((high >= 'A') && (high <= 'F')))) {
			return index;
		}
		if (!(((low >= '0') && (low <= '9')) || ((low >= 'A') && (low <= 'F')))) {
			return index;
		}
		hex[0] = high;
		hex[1] = low;
		return (index + 4);
	}
	
	/**
	 * Uzatvori stream a netreba ziadne try-catch
	 */
	public static void streamCloseSafe(BufferedReader stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// chybu pri zatvarani ignoruje
		}
	}

	/**
	 * Uzatvori stream a netreba ziadne try-catch
	 */
	public static void streamCloseSafe(BufferedWriter stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// chybu pri zatvarani ignoruje
		}
	}

	private void renameToBackup(File file) {
		if ((file == null) || !file.exists()) {
			return;
		}
		// Test.cfg is backed up as Test.cfg.bak, and an older backup is deleted first.
		File bak = new File(file.getAbsolutePath() + ".bak");
		if (bak.exists() && !bak.delete()) {
			System.err.println("Nie je možné zmazať súbor " + bak.getAbsolutePath());
		}
		if (!file.renameTo(bak)) {
			System.err.println("Nie je možné premenovať súbor " + file.getAbsolutePath() + " na " + bak.getName());
		}
	}

	/**
	 * Vrati priecinok pre ulozisko. Na Windows sa vyuziva spolocny priecinok
	 * Application Data a k nemu je pridana cesta Tangram, inak domovsky
	 * priecinok pouzivatela.
	 * 
	 * @return cesta k priecinku
	 */
	private String getDefaultPath() {
		String path = null;
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			try {
				// Zisti priecinok "All Users\Application Data" (HKEY_LOCAL_MACHINE)
				path = TngWindowsRegistry.getKeySz(-2147483646, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common AppData");
				path = path + File.separator + "Tangram";
			} catch (Throwable e) {
				TngUtilities.exceptionLog(e);
			}
		}
		if (path == null) {
			// Default - recommended for LINUX at least
			path = System.getProperty("user.home");
		}
		return path;
	}

	/**
	 * Test zapisu a citania parametrov.
	 */
	public static void main(String[] args) {
		try {
			TngParamsAccessorFile accessor = new TngParamsAccessorFile();
			accessor.setName("Test.cfg");
			System.out.println(accessor.getFile().getAbsolutePath());
			TngParams params = new TngParams("Test", accessor);
			params.load();
			params.getString("Meno", "jozo");
			params.getBoolean("Prihlasovat", true);
			params.getInt("Height2", 9000);
			params.setString("Meno", "anca");
			params.setBoolean("Prihlasovat", false);
			params.setInt("Height2", 200);
			TngParams sub1 = params.getSubParams("Sub1");
			TngParams sub2 = params.getSubParams("Sub2");
			sub1.setBoolean("Darcek1", true);
			System.out.println("Old value Poznamka2" + sub2.getString("Poznamka2"));
			sub2.setString("Poznamka2", "  Poznámôčka dľhá ako to v živote býva\na tiež na viac riadkov a kopec hovadín ako \u20AC?? \\  \r a \t...  ");
			sub2.setBoolean("Darcek2", true);
			sub1.setString("Poznamka1", "bbb");
			params.save();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
