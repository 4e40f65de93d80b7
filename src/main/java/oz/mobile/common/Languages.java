/*
 * Language codes for Hebrew and English; Java's Locale reports Hebrew as iw.
 */
package oz.mobile.common;

public class Languages {

	public static final String LANGUAGE_HEBREW = "iw";
	public static final String LANGUAGE_ENGLISH = "en";
}
