/*
 * Turns Chinese text into pinyin through pinyin4j, one character at a time. Both public methods
 * call toPinyin for each character and decide what to do when it returns null, which happens for
 * anything the library has no reading for. getPingYin keeps such a character, while
 * getPinYinHeadChar keeps letters and writes '#' for the rest.
 */
package apps.utility;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class AppsStringHelper {

	/**
	 * Full pinyin in lower case without tones: "拉菲" gives "lafei". Characters that are not
	 * Chinese are kept, letters lower-cased.
	 */
	public static String getPingYin(String src) {
		StringBuilder sb = new StringBuilder();
		// Null returns an empty string, and an empty string also gives an empty result.
		if (src == null) {
			return "";
		}
		for (char c : src.toCharArray()) {
			String pinyin = toPinyin(c);
			sb.append(pinyin != null ? pinyin : String.valueOf(Character.toLowerCase(c)));
		}
		return sb.toString();
	}

	/**
	 * Upper-case initials, one per character: "拉菲2" gives "LF#". A letter gives itself upper-cased,
	 * anything else "#". Never empty: null or "" gives "#".
	 */
	public static String getPinYinHeadChar(String src) {
		StringBuilder sb = new StringBuilder();
		if (src != null) {
			for (char c : src.toCharArray()) {
				String pinyin = toPinyin(c);
				if (pinyin != null && pinyin.length() > 0) {
					sb.append(Character.toUpperCase(pinyin.charAt(0)));
				} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					sb.append(Character.toUpperCase(c));
				} else {
					sb.append('#');
				}
			}
		}
		return sb.length() == 0 ? "#" : sb.toString();
	}

	/**
	 * First reading of a Chinese character, or null for any other character.
	 */
	private static String toPinyin(char c) {
		// A fresh format is built on every call, so a string costs one format per character.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 女 gives nv and its initial N.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (pinyins != null && pinyins.length > 0) {
				// For a character with several readings, only the first entry the library returns
				// is used.
				return pinyins[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// The exception is printed and the method then returns null, as it does for a
			// non-Chinese character.
			e.printStackTrace();
		}
		return null;
	}
}
