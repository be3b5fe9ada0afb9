/*
 * Entry point: reads the log named by the first argument as ArchiveCombat when it lies directly in
 * the archive folder, then runs TeamCalculation before Upload.post.
 */
package combatlog;

import java.io.File;
import java.io.IOException;

public class CombatFilePanel {
	private static String path;

	public static String getPath() {
		return CombatFilePanel.path;
	}

	public static void main( final String[] args ) throws IOException {
		CombatFilePanel.path = args[0];
		final File file = new File( CombatFilePanel.path );
		final boolean archived = new File( "archive" ).getCanonicalFile().equals( file.getCanonicalFile().getParentFile() );
		final Combat combat = archived ? new ArchiveCombat( file ) : new Combat( file );
		TeamCalculation.calculate( combat );
		Upload.post( combat );
	}
}
