// Part of the stand-in for Paper 26.2 (not Paper): something that holds permissions.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
