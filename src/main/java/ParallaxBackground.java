/*
 * Paints a vertically scrolling backdrop: a sky of colour-gradient bands whose edges come from the
 * frame offsets of one animation, then seven animated layers drawn back to front. Each layer moves
 * by its own share of the gap between the scroll value from setScroll and the camera Y, scaled by
 * 20/256, which gives the parallax; updateLayers only advances the layer animations.
 */
import javax.microedition.lcdui.Graphics;

public final class ParallaxBackground {
	private int scroll;
	private AnimationPlayer[] layers;
	private int bandCount = 5;
	private int[] bandOffsets;
	private int[] flags;
	private Particle[] particles;
	private int baseOffset;
	private static final int[] layerIds = new int[]{131341, 131112, 131220, 131217, 131219, 131218, 131221};
	public static final int[] layerSpeeds = new int[]{1000, 500, 505, 515, 525, 530, 500};
	private static final int[] skyColors = new int[]{12116991, 5620223, 4548312, 1712458, 1249337};

	ParallaxBackground() {
		this.layers = new AnimationPlayer[layerIds.length];

		for(int index = 0; index < layerIds.length; ++index) {
			// Holds for every index 0 to 6, so all seven layers are loaded.
			if(index == 0 || index == 1 || index == 2 || index == 3 || index == 4 || index == 5 || index == 6) {
				this.layers[index] = new AnimationPlayer(ImageCache.loadAnimation(layerIds[index]));
			}
		}

		Bounds firstFrame = this.layers[0].getBounds(0);
		this.baseOffset = firstFrame.offsetY;
		this.bandOffsets = new int[this.bandCount];
		AnimationPlayer skyBands = new AnimationPlayer(ImageCache.loadAnimation(131216));

		for(int index = 0; index < this.bandCount; ++index) {
			Bounds frame;
			if((frame = skyBands.getBounds(index)) == null) {
				this.bandOffsets[index] = -1;
			} else {
				// Band edges are stored negated; an absent band frame gives -1.
				this.bandOffsets[index] = -frame.offsetY;
			}
		}

		this.particles = new Particle[5];

		for(int index = 4; index >= 0; --index) {
			this.particles[index] = new Particle();
		}

		this.flags = new int[GameData.prices.length / 3];
	}

	public final void dispose() {
		for(int index = 0; index < layerIds.length; ++index) {
			if(this.layers[index] != null) {
				this.layers[index] = null;
			}
		}

		this.layers = null;
		this.bandOffsets = null;
	}

	public final void paintLayers(Graphics graphics, int x, int y, int cameraY) {
		System.currentTimeMillis();
		int screenWidth = Device.getWidth();
		int screenHeight = Device.getHeight();
		// The sky follows the camera at 20/256: cameraY -256 gives 20*256>>8 = 20, so baseY = y -
		// 20.
		int baseY = y - (20 * (0 - cameraY) >> 8);
		int skyTop = (screenHeight >> 1) - this.bandOffsets[this.bandCount - 1] + baseY;
		// When skyTop is not negative, the whole screen is first filled with skyColors[4] and the
		// bands then paint over it.
		if(skyTop >= 0) {
			graphics.setColor(skyColors[this.bandCount - 1]);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		for(int band = 0; band < this.bandCount - 1; ++band) {
			// Band i runs from baseY - bandOffsets[i+1] down to baseY - bandOffsets[i] and blends
			// colour i+1 into colour i; bands wholly off screen are skipped.
			int bandTop = baseY - this.bandOffsets[band + 1];
			int bandBottom = baseY - this.bandOffsets[band];
			if(bandTop < screenHeight && bandBottom >= 0) {
				ListMenu.fillGradient(graphics, 0, bandTop, screenWidth, bandBottom - bandTop, skyColors[band + 1], skyColors[band], 5);
			}
		}

		for(int layer = layerIds.length - 1; layer >= 0; --layer) {
			if(this.layers[layer] != null) {
				// The factor is (speed - 50)/1000: with scroll 0 and cameraY -1000, speed 500
				// gives 450, then 20*450>>8 = 35, so layerY = y - 35; speed 1000 gives y - 74.
				int layerY = y - (20 * (-this.scroll + (this.scroll - cameraY) * (layerSpeeds[layer] - 50) / 1000) >> 8);
				this.layers[layer].draw(graphics, x, layerY);
			}
		}

	}

	public final int updateLayers(int delta) {
		for(int layer = layerIds.length - 1; layer >= 0; --layer) {
			if(this.layers[layer] != null) {
				this.layers[layer].advance(delta);
			}
		}

		return -1;
	}

	public final int getBaseOffset() {
		return -this.baseOffset;
	}

	public final int getScaledOffset() {
		// Undoes the 20/256 scale: baseOffset -20 gives (20<<8)/20 = 256.
		return (-this.baseOffset << 8) / 20;
	}

	public final void setScroll(int scroll) {
		this.scroll = scroll;
	}

	public final int getScroll() {
		return this.scroll;
	}

	public final void clearFlags() {
		for(int index = 0; index < GameData.prices.length / 3; ++index) {
			this.flags[index] = 0;
		}

	}
}
