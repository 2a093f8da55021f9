// Stand-in for NeoForge 21.1's PacketDistributor: the client and the integrated server share one
// JVM, so a payload is encoded with its registered codec, decoded again, as a connection would, and
// handed to the other side's handler, whose work is queued onto that side's thread.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(true, payload);
        for (CustomPacketPayload p : payloads) deliver(true, p);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(boolean toServer, CustomPacketPayload payload) {
        Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> registered =
                toServer ? PayloadRegistrar.TO_SERVER : PayloadRegistrar.TO_CLIENT;
        PayloadRegistrar.Registration<CustomPacketPayload> reg =
                (PayloadRegistrar.Registration<CustomPacketPayload>) registered.get(payload.type());
        if (reg == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toServer ? "server" : "client"));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        reg.codec().encode(buf, payload);
        CustomPacketPayload received = reg.codec().decode(buf);

        Minecraft mc = Minecraft.getInstance();
        Queue<Runnable> thread = toServer ? mc.server.tasks : mc.tasks;
        reg.handler().handle(received, new IPayloadContext() {
            @Override
            public void enqueueWork(Runnable work) {
                thread.add(work);
            }

            @Override
            public void reply(CustomPacketPayload reply) {
                deliver(!toServer, reply);
            }

            @Override
            public Player player() {
                // Always the server's player, even for a payload sent to the client, where
                // NeoForge gives the client's own player.
                return mc.server.player;
            }
        });
    }
}
