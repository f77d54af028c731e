/*
 * Draws a shadow layer's tile placements into a separate ARGB buffer, then composites that buffer
 * onto the target image. render reads a 28-byte header, then walks boxes, each holding placements
 * of a raw tile id followed by 13-byte rectangles. TilesetResolver maps ids to TileSets and
 * overflow banks, while TxifManager supplies the rect-mode, stamp and primary-id rules from either
 * its regular or its fixed shadow profile. The header mode picks the blend opacity unless one of
 * two exact flag values forces a full-strength composite.
 */
package render;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public final class ShadowRenderer {
    private static final int TILE_SIZE = 16;

    private ShadowRenderer() {
    }

    public static int render(
            byte[] layer,
            Map<Integer, TileSet> tileSets,
            TxifManager txif,
            BufferedImage image,
            StringBuilder log) {
        // Input shorter than the 28-byte header, or no target image, returns 0 without drawing.
        if (layer == null || layer.length < 28 || image == null) {
            append(log, "  Shadow: layer too short\n");
            return 0;
        }

        // Header: type at 0, flags at 12, opacity mode at 16, box count at 24; a type other than
        // 0x0D is only logged and parsing continues.
        int type = BinaryUtil.u32(layer, 0);
        int flags = BinaryUtil.u32(layer, 12);
        int reflectionAlpha = BinaryUtil.u32(layer, 16);
        int boxCount = BinaryUtil.u32(layer, 24);
        if (type != 0x0D) {
            append(log, String.format("  Shadow: unexpected type 0x%08X%n", type));
        }
        append(log, String.format("  Shadow: flags=0x%08X mode=%d boxes=%d%n", flags, reflectionAlpha, boxCount));
        // A zero or negative box count stops here.
        if (boxCount <= 0) {
            append(log, "  Shadow: empty layer\n");
            return 0;
        }

        // Without a TXIF an empty manager is built so the lookups below still have an object to
        // query.
        TxifManager manager = txif == null ? new TxifManager(new byte[0]) : txif;
        // The fixed profile is chosen only when the TXIF has a shadow layout, there are exactly 6
        // boxes and the mode is 12 or 22; it switches the resolver, primary id, override flag,
        // rect-mode and stamp lookups together.
        boolean useFixedShadowTxif = usesFixedProfile(manager, reflectionAlpha, boxCount);
        TilesetResolver resolver = new TilesetResolver(tileSets, manager, useFixedShadowTxif);
        int primaryId = useFixedShadowTxif ? manager.shadowPrimaryTilesetId() : manager.getPrimaryTilesetId();
        int overrideFlag = useFixedShadowTxif ? manager.shadowOverrideFlag() : manager.overrideFlag();
        // Only these exact flag values select the special modes, which skip partial opacity at the
        // end.
        boolean reflectionStampMode = flags == 0x00080008;
        boolean lightSourceMask = flags == 0xFCFFF8FF;
        if (useFixedShadowTxif) {
            append(log, "  Shadow: fixed TXIF stamp profile\n");
        }
        if (reflectionStampMode) {
            append(log, "  Shadow: water reflection mode\n");
        }
        if (lightSourceMask) {
            append(log, "  Shadow: light source mask mode\n");
        }

        // Tiles are gathered in a separate buffer so the whole layer is blended onto the image in
        // one pass at one opacity.
        BufferedImage shadowImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = shadowImage.createGraphics();
        int off = 28;
        int drawn = 0;

        for (int boxIndex = 0; boxIndex < boxCount; boxIndex++) {
            if (off + 12 > layer.length) {
                append(log, "  Shadow: truncated box " + boxIndex + "\n");
                break;
            }
            // Each box has a 12-byte header whose u32 at offset 8 is the placement count; its
            // other 8 bytes are skipped.
            int count = BinaryUtil.u32(layer, off + 8);
            off += 12;
            for (int item = 0; item < count; item++) {
                if (off + 8 > layer.length) {
                    append(log, "  Shadow: truncated placement list\n");
                    // Moving off to the end makes the enclosing loops stop at their next bounds
                    // check.
                    off = layer.length;
                    break;
                }
                // A placement is a u32 raw tile id followed by a u32 rect count.
                int rawTileId = BinaryUtil.u32(layer, off);
                int rectCount = BinaryUtil.u32(layer, off + 4);
                off += 8;
                boolean rectMode = useFixedShadowTxif ? manager.shadowRectMode(rawTileId) : manager.getRectMode(rawTileId);
                TilesetResolver.Resolved resolved = resolver.resolve(rawTileId);
                TileSet tileSet = resolved.tileSet();
                int effectiveTileId = resolved.id();
                if (tileSet == null) {
                    append(log, "  Shadow: missing tileset " + effectiveTileId + ", skipped " + rectCount + " rects\n");
                    // Skips this placement's rects at 13 bytes each, computed in long and clamped
                    // to the layer length: off 100 with 3 rects moves to 139.
                    off = (int) Math.min(layer.length, off + rectCount * 13L);
                    continue;
                }

                boolean fullMap256 = tileSet.width == 256 && tileSet.height == 256;
                boolean isSquare = tileSet.width == tileSet.height && tileSet.width >= 64;
                boolean explicitStamp = useFixedShadowTxif ? manager.shadowExplicitStamp(effectiveTileId) : manager.isExplicitStamp(effectiveTileId);
                // With no override, the tile set right after the primary id, when not a color fill
                // and either 256×256, square of at least 64, or an explicit stamp, loses rect
                // mode, so every cell draws startTileId.
                if (overrideFlag == 0
                        && primaryId != -1
                        && effectiveTileId == primaryId + 1
                        && !tileSet.colorFill
                        && (fullMap256 || isSquare || explicitStamp)) {
                    rectMode = false;
                }

                for (int rect = 0; rect < rectCount; rect++) {
                    if (off + 13 > layer.length) {
                        append(log, "  Shadow: truncated rect list\n");
                        off = layer.length;
                        break;
                    }
                    // Rect: u16 x and y in tiles, u16 width and height (0 treated as 1), u16 start
                    // tile, byte 10 skipped, u8 layer index at 11, u8 flip flags at 12.
                    int mapX = BinaryUtil.u16(layer, off);
                    int mapY = BinaryUtil.u16(layer, off + 2);
                    int tilesWide = Math.max(1, BinaryUtil.u16(layer, off + 4));
                    int tilesHigh = Math.max(1, BinaryUtil.u16(layer, off + 6));
                    int startTileId = BinaryUtil.u16(layer, off + 8);
                    int layerIndex = BinaryUtil.u8(layer, off + 11);
                    int flipFlags = BinaryUtil.u8(layer, off + 12);
                    off += 13;

                    boolean flipX = (flipFlags & 0x01) != 0;
                    boolean flipY = (flipFlags & 0x02) != 0;
                    boolean effectiveRectMode = rectMode;
                    // Bank size in tiles: with tilesPerRow 8 and height 64, 8 columns by 4 rows
                    // give 32 tiles.
                    int bankSourceTiles = Math.max(1, tileSet.tilesPerRow);
                    int bankTileRows = Math.max(1, tileSet.height / TILE_SIZE);
                    int bankTotalTiles = Math.max(1, bankSourceTiles * bankTileRows);
                    // A rect wider or taller than the bank falls back to repeating startTileId.
                    if (effectiveRectMode && (tilesWide > bankSourceTiles || tilesHigh > bankTileRows)) {
                        effectiveRectMode = false;
                    }
                    for (int ty = 0; ty < tilesHigh; ty++) {
                        for (int tx = 0; tx < tilesWide; tx++) {
                            int px = (mapX + tx) * TILE_SIZE;
                            int py = (mapY + ty) * TILE_SIZE;
                            // Positions are in 16-pixel tiles; cells past the right or bottom edge
                            // are skipped.
                            if (px >= image.getWidth() || py >= image.getHeight()) {
                                continue;
                            }
                            int mappedTile;
                            // Rect mode picks tiles from a block starting at startTileId, mirrored
                            // when flipped: start 10, bank width 8, tx 2, ty 1 gives 20; with
                            // flipX and width 3, srcX becomes 0 and the tile is 18.
                            if (effectiveRectMode && !tileSet.colorFill) {
                                int srcX = flipX ? tilesWide - 1 - tx : tx;
                                int srcY = flipY ? tilesHigh - 1 - ty : ty;
                                mappedTile = startTileId + srcX + srcY * bankSourceTiles;
                            } else {
                                mappedTile = startTileId;
                            }
                            // The resolver may redirect ids past the bank's end to another tile
                            // set; otherwise the id wraps by floorMod, so 35 in a 32-tile bank
                            // draws tile 3.
                            TilesetResolver.Overflow overflow = resolver.resolveOverflowBank(effectiveTileId, mappedTile, bankTotalTiles);
                            TileSet drawSet = overflow.tileSet() == null ? tileSet : overflow.tileSet();
                            int drawTileId = overflow.tileSet() == null ? Math.floorMod(mappedTile, bankTotalTiles) : overflow.adjustedTileId();
                            // The flip flags also mirror each tile's own pixels, beyond reordering
                            // which tile sits in each cell.
                            BufferedImage tile = drawSet.getTileImage(drawTileId, 0, layerIndex, flipX, flipY);
                            if (tile != null) {
                                g.drawImage(tile, px, py, null);
                                drawn++;
                            }
                        }
                    }
                }
            }
        }

        g.dispose();
        append(log, "  Shadow: placed " + drawn + " tiles\n");
        // With nothing drawn the target image is left untouched.
        if (drawn == 0) {
            return 0;
        }

        float composite = opacityForMode(reflectionAlpha);
        Graphics2D out = image.createGraphics();
        // Special modes composite the buffer at full strength; otherwise its alpha is scaled by
        // the mode's opacity.
        if (reflectionStampMode || lightSourceMask) {
            out.setComposite(AlphaComposite.SrcOver);
            out.drawImage(shadowImage, 0, 0, null);
            append(log, "  Shadow: full alpha composite for special mode\n");
        } else {
            out.setComposite(AlphaComposite.SrcOver.derive(composite));
            out.drawImage(shadowImage, 0, 0, null);
            append(log, String.format("  Shadow: opacity composite %d%% for mode %d%n", Math.round(composite * 100), reflectionAlpha));
        }
        out.dispose();
        return drawn;
    }

    private static boolean usesFixedProfile(TxifManager txif, int reflectionAlpha, int boxCount) {
        return txif.hasShadowLayout() && boxCount == 6 && (reflectionAlpha == 12 || reflectionAlpha == 22);
    }

    /**
     * Modes 1 to 6 step by 5%, then 8, 9, 10 and 12 map to 35%, 40%, 50% and 60%; 7, 11 and every
     * other value fall back to 35%.
     */
    private static float opacityForMode(int mode) {
        return switch (mode) {
            case 1 -> 0.05f;
            case 2 -> 0.10f;
            case 3 -> 0.15f;
            case 4 -> 0.20f;
            case 5 -> 0.25f;
            case 6 -> 0.30f;
            case 8 -> 0.35f;
            case 9 -> 0.40f;
            case 10 -> 0.50f;
            case 12 -> 0.60f;
            default -> 0.35f;
        };
    }

    /**
     * Logging is skipped when no log is supplied.
     */
    private static void append(StringBuilder log, String text) {
        if (log != null) {
            log.append(text);
        }
    }
}
