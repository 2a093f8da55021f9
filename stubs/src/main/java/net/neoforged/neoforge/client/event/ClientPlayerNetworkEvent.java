// Stand-in for NeoForge 21.1's ClientPlayerNetworkEvent: posted on the game bus when the player
// joins a world (LoggingIn) and leaves it (LoggingOut).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
