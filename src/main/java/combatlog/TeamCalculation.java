/*
 * Keeps, in a static field, the handle suffix from '@' of the player seen longest; on a tie, the
 * earlier entity wins.
 */
package combatlog;

public class TeamCalculation {
	private static String anchorName = "";

	/** The player seen longest wrote the log. */
	static void calculate( final Combat combat ) {
		long longest = -1;
		for ( final Entity e : combat.getEntitiesInCombat() ) {
			if ( e.isPlayer() && e.getTime() > longest ) {
				longest = e.getTime();
				// "Al@al" gives "@al".
				TeamCalculation.anchorName = e.getHandleName().substring( e.getHandleName().indexOf( '@' ) );
			}
		}
	}

	public static String getAnchorName() {
		return TeamCalculation.anchorName;
	}
}
