// Part of the stand-in for Paper 26.2 (not Paper): fired after each server tick with how long it took.

package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerTickEndEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private int tickNumber;
    private double tickDuration;
    private long timeEnd;

    public ServerTickEndEvent(int tickNumber, double tickDuration, long timeRemaining) {
        super();
        this.tickNumber = tickNumber;
        this.tickDuration = tickDuration;
        this.timeEnd = System.nanoTime() + timeRemaining;
    }

    public int getTickNumber() { return tickNumber; }
    public double getTickDuration() { return tickDuration; }
    public long getTimeEnd() { return timeEnd; }
    /** Nanoseconds left until the next tick is due. */
    public long getTimeRemaining() { return timeEnd - System.nanoTime(); }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
