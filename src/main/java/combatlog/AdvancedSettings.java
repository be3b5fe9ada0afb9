package combatlog;

public class AdvancedSettings {
	/** "Use DPS-Channel settings": on unless -DdpsSetting=false. */
	public static boolean isDPSSetting() {
		return !"false".equals( System.getProperty( "dpsSetting" ) );
	}
}
