package net.minecraft.client.main;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vulkan.VulkanBackend;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;
import com.mojang.blaze3d.vulkan.VulkanGpuTexture;
import com.mojang.blaze3d.vulkan.VulkanGpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;

import standin.host.ModLoader;

/**
 * Stand-in for Minecraft's client start and render loop (not part of the mod). It starts the mods the way the
 * loader chosen by the host agent does, creates the device and renders headless frames: acquire, a render
 * pass that clears and draws a batch of three triangles through one indirect draw, their colour from a uniform buffer bound with
 * push descriptors, timestamps, submit, blit, present, tick. At exit the last frame is written as a PNG.
 *
 * <p>{@code --frames N --screenshot FILE}; the world is joined halfway.
 */
public final class Main {
    private static final String VERTEX = """
            #version 450
            // Draw i of the batch (firstInstance i) is a triangle in the i-th third of the target.
            const vec2 CORNERS[3] = vec2[](vec2(-0.8, 0.6), vec2(0.8, 0.6), vec2(0.0, -0.6));
            void main() {
                vec2 corner = CORNERS[gl_VertexIndex];
                gl_Position = vec4((gl_InstanceIndex * 2.0 - 2.0 + corner.x) / 3.0, corner.y, 0.0, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 450
            layout(set = 0, binding = 0) uniform Colour { vec4 colour; };
            layout(location = 0) out vec4 fragColour;
            void main() {
                fragColour = colour;
            }
            """;
    public static final int DRAWS = 3;

    public final Minecraft minecraft = new Minecraft();
    public final VulkanDevice device;
    public final VulkanCommandEncoder encoder;
    public final VulkanGpuSurface surface;
    public final VulkanRenderPipeline pipeline;
    public final VulkanGpuBuffer.Direct drawCommands;
    public VulkanGpuBuffer.Direct uniform;
    public VulkanGpuTexture target;
    public VulkanGpuTextureView targetView;
    public SectionRenderDispatcher sections;
    public final Vector4f clearColour = new Vector4f(0.2f, 0.4f, 0.6f, 1f);
    public final Vector4f drawColour = new Vector4f(1f, 0.6f, 0.2f, 1f);

    public static void main(String[] args) throws Exception {
        int frames = 60;
        Path screenshot = Path.of("screenshot.png");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--frames" -> frames = Integer.parseInt(args[i + 1]);
                case "--screenshot" -> screenshot = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Main game = start();
        for (int frame = 0; frame < frames; frame++) {
            if (frame == frames / 2) game.joinWorld();
            game.frame();
        }
        game.close(screenshot);
    }

    /** Runs the mods' entrypoints, then creates the device and the renderer's objects. */
    public static Main start() throws Exception {
        ModLoader.runEntrypoints();
        return new Main(VulkanBackend.createDevice());
    }

    private Main(VulkanDevice device) {
        this.device = device;
        RenderSystem.initRenderer(device);
        encoder = new VulkanCommandEncoder(device);
        surface = new VulkanGpuSurface(device, encoder);
        surface.configure(96, 64);
        createTarget(96, 64);
        pipeline = new VulkanRenderPipeline(device, VERTEX, FRAGMENT, 1, VK_FORMAT_R8G8B8A8_UNORM);
        uniform = new VulkanGpuBuffer.Direct(device, VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT, 16, false);
        drawCommands = new VulkanGpuBuffer.Direct(device, VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT, DRAWS * 16L, false);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // VkDrawIndirectCommand: vertexCount, instanceCount, firstVertex, firstInstance
            ByteBuffer commands = stack.malloc(DRAWS * 16);
            for (int i = 0; i < DRAWS; i++) commands.putInt(3).putInt(1).putInt(0).putInt(i);
            encoder.writeToBuffer(drawCommands, commands.flip(), 0);
        }
    }

    private void createTarget(int width, int height) {
        target = new VulkanGpuTexture(device, TextureFormat.RGBA8, width, height, VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT
                | VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT);
        targetView = target.createView();
    }

    /** The player joins a world: the client gets a level, and terrain rendering starts. */
    public void joinWorld() {
        minecraft.level = new ClientLevel();
        sections = new SectionRenderDispatcher(device);
    }

    public void frame() {
        surface.acquireNextTexture();
        encoder.writeTimestamp();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            encoder.writeToBuffer(uniform, drawColour.get(stack.malloc(16)), 0);
            // The level renderer makes its uploads visible before it starts its passes.
            VulkanCommandEncoder.memoryBarrier(encoder.commandBuffer(), stack);
        }
        try (VulkanRenderPass pass = beginPass()) {
            pass.setPipeline(pipeline);
            pass.pushDescriptors(uniform);
            pass.drawIndirect(drawCommands, 0, DRAWS, 16);
            pass.writeTimestamp();
        }
        encoder.submit();
        surface.blitFromTexture(target);
        surface.present();
        minecraft.tick();
    }

    /** A pass that clears the target to {@link #clearColour}. */
    public VulkanRenderPass beginPass() {
        return encoder.createRenderPass(new RenderPassDescriptor(
                List.of(new RenderPassDescriptor.Attachment<Optional<Vector4fc>>(targetView, Optional.of(clearColour))), null));
    }

    /** The window was resized: new swapchain images and a new target, the old ones destroyed. */
    public void resize(int width, int height) {
        vkDeviceWaitIdle(device.vkDevice());
        surface.configure(width, height);
        targetView.destroy();
        target.destroy();
        createTarget(width, height);
    }

    /** The last frame's pixels, RGBA, row by row. */
    public ByteBuffer readPixels() {
        int size = target.getWidth(0) * target.getHeight(0) * 4;
        VulkanGpuBuffer.Direct readback = new VulkanGpuBuffer.Direct(device, VK_BUFFER_USAGE_TRANSFER_DST_BIT, size, true);
        ByteBuffer pixels = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        encoder.copyTextureToBuffer(target, readback, 0, () -> pixels.put(readback.map()).flip(), 0);
        // Reading the GPU clock submits the copy with it and waits for both.
        encoder.getTimestampNow();
        readback.destroy();
        return pixels;
    }

    public void close(Path screenshot) throws Exception {
        ByteBuffer pixels = readPixels();
        int width = target.getWidth(0);
        BufferedImage image = new BufferedImage(width, target.getHeight(0), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * image.getHeight(); i++) {
            int r = pixels.get(i * 4) & 0xFF, g = pixels.get(i * 4 + 1) & 0xFF, b = pixels.get(i * 4 + 2) & 0xFF, a = pixels.get(i * 4 + 3) & 0xFF;
            image.setRGB(i % width, i / width, a << 24 | r << 16 | g << 8 | b);
        }
        ImageIO.write(image, "png", screenshot.toFile());
        vkDeviceWaitIdle(device.vkDevice());
        if (sections != null) sections.close();
        uniform.destroy();
        drawCommands.destroy();
        pipeline.destroy();
        targetView.destroy();
        target.destroy();
        surface.destroy();
        encoder.destroy();
        device.close();
    }
}
