/*
 * Returns the manifest Implementation-Version of this package, or null when unknown.
 */
package updater;

public class Updater {
	public static String getCode() {
		return Updater.class.getPackage().getImplementationVersion();
	}
}
