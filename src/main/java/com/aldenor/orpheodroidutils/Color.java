package com.aldenor.orpheodroidutils;

/**
 * Colour helpers on packed ARGB ints. Callers import this class instead of android.graphics.Color
 * and write android.graphics.Color in full when they need the platform one.
 */
public class Color {

	/**
	 * Multiplies the red, green and blue channels by factor and keeps the alpha, so 0.8 gives the
	 * darker "pressed" shade of a colour. A factor above 1 lightens; each channel is clamped to
	 * 0-255.
	 */
	public static int alterColor(int color, float factor) {
		int a = android.graphics.Color.alpha(color);
		int r = clamp(Math.round(android.graphics.Color.red(color) * factor));
		int g = clamp(Math.round(android.graphics.Color.green(color) * factor));
		int b = clamp(Math.round(android.graphics.Color.blue(color) * factor));
		return android.graphics.Color.argb(a, r, g, b);
	}

	/**
	 * Multiplies the alpha channel by alpha (0-1) and keeps red, green and blue. An opaque colour
	 * with 0.3 gets alpha 77 of 255.
	 */
	public static int alterAlpha(int color, float alpha) {
		int a = clamp(Math.round(android.graphics.Color.alpha(color) * alpha));
		return (color & 0x00FFFFFF) | (a << 24);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
