package tangram.library;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Aplikacna konfiguracia. <br>
 * Ma pole hodnot params, do ktoreho je mozne zapisovat alebo z ktoreho je
 * mozne citat. Z dovodu toho, aby bolo mozne vytvarat pre kazdu "aplikacnu
 * jednotku" vlastne polozky, ktore su len pre tuto jednotku platne, su kluce
 * do pola params vytvarane zaradenim prefixu cesty v tvare nazov/nazov2/nazov3.
 * <br>
 * Pre "aplikacnu jednotku" je vytvarany cez getSubParams() objekt TngParams s
 * prefixovanou cestou - v konstruktore je mozne nastavit nazov root (zakladnej)
 * cesty, z ktorej su potom generovane cesty. <br>
 * Konkretna implementacia nacitavania a/alebo zapisovania parametrov je riesena
 * sprostredkovanim triedy, ktora implementuje rozhranie TngParamsAccessor. Ak
 * je naviazana takato trieda, potom load() a save() cez nu vykonaju
 * nacitanie resp. zapis parametrov. <br>
 * <br>
 * Trieda nie je synchronizovana.
 */
public final class TngParams implements Cloneable {
	/**
	 * Implementations receive the object on which load() or save() was called. It may be a
	 * sub-object sharing its parent's table and accessor.
	 */
	public interface TngParamsAccessor {
		/**
		 * Nacitanie vlastnosti z konfiguracie.
		 * @param params parametre, do ktorych sa uklada.
		 */
		void load(TngParams params) throws Exception;

		/**
		 * Zapis vlastnosti do konfiguracie.
		 * @param params parametre, ktore sa ukladaju do konfiguracie.
		 */
		void save(TngParams params) throws Exception;
	}

	/**
	 * Pole, v ktorom su nacitane vsetky hodnoty. Podparametre z getSubParams()
	 * zdielaju to iste pole.
	 */
	protected Hashtable<String/*fullname*/,String/*value*/> params = new Hashtable<String,String>(128);
	
	/**
	 * Accessor, ak nejaky existuje, na pouzitie v load() a save()
	 */
	protected TngParamsAccessor accessor;
	
	/**
	 * Priznak, ze bol vytvoreny ako root: TngParams(name, accessor)
	 */
	protected boolean isRoot;

	/**
	 * Base path for every FullName, e.g. "ModuleA" or "ModuleB/Sub2"
	 */
	protected String name;

	/**
	 * Base path for every FullName, e.g. "ModuleA/" or "ModuleB/Sub2/"
	 */
	protected String path;
	
	/**
	 * Konstruktor. Bez mena.
	 */
	public TngParams() {
		this("", null);
	}

	/**
	 * Konstruktor. Bez accessora.
	 * 
	 * @param name meno
	 */
	public TngParams(String name) {
		this(name, null);
	}
	
	/**
	 * Konstruktor. 
	 *
	 * @param name meno
	 * @param accessor accessor objekt, ak je, potom sa pouzije na nacitanie a zapis.
	 */
	public TngParams(String name, TngParamsAccessor accessor) {
		// The path always ends with '/': name "Test" gives path "Test/", and a null or empty name
		// gives "/".
		this.isRoot = true;
		this.name = (name != null ? name : "");
		this.path = this.name + "/";
		this.accessor = accessor;
	}

	/**
	 * Vratenie podparametrov, ktore zdielaju ulozisko, ale pri zapise a
	 * nacitani do spolocneho pola params pouzivaju nazvy prefixovane zadanym
	 * menom, ktorym sa rozlisuju od nazvov na urovni tohoto objektu. <br>
	 * Pre prazdne alebo null meno vrati tento objekt.
	 */
	public TngParams getSubParams(String name) {
		if ((name == null) || (name.length() == 0))
			return this;
		// Sub-objects copy the accessor when created, so a later setAccessor() on the parent does
		// not reach them.
		TngParams result = new TngParams();
		result.isRoot = false;
		// Names nest by path: on root "Test", getSubParams("Sub1") gives name "Test/Sub1" and path
		// "Test/Sub1/".
		result.name = this.path + name;
		result.path = result.name + "/";
		// Podparametre pisu do toho isteho pola
		result.params = this.params;
		result.accessor = this.accessor;
		return result;
	}
	
	/**
	 * Nacitanie hodnoty vlastnosti pod menom name, ak nie je, potom null.
	 */
	public String getString(String name) {
		return getString(name, null);
	}
	
	/**
	 * Nacitanie hodnoty vlastnosti pod menom name, ak nie je, potom def_value
	 */
	public String getString(String name, String def_value) {
		String result = getValue(name);
		if (result != null) {
			return result;
		}
		return def_value;
	}

