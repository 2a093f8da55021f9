// Stand-in for Minecraft 1.21.1's GameRenderer: only the shader the video quad names.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance();

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }
}
