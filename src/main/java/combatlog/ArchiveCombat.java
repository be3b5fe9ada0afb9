package combatlog;

import java.io.File;
import java.io.IOException;

/** A combat read back from the archive folder that Combat.export writes. */
public class ArchiveCombat extends Combat {
	public ArchiveCombat( final File file ) throws IOException {
		super( file );
	}
}
