// Part of the stand-in for Paper 26.2 (not Paper): an animal that can be tamed.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();
    void setTamed(boolean tame);
}
