// Part of the stand-in for Paper 26.2 (not Paper): a living entity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
