/*
 * Runs the whole program against the league stub server in a child process and answers its
 * dialogs. It then checks the messages, the server's stored upload, archiving, duplicate refusal
 * and the dpsSetting switch.
 */
package combatlog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Starts the program and answers its dialogs until one ends the run. */
	private static String run( final File log, final String... comments ) throws Exception {
		CombatFilePanel.main( new String[] { log.getPath() } );
		final Iterator<String> answers = Arrays.asList( comments ).iterator();
		final StringBuilder shown = new StringBuilder( "Comment" );
		// Polls for about 30 s while the collected text ends in Comment or Error. Each pass
		// records each showing dialog's message and title, fills inputs from the answers in order
		// and presses OK.
		for ( int i = 0; i < 300 && shown.toString().matches( "(?s).*(Comment|Error)" ); i++ ) {
			Thread.sleep( 100 );
			SwingUtilities.invokeAndWait( () -> {
				for ( final Window window : Window.getWindows() ) {
					if ( window.isShowing() ) {
						final JOptionPane pane = (JOptionPane)( (JDialog)window ).getContentPane().getComponent( 0 );
						shown.append( pane.getMessage() ).append( ( (JDialog)window ).getTitle() );
						if ( pane.getWantsInput() ) {
							pane.setInputValue( answers.next() );
						}
						pane.setValue( JOptionPane.OK_OPTION );
					}
				}
			} );
		}
		return shown.toString();
	}

	@Test
	public void upload() throws Exception {
		// Binds port 0 only to learn a free port, then frees it for the server.
		final ServerSocket socket = new ServerSocket( 0 );
		socket.close();
		final Process server = new ProcessBuilder( "java", new File( "stubs/LeagueServer.java" ).getAbsolutePath(),
				"" + socket.getLocalPort() ).directory( this.folder.getRoot() ).start();
		try {
			// Waits for the first byte of the server's Listening output.
			server.getInputStream().read();
			System.setProperty( "league.url", "http://127.0.0.1:" + socket.getLocalPort() + "/files/league/upload.php" );
			final String at = "26:12:17:20:00:";
			final String gateway = ",*,Gate,C[3 Mission_Borgraid1_Transwarp_02],Beam,P2,Phaser,";
			final String cube = ",*,Cube,C[2 Cube],Beam,P2,Phaser,,";
			final File log = this.folder.newFile();
			// Al deals 1000 plus 600 from 00.0 to 10.0, so 1600 damage over 10 s gives 160 DPS. Al
			// and Bo both span 10 s, and the tie keeps Al as uploader.
			Files.write( log.toPath(), Arrays.asList( at + "00.0::Al,P[1@1 Al@al],,*,Cube,C[2 Cube],Lunge,P1,Physical,,1000,1000",
					at + "00.0::Bo,P[2@2 Bo@bo]," + gateway + ",900,900",
					at + "05.0::Cy,P[3@3 Cy@cy]," + cube + "300,300",
					at + "10.0::Bo,P[2@2 Bo@bo]," + cube + "100,100",
					at + "10.0::Al,P[1@1 Al@al]," + gateway + "Kill,600,600" ) );
			String shown = UploadTest.run( log, "a;b", "good" );
			assertTrue( shown, shown.matches( "(?s).*Invalid symbol!.*ISA: Al@al with 160 DPS saved!.*Bo@bo:<br>Too much damge.*Cy@cy:<br>Your time in combat is less than 94%.*" ) );
			final String league = new String( Files.readAllBytes( new File( this.folder.getRoot(), "league.txt" ).toPath() ) );
			assertTrue( league.contains( "damage=1600&version=1310&uploader=%40al&comment=Tac+good&" ) );
			// Deleting the archive copy lets the rerun show that a refused upload is not archived
			// again.
			final File archived = new File( "archive", new Combat( log ).getStart() + ".log" );
			assertTrue( archived.delete() );
			// Same character, mission and start, so the stub refuses this upload.
			shown = UploadTest.run( log, "again" );
			assertTrue( shown, shown.contains( "Error: Al@al has already uploaded this combat" ) );
			assertFalse( archived.exists() );
			System.setProperty( "dpsSetting", "false" );
			// With dpsSetting false, the first dialog starts "Please select", right after the
			// seeded "Comment".
			assertTrue( UploadTest.run( log ).startsWith( "CommentPlease select" ) );
		} finally {
			server.destroy();
			System.clearProperty( "dpsSetting" );
		}
	}
}
