// Stand-in for Minecraft 1.21.1's BufferBuilder: collects the transformed vertex positions of a mesh.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder {
    private final List<Vector3f> positions = new ArrayList<>();

    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        positions.add(pose.transformPosition(new Vector3f(x, y, z)));
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        // The quad always spans the whole texture, so the painter does not need the coordinates.
        return this;
    }

    public MeshData buildOrThrow() {
        if (positions.isEmpty()) throw new IllegalStateException("No vertices in the mesh");
        return new MeshData(positions);
    }
}
