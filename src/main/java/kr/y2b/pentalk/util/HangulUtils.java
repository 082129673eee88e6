package kr.y2b.pentalk.util;

/**
 * Korean initial-consonant (초성) search.
 */
public class HangulUtils {
	private static final char HANGUL_BEGIN = 0xAC00, HANGUL_END = 0xD7A3;
	/** Syllables per initial consonant: 21 vowels times 28 finals. */
	private static final int INITIAL_SPAN = 21 * 28;
	/** The 19 initial consonants as compatibility jamo, in syllable order. */
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	private HangulUtils() {
	}

	/**
	 * True when search occurs anywhere in value. A consonant such as ㄱ in search matches any
	 * syllable starting with it (가, 각, 고...); every other character matches only itself.
	 */
	public static boolean isHangulInitialSound(String value, String search) {
		if (value == null || search == null) {
			return false;
		}
		int last = value.length() - search.length();
		for (int start = 0; start <= last; start++) {
			int i = 0;
			while (i < search.length() && matches(value.charAt(start + i), search.charAt(i))) {
				i++;
			}
			if (i == search.length()) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(char v, char s) {
		if (v == s) {
			return true;
		}
		if (INITIALS.indexOf(s) >= 0 && v >= HANGUL_BEGIN && v <= HANGUL_END) {
			return INITIALS.charAt((v - HANGUL_BEGIN) / INITIAL_SPAN) == s;
		}
		return false;
	}
}
