// Part of the stand-in for Paper 26.2 (not Paper): an event about an open inventory.

package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private Inventory inventory;

    protected InventoryEvent(Inventory inventory) {
        super();
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
