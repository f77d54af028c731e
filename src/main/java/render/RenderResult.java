/*
 * Bundles a rendered image with its log text and drawn-item count.
 */
package render;

import java.awt.image.BufferedImage;

public record RenderResult(BufferedImage image, String log, int drawnItems) {
}
