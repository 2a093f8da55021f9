// Stand-in for NeoForge 21.1's IPayloadHandler: what a received payload is handed to.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
