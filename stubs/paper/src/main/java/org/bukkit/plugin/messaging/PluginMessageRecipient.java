// Part of the stand-in for Paper 26.2 (not Paper): something plugin messages can be sent to.
package org.bukkit.plugin.messaging;

import java.util.Set;
import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Set<String> getListeningPluginChannels();
}
