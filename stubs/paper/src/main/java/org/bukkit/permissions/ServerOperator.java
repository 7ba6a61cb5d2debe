// Part of the stand-in for Paper 26.2 (not Paper): something that may be a server operator.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean value);
}
