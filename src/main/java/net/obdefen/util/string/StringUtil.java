/*
 * Offers a single static check on numeric text.
 */
package net.obdefen.util.string;

public class StringUtil {
	/** 半角数字だけから成り、int に収まるとき true (Integer.parseInt がそのまま受け付けるもの)。 */
	public static boolean isNumber(String str) {
		if (str == null || !str.matches("[0-9]+")) {
			return false;
		}
		// The regex already excludes signs and empty input; parseInt still rejects over-range
		// digits such as 2147483648.
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
