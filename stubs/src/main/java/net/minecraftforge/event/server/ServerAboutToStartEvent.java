// Stand-in for Forge's ServerAboutToStartEvent.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries no server, unlike Forge's, whose getServer() returns it.
 */
public class ServerAboutToStartEvent extends Event {
}
