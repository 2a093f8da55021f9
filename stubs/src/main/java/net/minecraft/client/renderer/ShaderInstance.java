// Stand-in for Minecraft 1.21.1's ShaderInstance; there is no GPU here, so it holds nothing.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
