/*
 * Loads one language's strings from a resource and returns them by index. The resource holds two
 * short counts (languages, strings), then a code and name per language, then every language's
 * strings back to back. loadStrings picks a language from the device locale on first load;
 * setLanguage reloads with a chosen index.
 */
package billiards;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Localizer {
	public static int languageIndex = -1;
	public static int stringCount = 0;
	public static int languageCount = 0;
	public static String[] languageCodes, languageNames;
	public static String[] strings;
	public static String rpath;
	
	public final static String currentCode() {
		return languageCodes[languageIndex];
	}
	
	public static void loadStrings(String resPath) {
		rpath = resPath;
		InputStream is = Application.instance.getClass().getResourceAsStream(resPath);
		DataInputStream dis = new DataInputStream(is);
		
		try {
			languageCount = dis.readShort();
			stringCount = dis.readShort();
			
			
			// Arrays are sized only on the first load, so later reloads assume the same counts.
			if(languageCodes == null) {
				languageCodes = new String[languageCount];
				languageNames = new String[languageCount];
				strings = new String[stringCount];
			}
			
			for(int i = 0; i < languageCodes.length; i++) {
				languageCodes[i] = dis.readUTF();
				languageNames[i] = dis.readUTF();
			}
			
			// Language index only found once, at start
			if(languageIndex == -1) {
				detectLanguage();
			}
					
			
			// Blocks must be read in order to reach the chosen one; index 2 reads three blocks and
			// keeps only the third.
			for(int i = 0; i <= languageIndex; i++) {
				for(int j = 0; j < stringCount; j++) {
					String s = dis.readUTF();
					if(i == languageIndex) {
						strings[j] = s;
					}
				}
			}
			
		} catch(IOException exc) {}
		try {
			dis.close();
		} catch(IOException exc) {}
	}
	
	public static void detectLanguage() {
		String locale = System.getProperty("microedition.locale");
		
		for(int i = 0; i < languageCount; i++) {
			// Prefix match, so the first code the locale starts with wins; if none match or the
			// property is null, index 0 is used.
			if(locale != null && locale.startsWith(languageCodes[i])) {
				languageIndex = i;
				break;
			}
		}
		if(languageIndex == -1) {
			languageIndex = 0;
		}
	}
	
	// Reload the strings list per language preferences after reloading the index
	public static void setLanguage(int index) {
		languageIndex = index;
		loadStrings(rpath);
	}
	
	public static void loadLanguage(DataInputStream dis) throws IOException {
		try {
			languageIndex = dis.readShort();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public static void saveLanguage(DataOutputStream dos) {
		try {			
			dos.writeShort(languageIndex);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public static String getString(int index) {
		// Out-of-range indices, including any before strings are loaded, return a fixed marker
		// instead of throwing.
		if(index >= 0 && index < stringCount) {
			return strings[index];
		} else {
			return "XX LANGUAGE ERROR XX";
		}
	}
	
}
