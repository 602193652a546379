package tangram.library;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sifrovanie kratkych textov (napr. hesiel) pre ulozenie do konfiguracie.
 * Zasifrovany text je zapisany ako hex znaky, takze je bezpecny ako hodnota
 * v subore parametrov.
 */
public final class TngCrypt {
	/**
	 * Kluc, ktory drzi trieda sama (8 bajtov staci pre DES).
	 */
	private static final byte[] KEY = { 0x54, 0x61, 0x6E, 0x67, 0x72, 0x61, 0x6D, 0x31 };

	private final String algorithm;

	/**
	 * @param algorithm meno algoritmu JCE, napr. "DES"
	 */
	public TngCrypt(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Zasifruje text (UTF-8) a vrati ho ako hex znaky. Prazdny text ostava prazdny.
	 */
	public String encrypt(String text) throws Exception {
		if ((text == null) || (text.length() == 0)) {
			return "";
		}
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		char[] hex = new char[2];
		StringBuilder result = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			TngUtilities.hexCharsFromByte(data[i], hex);
			result.append(hex);
		}
		return result.toString();
	}

	/**
	 * Desifruje hex znaky z encrypt() spat na text. Prazdny text ostava prazdny.
	 */
	public String decrypt(String text) throws Exception {
		if ((text == null) || (text.length() == 0)) {
			return "";
		}
		char[] hex = new char[2];
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			text.getChars(i * 2, i * 2 + 2, hex, 0);
			data[i] = (byte) TngUtilities.hexCharsToByte(hex);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, new SecretKeySpec(KEY, algorithm));
		return cipher;
	}

}
