/*
 * One log participant (player, NPC or pet) named by id. It holds its abilities by name, its pets,
 * a kill flag and the first and last sighting times that Combat fills in.
 */
package combatlog;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Entity {
	private final String name;
	private final String id;
	final Map<String, Ability> attackAbilities = new LinkedHashMap<>();
	final Map<String, Ability> healAbilities = new LinkedHashMap<>();
	final Map<String, Entity> pets = new LinkedHashMap<>();
	boolean killed;
	private long first;
	private long last;

	Entity( final String name, final String id ) {
		this.name = name;
		this.id = id;
	}

	void seen( final long time ) {
		if ( this.first == 0 ) {
			this.first = time;
		}
		this.last = time;
	}

	public String getName() {
		return this.name;
	}

	public boolean isPlayer() {
		return this.id.startsWith( "P[" );
	}

	public String getHandleName() {
		return this.isPlayer() ? this.getType() : this.name;
	}

	/** The name the id carries: a player's Name@handle, else the internal type. */
	public String getType() {
		// Takes the text after the first space, minus the closing bracket: "P[1@1 Al@al]" gives
		// "Al@al" and "C[2 Cube]" gives "Cube".
		return this.id.substring( this.id.indexOf( ' ' ) + 1, this.id.length() - 1 );
	}

	public long getTime() {
		// The span between the first and last lines naming it; a target seen at 00.5 and 02.5
		// gives 2000.
		return this.last - this.first;
	}

	public double getDamage() {
		// Includes pet damage, since Combat credits owners too.
		return this.attackAbilities.values().stream().mapToDouble( Ability::getDamage ).sum();
	}

	public double getShieldDamage() {
		return this.attackAbilities.values().stream().mapToDouble( Ability::getShieldDamage ).sum();
	}

	public Collection<Ability> getAttackAbilities() {
		return this.attackAbilities.values();
	}

	public Collection<Ability> getHealAbilities() {
		return this.healAbilities.values();
	}

	public Collection<Entity> getPets() {
		return this.pets.values();
	}
}
