/**
 * Menu labels in ServConJStrings mark their mnemonic with '&' before the letter, as in "&File".
 * "&&" stands for a plain '&'.
 */
public class NW_Mnemonic {

	static final char MARKER = '&';

	/**
	 * The label as shown: the markers taken out.
	 */
	public static String cleanString(String label) {
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (c == MARKER && i + 1 < label.length()) {
				c = label.charAt(++i);
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * The marked letter, or '\0' (no mnemonic) when the label has none.
	 */
	public static char getMnemonic(String label) {
		for (int i = 0; i + 1 < label.length(); i++) {
			if (label.charAt(i) == MARKER) {
				if (label.charAt(i + 1) != MARKER) {
					return label.charAt(i + 1);
				}
				i++;
			}
		}
		return '\0';
	}
}
