/*
 * Parses a combat log in one pass in the constructor into entities keyed by id, pets under their
 * owners, and their attack and heal abilities, while tracking the first and last timestamps.
 * validate matches killed entities against missions.properties, and export copies the raw lines to
 * the archive folder.
 */
package combatlog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

public class Combat {
	/**
	 * The fraction of a second is one digit, so "00.5" is 500 ms; the time is read as UTC to get
	 * epoch millis.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "yy:MM:dd:HH:mm:ss.S" );
	private final List<String> lines;
	private final Map<String, Entity> entities = new LinkedHashMap<>();
	private long start;
	private long end;

	public Combat( final File file ) throws IOException {
		this.lines = Files.readAllLines( file.toPath() );
		for ( final String line : this.lines ) {
			final String[] parts = line.split( "::", 2 );
			final long time = LocalDateTime.parse( parts[0], Combat.TIME ).toInstant( ZoneOffset.UTC ).toEpochMilli();
			// OwnerName,OwnerId,SourceName,SourceId,TargetName,TargetId,EventName,EventId,Type,Flags,Magnitude,BaseMagnitude
			final String[] f = parts[1].split( "," );
			if ( this.start == 0 ) {
				this.start = time;
			}
			this.end = time;
			final Entity owner = this.entity( f[0], f[1] );
			// An actor id of "*" means the owner acted itself; otherwise a pet is created under
			// the owner the first time it is seen.
			final Entity actor = f[3].equals( "*" ) ? owner : owner.pets.computeIfAbsent( f[3], id -> new Entity( f[2], id ) );
			final Entity target = f[5].equals( "*" ) ? actor : this.entity( f[4], f[5] );
			owner.seen( time );
			actor.seen( time );
			target.seen( time );
			final double magnitude = Double.parseDouble( f[10] );
			final boolean shield = f[8].equals( "Shield" );
			// HitPoints lines are always heals; Shield lines are heals only on oneself or between
			// two players, and otherwise they damage the target's shields.
			final boolean heal = f[8].equals( "HitPoints" ) || shield && ( target == actor || owner.isPlayer() && target.isPlayer() );
			// Credits owner and pet alike, so an owner's totals include its pets; when the actor
			// is the owner, sublist (1, 2) keeps it only once.
			for ( final Entity e : Arrays.asList( owner, actor ).subList( actor == owner ? 1 : 0, 2 ) ) {
				if ( heal ) {
					e.healAbilities.computeIfAbsent( f[6], Ability::new );
				} else {
					// Shield magnitudes arrive negative, so -40 adds 40 shield damage and 0 hull.
					e.attackAbilities.computeIfAbsent( f[6], Ability::new ).add( target, shield ? 0 : magnitude, shield ? Math.abs( magnitude ) : 0 );
				}
			}
			// Pipes around the flags match Kill only as a whole flag, as in "Critical|Kill".
			if ( ( "|" + f[9] + "|" ).contains( "|Kill|" ) ) {
				target.killed = true;
			}
		}
	}

	private Entity entity( final String name, final String id ) {
		return this.entities.computeIfAbsent( id, key -> new Entity( name, key ) );
	}

	public Collection<Entity> getEntitiesInCombat() {
		return this.entities.values();
	}

	public long getStart() {
		return this.start;
	}

	public long getTime() {
		return this.end - this.start;
	}

	public String validate() throws IOException {
		final Properties missions = new Properties();
		try ( InputStream in = Combat.class.getResourceAsStream( "missions.properties" ) ) {
			missions.load( in );
		}
		String result = "unknown";
		// Property order is unspecified. A killed match returns at once; otherwise the last
		// unkilled match gives "invalid", and no match gives "unknown".
		for ( final String name : missions.stringPropertyNames() ) {
			for ( final Entity e : this.entities.values() ) {
				if ( e.getType().equals( missions.getProperty( name ) ) ) {
					if ( e.killed ) {
						return name;
					}
					result = "invalid " + name;
				}
			}
		}
		return result;
	}

	public void export( final boolean silent ) throws IOException {
		// Named by start millis, so logs that share a first timestamp overwrite each other.
		final File file = new File( "archive", this.start + ".log" );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), this.lines );
		if ( !silent ) {
			JOptionPane.showMessageDialog( null, "Archived as " + file.getAbsolutePath(), "Archive", JOptionPane.INFORMATION_MESSAGE );
		}
	}
}
