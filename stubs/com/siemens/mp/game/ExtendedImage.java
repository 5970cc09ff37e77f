/*
 * Stand-in for the Siemens phone's ExtendedImage, which is served nowhere: only the members the
 * MIDlet calls. blitToScreen writes to the phone's screen directly, which the emulator does not
 * let a MIDlet reach: here it draws nothing.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtendedImage {
	private Image image;

	public ExtendedImage(Image image) {
		this.image = image;
	}

	/** Paints 1-bit pixels: rows of width bits, high bit first, 1 black and 0 white. */
	public void setPixels(byte[] pixels, int x, int y, int width, int height) {
		Graphics g = image.getGraphics();
		int rowBytes = (width + 7) / 8;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int bit = pixels[row * rowBytes + col / 8] & (0x80 >> (col % 8));
				g.setColor(bit != 0 ? 0 : 0xFFFFFF);
				g.fillRect(x + col, y + row, 1, 1);
			}
		}
	}

	/** Draws nothing: see the top of this file. */
	public void blitToScreen(int x, int y) {
	}
}
