/*
 * Builds cropped, 64x64 downscaled copies of Pal portrait textures. crop finds the opaque bounding
 * box of a 128x128 portrait, pads it and centres a square on it, and small area-averages that
 * square into a registered DynamicTexture. Both caches are keyed by source location and are
 * emptied when the active resource manager changes or a reload bumps generation. small calls crop
 * first so that reset and the manager field happen before it reads manager. Read failures fall
 * back to the FULL crop or to the original texture.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/** Caches cropped portrait regions and downscaled portrait textures, reset on resource reload. */
final class PalPortraitRenderer {

	static final int SMALL_SIZE = 64;

	/**
	 * A square of source pixels: u and v are its top-left corner and size is its side.
	 */
	record Crop(int u, int v, int size) {
	}

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Crop FULL = new Crop(0, 0, 128);
	private static final Map<ResourceLocation, Crop> CROPS = new HashMap<>();
	private static final Map<ResourceLocation, ResourceLocation> SMALL = new HashMap<>();
	private static ResourceManager manager;
	/**
	 * RELOAD increments generation; loadedGeneration is the generation the caches were built for,
	 * and the caches are stale whenever the two differ.
	 */
	private static int generation;
	private static int loadedGeneration = -1;

	private static final ResourceManagerReloadListener RELOAD = ignored -> generation++;

	private PalPortraitRenderer() {
	}

	static Crop crop(ResourceLocation source) {
		ResourceManager active = Minecraft.m_91087_().m_91098_();
		// A new manager instance gets the reload listener once, after the previous small textures
		// are released.
		if (manager != active) {
			clearSmall();
			manager = active;
			CROPS.clear();
			loadedGeneration = generation;
			if (active instanceof ReloadableResourceManager reloadable) {
				reloadable.m_7217_(RELOAD);
			}
		} else if (loadedGeneration != generation) {
			clearSmall();
			CROPS.clear();
			loadedGeneration = generation;
		}
		// Failed reads are cached as FULL too, so a broken texture is not reread until the next
		// reset.
		return CROPS.computeIfAbsent(source, key -> readCrop(active, key));
	}

	static ResourceLocation small(ResourceLocation source) {
		Crop crop = crop(source);
		return SMALL.computeIfAbsent(source,
				key -> createSmall(manager, key, crop));
	}

	private static void clearSmall() {
		for (Map.Entry<ResourceLocation, ResourceLocation> entry : SMALL
				.entrySet()) {
			// Entries mapped to themselves are fallback originals, not textures made here, so they
			// are not released.
			if (!entry.getKey().equals(entry.getValue())) {
				Minecraft.m_91087_().m_91097_().m_118513_(entry.getValue());
			}
		}
		SMALL.clear();
	}

	private static ResourceLocation createSmall(ResourceManager resources,
			ResourceLocation source, Crop crop) {
		try (InputStream input = resources.m_213713_(source).orElseThrow().m_215507_();
				NativeImage original = NativeImage.m_85058_(input)) {
			DynamicTexture texture = new DynamicTexture(SMALL_SIZE, SMALL_SIZE, false);
			NativeImage pixels = texture.m_117991_();
			if (pixels == null)
				throw new IllegalStateException("Portrait texture was closed");
			for (int y = 0; y < SMALL_SIZE; y++)
				for (int x = 0; x < SMALL_SIZE; x++)
					pixels.m_84988_(x, y, sample(original, crop, x, y));
			texture.m_117960_(true, false);
			texture.m_117985_();
			return Minecraft.m_91087_().m_91097_().m_118490_("evbeza_portrait", texture);
		} catch (IOException | RuntimeException failure) {
			LOGGER.warn("Could not prepare small Pal portrait {}", source, failure);
			// The source itself is returned and cached, so callers draw the full-size original.
			return source;
		}
	}

	/**
	 * Each target pixel covers a crop.size/64 square; at size 96, x 1 covers source 1.5..3.0,
	 * weighting column 1 by 0.5 and column 2 by 1.0. Colours are also weighted by alpha, so
	 * transparent pixels add no colour, and red sits in the low byte.
	 */
	private static int sample(NativeImage source, Crop crop, int x, int y) {
		double left = crop.u() + (double) x * crop.size() / SMALL_SIZE;
		double right = crop.u() + (double) (x + 1) * crop.size() / SMALL_SIZE;
		double top = crop.v() + (double) y * crop.size() / SMALL_SIZE;
		double bottom = crop.v() + (double) (y + 1) * crop.size() / SMALL_SIZE;
		double alpha = 0;
		double red = 0;
		double green = 0;
		double blue = 0;
		for (int sy = (int) top; sy < Math.ceil(bottom); sy++) {
			double wy = Math.min(sy + 1, bottom) - Math.max(sy, top);
			for (int sx = (int) left; sx < Math.ceil(right); sx++) {
				double wx = Math.min(sx + 1, right) - Math.max(sx, left);
				int color = source.m_84985_(sx, sy);
				double weight = wx * wy * (color >>> 24 & 0xFF);
				alpha += weight;
				red += weight * (color & 0xFF);
				green += weight * (color >>> 8 & 0xFF);
				blue += weight * (color >>> 16 & 0xFF);
			}
		}
		// Alpha is averaged over the footprint area; zero alpha returns a transparent pixel before
		// any division by alpha.
		int a = channel(alpha / ((right - left) * (bottom - top)));
		if (a == 0)
			return 0;
		return a << 24 | channel(blue / alpha) << 16
				| channel(green / alpha) << 8 | channel(red / alpha);
	}

	private static int channel(double value) {
		return Math.max(0, Math.min(255, (int) Math.round(value)));
	}

	private static Crop readCrop(ResourceManager resources, ResourceLocation source) {
		try (InputStream input = resources.m_213713_(source).orElseThrow().m_215507_();
				NativeImage image = NativeImage.m_85058_(input)) {
			// Only 128x128 images are cropped; any other size uses FULL.
			if (image.m_84982_() != 128 || image.m_85084_() != 128)
				return FULL;
			int minX = 128;
			int minY = 128;
			int maxX = 0;
			int maxY = 0;
			for (int y = 0; y < 128; y++) {
				for (int x = 0; x < 128; x++) {
					// Pixels with alpha of 8 or less count as empty.
					if ((image.m_84985_(x, y) >>> 24 & 0xFF) <= 8)
						continue;
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x + 1);
					maxY = Math.max(maxY, y + 1);
				}
			}
			if (maxX == 0)
				return FULL;
			// The side is the larger extent plus 8, capped at 128, centred and clamped inside; a
			// box x 30..70, y 20..100 gives side 88, u 6, v 16.
			int side = Math.min(128, Math.max(maxX - minX, maxY - minY) + 8);
			int u = Math.max(0, Math.min(128 - side, (minX + maxX - side) / 2));
			int v = Math.max(0, Math.min(128 - side, (minY + maxY - side) / 2));
			return new Crop(u, v, side);
		} catch (IOException | RuntimeException failure) {
			LOGGER.warn("Could not inspect Pal portrait {}", source, failure);
			return FULL;
		}
	}
}
