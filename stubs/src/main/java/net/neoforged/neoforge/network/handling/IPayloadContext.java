// Stand-in for NeoForge 21.1's IPayloadContext: the side a payload arrived on.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * enqueueWork returns nothing here; NeoForge's returns a CompletableFuture.
 */
public interface IPayloadContext {
    /** Queues the work onto the receiving side's thread. */
    void enqueueWork(Runnable work);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    /** The server-side player of the connection. */
    Player player();
}
