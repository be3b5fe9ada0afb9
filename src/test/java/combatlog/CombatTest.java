/*
 * Checks Combat's parsing totals and validate on logs written to a temporary folder.
 */
package combatlog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombatTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private Combat read( final String... lines ) throws IOException {
		final File log = this.folder.newFile();
		Files.write( log.toPath(), Arrays.asList( lines ) );
		return new Combat( log );
	}

	@Test
	public void reading() throws IOException {
		final Combat combat = this.read( "26:12:17:20:00:00.5::Al,P[1@1 Al@al],,*,Cube,C[2 Cube],Beam,P1,Phaser,,100,100",
				"26:12:17:20:00:01.0::Al,P[1@1 Al@al],,*,Cube,C[2 Cube],Beam,P1,Shield,,-40,-40",
				"26:12:17:20:00:02.5::Al,P[1@1 Al@al],Drone,C[5 Drone],Cube,C[2 Cube],Ray,P2,Plasma,Kill,20,20",
				"26:12:17:20:00:04.0::Al,P[1@1 Al@al],,*,,*,Triage,P3,HitPoints,,-50,-50" );
		// First-seen order gives Al, then Cube; the Drone pet is not a top-level entity.
		final Iterator<Entity> entities = combat.getEntitiesInCombat().iterator();
		final Entity alpha = entities.next();
		final Entity cube = entities.next();
		// 04.0 minus 00.5 is 3500 ms.
		assertEquals( 3500, combat.getTime() );
		// Cube appears at 00.5, 01.0 and 02.5; the self-targeted last line does not name it.
		assertEquals( 2000, cube.getTime() );
		// 100 from Phaser plus the drone's 20, which is credited to its owner; the shield line
		// adds no hull.
		assertEquals( 120, alpha.getDamage(), 0 );
		assertEquals( 40, alpha.getShieldDamage(), 0 );
		assertEquals( "Triage", alpha.getHealAbilities().iterator().next().getName() );
		// Beam's 100 hull plus 40 shield against the cube.
		assertEquals( 140, alpha.getAttackAbilities().iterator().next().getDamageAgainst( cube ), 0 );
		final Entity drone = alpha.getPets().iterator().next();
		assertEquals( "Drone", drone.getName() );
		assertEquals( 20, drone.getDamage(), 0 );
	}

	@Test
	public void validate() throws IOException {
		// The test expects missions.properties to map ISA to this gateway type.
		final String gateway = "26:12:17:20:00:00.0::Al,P[1@1 Al@al],,*,Gate,C[9 Mission_Borgraid1_Transwarp_02],Beam,P1,Phaser,";
		assertEquals( "ISA", this.read( gateway + "Critical|Kill,100,100" ).validate() );
		assertEquals( "invalid ISA", this.read( gateway + "Critical,100,100" ).validate() );
		// Changing the type leaves no mission match, so Kill is ignored.
		assertEquals( "unknown", this.read( gateway.replace( "Mission", "Pet" ) + "Kill,100,100" ).validate() );
	}
}
