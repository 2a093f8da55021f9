// Stand-in for Minecraft 1.21.1's FriendlyByteBuf: a netty ByteBuf with the game's VarInt and
// UTF-8 string encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * This stub wraps a ByteBuf, while the game's FriendlyByteBuf extends ByteBuf itself.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeVarInt(int value) {
        // Seven bits a byte, low bits first; the high bit says another byte follows.
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public void writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public String readUtf() {
        // No length limit here; the game's readUtf rejects strings longer than 32767 characters.
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void writeLong(long v) { source.writeLong(v); }

    public long readLong() { return source.readLong(); }

    public void writeBoolean(boolean v) { source.writeBoolean(v); }

    public boolean readBoolean() { return source.readBoolean(); }

    public void writeBytes(byte[] bytes) { source.writeBytes(bytes); }

    public void readBytes(byte[] into) { source.readBytes(into); }
}
