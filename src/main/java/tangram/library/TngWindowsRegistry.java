package tangram.library;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * Citanie z Windows registry (len na Windows).
 */
public final class TngWindowsRegistry {

	private TngWindowsRegistry() {
	}

	/**
	 * Precita textovu hodnotu z registry.
	 *
	 * @param hKey hodnota preddefinovaneho korenoveho kluca, napr. -2147483646 (HKEY_LOCAL_MACHINE)
	 * @param key cesta ku klucu
	 * @param valueName meno hodnoty
	 */
	public static String getKeySz(int hKey, String key, String valueName) throws Exception {
		return Advapi32Util.registryGetStringValue(new WinReg.HKEY(hKey), key, valueName);
	}

}
