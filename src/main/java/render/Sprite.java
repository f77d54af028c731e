/*
 * Sprite image paired with its anchor offset, group and cell index.
 */
package render;

import java.awt.image.BufferedImage;

public record Sprite(BufferedImage image, int anchorX, int anchorY, String group, int cellIndex) {
}
