package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;

import org.joml.Vector4fc;

/** Stand-in for Minecraft's render pass description (not part of the mod): attachments and their clear values. */
public record RenderPassDescriptor(List<Attachment<Optional<Vector4fc>>> colorAttachments,
                                   Attachment<Optional<Double>> depthAttachment) {
    /** An attachment's view and its clear value (empty: load the contents). */
    public record Attachment<T>(GpuTextureView textureView, T clearValue) {
    }
}
