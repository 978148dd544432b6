/**
 * Formats a message for a dialog box: long text is broken at spaces into lines of at most
 * LINE_LENGTH characters, so the box keeps a readable width.
 */
public class StrFormat {

	static final int LINE_LENGTH = 60;

	public StrFormat() {
	}

	/**
	 * A word longer than a line stands alone on its line, unbroken.
	 */
	public String formatLine(String line) {
		StringBuffer out = new StringBuffer();
		int lineStart = 0;
		String[] words = line.trim().split("\\s+");

		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				if (out.length() - lineStart + 1 + words[i].length() > LINE_LENGTH) {
					out.append('\n');
					lineStart = out.length();
				} else {
					out.append(' ');
				}
			}
			out.append(words[i]);
		}
		return out.toString();
	}
}