	/**
	 * Nacitanie hodnoty vlastnosti pod menom name.
	 */
	public boolean getBoolean(String name, boolean def_value) {
		String result = getValue(name);
		if ((result == null) || (result.length() == 0)) {
			return def_value;
		}
		// Only the first character counts and it is case sensitive: "True" reads as true, while
		// "true" falls back to def_value.
		switch (result.charAt(0)) {
		case 'T':
			return true;
		case 'F':
			return false;
		default:
			;
		}
		return def_value;
	}

	/**
	 * Nacitanie hodnoty vlastnosti pod menom name.
	 */
	public int getInt(String name, int def_value) {
		String result = getValue(name);
		if ((result == null) || (result.length() == 0)) {
			return def_value;
		}
		try {
			// No trimming is done, so " 5" yields def_value, as does any other parse failure.
			return Integer.parseInt(result);
		}
		catch (Throwable e) {
			return def_value;
		}
	}

	/**
	 * Nacitanie hodnoty vlastnosti pod menom name.
	 */
	public BigDecimal getBigDecimal(String name, BigDecimal def_value) {
		String result = getValue(name);
		if (result == null) {
			return def_value;
		}
		// An empty stored value means null, matching setBigDecimal(null), which writes "".
		if (result.length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(result);
		}
		catch (Throwable e) {
			return def_value;
		}
	}

	/**
	 * Nastavenie hodnoty vlastnosti pod menom name.
	 */
	public void setString(String name, String value) {
		setValue(name, value);
	}
	
	/**
	 * Nastavenie hodnoty vlastnosti pod menom name.
	 */
	public void setBoolean(String name, boolean value) {
		setValue(name, value ? "T" : "F");
	}

	/**
	 * Nastavenie hodnoty vlastnosti pod menom name.
	 */
	public void setInt(String name, int value) {
		setValue(name, Integer.toString(value));
	}

	/**
	 * Nastavenie hodnoty vlastnosti pod menom name.
	 */
	public void setBigDecimal(String name, BigDecimal value) {
		setValue(name, (value != null) ? value.toString() : "");
	}

	/**
	 * Precitanie polozky. null, ak neexistuje, inak text ulozeny (i ked moze byt
	 * prazdny)
	 */
	protected String getValue(String name) {
		return params.get(path + name);
	}
	
	/**
	 * Ulozi hodnotu pod plnym menom (napr. qwe/asd/name1).
	 */
	protected void setValue(String name, String value) {
		setFullNameValue(path + name, value);
	}

	/* package for traversal to file or restore from file */
	protected void setFullNameValue(String fullname, String value) {
		// Hashtable rejects null values, so null is stored as "" and is read back as "", not as a
		// default.
		params.put(fullname, (value == null) ? "" : value);
	}
	
	/**
	 * Vymaze vsetky polozky aktualneho priecinka a podpriecinkov.
	 */
	public void clear() {
		if (isRoot) {
			params.clear();
			return;
		}
		for (Enumeration<String> e = params.keys(); e.hasMoreElements(); ) {
			String name = e.nextElement();
			// A sub-object shares the table, so it may remove only keys under its own path. The
			// root clears everything at once.
			if (isOnPath(name)) {
				params.remove(name);
			}
		}
	}
	
	/* For friend classes:
	 * Test, ci plny nazov zacina cestou tohoto objektu. */
	protected boolean isOnPath(String fullname) {
		// Because the path ends with '/', "Test/Sub1/" matches "Test/Sub1/x" but not
		// "Test/Sub10/x".
		return (fullname.startsWith(this.path));
	}

	/**
	 * Vyrobi klon s vlastnou kopiou pola params.
	 */
	@Override
	public Object /* must be TngParams */clone()
			throws CloneNotSupportedException {
		TngParams clone = (TngParams) super.clone();
		// The table is copied so the clone's writes do not reach the original, while the accessor
		// stays shared. A clone of a sub-object gets a table separate from its parent's.
		clone.params = (Hashtable<String,String>) params.clone();
		return clone;
	}

	/**
	 * Nastavenie implementacie.
	 */
	public void setAccessor(TngParamsAccessor value) {
		this.accessor = value;
	}

	/**
	 * Vratenie implementacie.
	 */
	public TngParamsAccessor getAccessor() {
		return this.accessor;
	}
	
	/**
	 * Nacitanie cez accessor, ak je. Inak nenacita nic.
	 */
	public final void load() throws Exception {
		if (this.accessor != null) {
			this.accessor.load(this);
		}
	}

	/**
	 * Zapis cez accessor, ak je. Inak nezapise nic.
	 */
	public final void save() throws Exception {
		if (this.accessor != null) {
			this.accessor.save(this);
		}
	}
	
}
