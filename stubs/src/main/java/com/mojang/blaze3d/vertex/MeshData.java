// Stand-in for Minecraft 1.21.1's MeshData: the built vertex positions of one mesh.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.joml.Vector3f;

public record MeshData(List<Vector3f> positions) {
}
