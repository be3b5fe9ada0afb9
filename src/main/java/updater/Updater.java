package updater;

public class Updater {
	/** The jar's Implementation-Version. */
	public static String getCode() {
		return Updater.class.getPackage().getImplementationVersion();
	}
}
