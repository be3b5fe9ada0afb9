/*
 * Sums what one named ability dealt, keeping hull and shield totals apart and a combined total per
 * target; Combat calls add once per damage line.
 */
package combatlog;

import java.util.HashMap;
import java.util.Map;

public class Ability {
	private final String name;
	private double damage;
	private double shieldDamage;
	private final Map<Entity, Double> damageAgainst = new HashMap<>();

	Ability( final String name ) {
		this.name = name;
	}

	void add( final Entity target, final double hull, final double shield ) {
		this.damage += hull;
		this.shieldDamage += shield;
		// Hull and shield both count here, so 100 hull then 40 shield against one target gives
		// 140.
		this.damageAgainst.merge( target, hull + shield, Double::sum );
	}

	public String getName() {
		return this.name;
	}

	public double getDamage() {
		return this.damage;
	}

	public double getShieldDamage() {
		return this.shieldDamage;
	}

	public double getDamageAgainst( final Entity target ) {
		return this.damageAgainst.getOrDefault( target, 0d );
	}
}
