// Part of the stand-in for Paper 26.2 (not Paper): the registry of plugin message channels.
package org.bukkit.plugin.messaging;

import java.util.Set;
import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin);
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    Set<String> getOutgoingChannels(Plugin plugin);
}
