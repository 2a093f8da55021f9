// Stand-in for Minecraft 1.21.1's DefaultVertexFormat: the position + texture format of the video quad.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat();
}
