/*
 * Input checks; matches requires the whole string to fit the pattern.
 */
package object.gwell.utils;

public class Utils {
	// True when the text is one or more of the digits 0 to 9 and nothing else.
	public static boolean isNumeric(String str) {
		return str.matches("[0-9]+");
	}
}
