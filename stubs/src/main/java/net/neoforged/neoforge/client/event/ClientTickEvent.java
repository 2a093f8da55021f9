// Stand-in for NeoForge 21.1's ClientTickEvent: Pre is posted on the game bus at each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }
}
