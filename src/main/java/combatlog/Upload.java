/*
 * Uploads one combat's per-player results to a league server on a background thread. post creates
 * an Upload whose constructor starts the thread, and run does all the work: it checks the settings
 * and the combat's validity, asks once for a comment, then sends one form-encoded POST for each
 * player that passes its checks. Server replies are gathered into one HTML message dialog. The
 * static flag correct can block uploads, and isuploading is reset to false after the player loop
 * finishes or a connection error is caught.
 */
package combatlog;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

import updater.Updater;

public class Upload extends Thread {
	protected static boolean isuploading;
	private final Combat combat;

	/**
	 * start() is called last so that combat is assigned before run reads it on the new thread.
	 */
	private Upload( Combat c ) {
		this.combat = c;
		this.start();
	}

	/**
	 * When false, run refuses to upload and shows the wrong-settings dialog, the same as when the
	 * DPS setting is off.
	 */
	protected static boolean correct = true;

	/**
	 * Fire-and-forget: the thread starts inside the constructor, and the caller gets no handle to
	 * it.
	 */
	protected static void post( final Combat combat ) {
		new Upload( combat );
	}

	private static String escapeHtml( final String text ) {
		if ( text == null ) {
			return "";
		}
		// & is replaced first so later replacements are not escaped twice, for example "<" becomes
		// "&lt;" and not "&amp;lt;".
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	@Override
	public void run() {
		if ( this.combat == null ) {
			return;
		}
		if ( !AdvancedSettings.isDPSSetting() || !Upload.correct ) {
			JOptionPane
					.showMessageDialog( null, "Please select \"Use DPS-Channel settings\" in the Advanced Settings dialog and read the log again!", "Wrong settings", JOptionPane.ERROR_MESSAGE );
			return;
		}

		try {
			// substring(8) drops "invalid" and one following character, so "invalid ISA" reports
			// "ISA".
			String name = this.combat.validate();
			if ( name.startsWith( "invalid" ) ) {
				JOptionPane.showMessageDialog( null, "This combat does not meet the requirements of " + name.substring( 8 ), "Incomplete combat!", JOptionPane.ERROR_MESSAGE );
				return;
			} else if ( name.equals( "unknown" ) ) {
				JOptionPane
						.showMessageDialog( null, "This combat is not supported for sharing.\nOnly ISA, BHE, DRSE and NTTE are possible at the moment.", "Unknown Combat", JOptionPane.ERROR_MESSAGE );
				return;
			}
			Entity gateway = null;
			// A single player turns "ISA" into "soloISA", so the later equals("ISA") checks fail
			// and that run gets the 85% time threshold instead of 94%.
			if ( name.contains( "ISA" ) ) {
				int players = 0;
				for ( final Entity e : this.combat.getEntitiesInCombat() ) {
					if ( e.isPlayer() ) {
						players++;
					}
					if ( e.getType().equals( "Mission_Borgraid1_Transwarp_02" ) ) {
						gateway = e;
					}
				} // for ( final Entity e : this.combat.getEntitiesInCombat() )
				if ( players == 1 ) {
					name = "solo" + name;
				}
			} // ( name.contains( "ISA" ) )
			String output = "";
			String comment = "";
			// Repeats until the comment is at most 100 characters and has none of the listed
			// symbols; cancelling the dialog gives "-".
			while ( true ) {
				comment = JOptionPane
						.showInputDialog(
								null,
								"Do you want to add a comment about your combat?\n(Specials, Link to the log file, Link to a proof video,...)\nMax. length 100 symbols. (; ´ ` & \" \\ -- are not allowed!)\n\nNote: If you have 160k or more DPS please add a link to the log file!",
								"Comment", JOptionPane.QUESTION_MESSAGE );
				if ( comment == null ) {
					comment = "-";
				}
				if ( comment.length() > 100 ) {
					JOptionPane.showMessageDialog( null, "Too long!", "Error", JOptionPane.ERROR_MESSAGE );
					continue;
				}
				if ( comment.contains( "\"" ) || comment.contains( "&" ) || comment.contains( "--" ) || comment.contains( ";" ) || comment.contains( "´" ) || comment.contains( "`" ) ) {
					JOptionPane.showMessageDialog( null, "Invalid symbol!", "Error", JOptionPane.ERROR_MESSAGE );
					continue;
				}
				break;
			}

			// The leading <html> makes the dialog render the text as HTML; newlines become <br>
			// just before display.
			output = "<html>The server has sent the following response:\n"; //$NON-NLS-1$

			for ( final Entity e : this.combat.getEntitiesInCombat() ) {
				if ( !e.isPlayer() ) {
					continue;
				}
				// The float cast makes the division floating-point: with a 600 s fight, a player
				// present for 540 s has 0.90, which fails for ISA (0.94) but passes elsewhere
				// (0.85).
				if ( e.getTime() / (float)this.combat.getTime() < ( name.equals( "ISA" ) ? 0.94 : 0.85 ) ) {
					output += "\n<font color=red>" + Upload.escapeHtml( e.getHandleName() ) + ":\nYour time in combat is less than " + ( name.equals( "ISA" ) ? 94 : 85 )
							+ "% of the overall fight time.</font>\nThis combat is not permitted for sharing!\n";
					continue;
				}
				// A player is rejected when damage against the gateway is at least 45% of hull
				// plus shield damage, for example 50k of 100k. With no attack damage, 0/0 is NaN
				// and the comparison is false.
				if ( gateway != null ) {
					float sumD = 0;
					float sumGate = 0;
					for ( final Ability a : e.getAttackAbilities() ) {
						sumD += a.getDamage() + a.getShieldDamage();
						sumGate += a.getDamageAgainst( gateway );
					}
					if ( sumGate / sumD >= 0.45f ) {
						output += "\n<font color=red>" + Upload.escapeHtml( e.getHandleName() ) + ":\nToo much damge against the Gateway.</font>\nThis combat is not permitted for sharing!\n";
						continue;
					}
				}
				// The class is taken from attack abilities first, then heals, then pets; each
				// stage runs only if nothing matched yet. Within a loop a later match overwrites
				// an earlier one. If nothing matches, the comment sent starts with a single space.
				String playerClass = "";
				boolean clear = false;
				for ( final Ability a : e.getAttackAbilities() ) {
					if ( a.getName().equals( "Geologist" ) || a.getName().contains( "Exothermic Induction Field" ) //$NON-NLS-1$
							|| a.getName().contains( "Hyperonic Radiation" ) || a.getName().contains( "Tachyon Harmonic" ) ) {
						playerClass = "Sci";
						clear = true;
						continue;
					}
					if ( a.getName().contains( "Lunge" ) ) {
						playerClass = "Tac";
						clear = true;
						continue;
					}
					if ( a.getName().contains( "Chroniton Mine Barrier" ) || a.getName().contains( "Chronitonminen" ) || a.getName().equals( "Orbitalschlag" ) //$NON-NLS-1$
							|| a.getName().contains( "Transphasenbombme" ) || a.getName().contains( "Orbital Chasing Beam" ) //$NON-NLS-1$
							|| a.getName().equals( "Orbital Strike" ) || a.getName().contains( "Transphasic Bomb" ) ) {
						playerClass = "Eng";
						clear = true;
					}
				}
				if ( !clear ) {
					for ( final Ability a : e.getHealAbilities() ) {
						if ( a.getName().equals( "Rally Cry" ) ) {
							playerClass = "Tac";
							clear = true;
							continue;
						}
						if ( a.getName().contains( "Scientific Aptitude" ) || a.getName().contains( "Triage" ) || a.getName().contains( "Medical Tricorder" ) ) {
							playerClass = "Sci";
							clear = true;
							continue;
						}
						if ( a.getName().contains( "Miracle Worker" ) || a.getName().contains( "Wundertäter" ) || a.getName().contains( "Rotate Shield" ) //$NON-NLS-1$
								|| a.getName().contains( "Schildfrequenz wechseln" ) ) {
							playerClass = "Eng";
							clear = true;
							continue;
						}
					}
				} // ( !clear )
				if ( !clear ) {
					for ( final Entity p : e.getPets() ) {
						if ( p.getName().contains( "Mortar" ) || p.getName().contains( "Support Drone" ) ) {
							playerClass = "Eng";
							clear = true;
							continue;
						}
						if ( p.getName().contains( "Security Escort" ) ) {
							playerClass = "Tac";
							clear = true;
							continue;
						}
						if ( p.getType().contains( "Photonic" ) ) {
							playerClass = "Sci";
							clear = true;
						}
					}
				} // ( !clear )

				final StringBuilder body = new StringBuilder();
				// mission, start, time and the numbers are appended unencoded; only char, player,
				// uploader and comment pass through URLEncoder.
				body.append( "mission=" ).append( name ).append( "&" );
				body.append( "start=" ).append( this.combat.getStart() ).append( "&" );
				body.append( "time=" ).append( this.combat.getTime() ).append( "&" );
				// Apostrophes are removed before both char and player are built. The player value
				// is the handle from its '@' on, so the handle needs an '@'.
				String p = e.getHandleName().replaceAll( "'", "" );
				body.append( "char=" ).append( URLEncoder.encode( p, "UTF-8" ) ).append( "&" );
				p = p.substring( p.indexOf( '@' ) );
				body.append( "player=" ).append( URLEncoder.encode( p, "UTF-8" ) ).append( "&" );
				body.append( "entitytime=" ).append( e.getTime() ).append( "&" );
				body.append( "damage=" ).append( Math.round( e.getDamage() + e.getShieldDamage() ) ).append( "&" );
				body.append( "version=" ).append( 1310 ).append( "&" );
				body.append( "uploader=" ).append( URLEncoder.encode( TeamCalculation.getAnchorName(), "UTF-8" ) ).append( "&" );
				body.append( "comment=" ).append( URLEncoder.encode( playerClass + " " + comment, "UTF-8" ) ).append( "&" );
				// warning is 1 when the log path contains "Playtest", otherwise 0.
				body.append( "warning=" ).append( CombatFilePanel.getPath().contains( "Playtest" ) ? "1" : "0" );
				body.append( "&code=" ).append( Updater.getCode() );

				// The system property league.url overrides the built-in upload address.
				final URL url = new URL( System.getProperty( "league.url", "http://srv1.league-server.example/files/league/upload.php" ) );
				final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod( "POST" );
				connection.setDoInput( true );
				connection.setDoOutput( true );
				connection.setUseCaches( false );
				connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				connection.setRequestProperty( "Content-Length", String.valueOf( body.length() ) );

				// Closing the writer finishes the request body before the response is read.
				final OutputStreamWriter writer = new OutputStreamWriter( connection.getOutputStream() );
				writer.write( body.toString() );
				writer.close();
				final BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );

				output += "\n"; //$NON-NLS-1$
				for ( String line = reader.readLine(); line != null; line = reader.readLine() ) {
					output += line + "\n"; //$NON-NLS-1$
				}
				reader.close();
				// The first reply containing "Error:" stops the loop, so the remaining players are
				// not sent.
				if ( output.contains( "Error:" ) ) {
					break;
				}
			}
			Upload.isuploading = false;
			// Export happens at most once, after the loop, if any reply reported a save, and never
			// for an ArchiveCombat.
			if ( output.contains( " saved!" ) && !( this.combat instanceof ArchiveCombat ) ) {
				this.combat.export( true );
			}
			output += "</html>";
			output = output.replaceAll( "\n", "<br>" ); //$NON-NLS-1$//$NON-NLS-2$
			JOptionPane.showMessageDialog( null, output, "Upload complete!", JOptionPane.INFORMATION_MESSAGE );
		} catch ( IOException | HeadlessException e ) {
			JOptionPane.showMessageDialog( null, "Connection to server failed!\nPlease check your internet connection and your firewall and try again!", "Connection Error",
					JOptionPane.ERROR_MESSAGE );
		}
		// Reached after a finished upload or a caught exception. The early returns above skip it.
		Upload.isuploading = false;
	}
}
