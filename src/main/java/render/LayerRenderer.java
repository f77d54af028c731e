/*
 * Draws binary layer records onto a BufferedImage, choosing the routine by a numeric type code.
 * Pair layers (2 and 10) hold a Normal payload and a CTA payload behind two size words. Static
 * payloads (5 and 13) are walked block by block and tile by tile. Type 11 scrolls a re-tagged
 * static payload, type 12 tints a nested pair from a looping color key table, and type 14 goes to
 * CtaRenderer. An immutable Style carries tint, alpha, offset and repeat down through nested
 * payloads, and each render method returns a count of drawn tiles or cells, summed through the
 * nesting.
 */
package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders raw layer structure bytes by type. Type 1 draws nothing, and type 13
 * payloads are drawn with the same tile-block writer as type 5.
 */
public final class LayerRenderer {
    /**
     * Tile area in cells at or below which a tile is drawn as one rectangle image rather than cell
     * by cell: 8x16 = 128 uses the rectangle, while 9x15 = 135 goes cell by cell.
     */
    private static final int RECT_COMPOSITE_TILE_LIMIT = 128;

    private LayerRenderer() {}

    /**
     * Tint is a 15-bit color of three 5-bit channels with red lowest, and alpha is a 1..31 scale
     * where 31 is full. Offsets accumulate through nesting, and repeat makes renderStatic draw
     * wrapped copies.
     */
    private record Style(int tint, int alpha, int offsetX, int offsetY, boolean repeat) {
        /**
         * Every Style, however built, holds a 15-bit tint and an alpha in 1..31; a raw alpha of 0,
         * or any value above 30, becomes 31, meaning full strength rather than invisible.
         */
        Style {
            tint &= 0x7fff;
            alpha = normalizeAlpha(alpha);
        }

        /**
         * The channel-wise product can only keep or darken each channel, and white 0x7fff is the
         * identity, since 31 * b / 31 = b.
         */
        Style withTint(int nestedTint) {
            return new Style(multiplyTint(tint, nestedTint), alpha, offsetX, offsetY, repeat);
        }

        Style withAlpha(int nestedAlpha) {
            nestedAlpha = normalizeAlpha(nestedAlpha);
            // With alpha 31 and nested alpha 16 the result is 31 * 16 / 31 = 16, and 10 with 10
            // gives 100 / 31 = 3. The floor of 1 matters, because 1 * 1 / 31 = 0 would otherwise
            // be turned into full alpha 31 by the constructor.
            int effectiveAlpha = Math.max(1, Math.min(31, alpha * nestedAlpha / 31));
            return new Style(tint, effectiveAlpha, offsetX, offsetY, repeat);
        }

        Style withOffset(int nestedX, int nestedY) {
            // Nested offsets add to the parent's, so each level places its tiles relative to the
            // level that contains it.
            return new Style(tint, alpha, offsetX + nestedX, offsetY + nestedY, repeat);
        }

        /**
         * The other with* methods copy repeat, so once a level turns it on, every nested level
         * keeps it.
         */
        Style repeating() {
            return new Style(tint, alpha, offsetX, offsetY, true);
        }
    }

    /**
     * Full render at the given tick, starting from the identity Style: white tint, full alpha, no
     * offset and no repeat.
     */
    public static int renderLayer(byte[] data, int type,
                                  Map<Integer, TileSet> tilesetByCgId,
                                  TxifManager txif,
                                  BufferedImage target,
                                  List<CtaRenderer.CtaAnimation> ctaOut,
                                  int timerTicks,
                                  StringBuilder diag) {
        return renderStyled(data, type, tilesetByCgId, txif, target, ctaOut, timerTicks,
                new Style(0x7fff, 31, 0, 0, false), diag);
    }

    /**
     * Renders the layer at tick 0. The extra byte array is not used.
     */
    public static int renderLayer(byte[] data, int type,
                                  Map<Integer, TileSet> tilesetByCgId,
                                  TxifManager txif,
                                  BufferedImage target,
                                  byte[] unused,
                                  List<CtaRenderer.CtaAnimation> ctaOut,
                                  StringBuilder diag) {
        return renderLayer(data, type, tilesetByCgId, txif, target, ctaOut, 0, diag);
    }

    /**
     * Renders only the static half of a layer: the Normal side of pair layers
     * (types 2 and 10) and plain static layers (types 5 and 13). Other types draw
     * nothing here.
     */
    public static int renderStaticPart(byte[] data, int type,
                                       Map<Integer, TileSet> tilesetByCgId,
                                       TxifManager txif,
                                       BufferedImage target,
                                       List<CtaRenderer.CtaAnimation> ctaOut,
                                       StringBuilder diag) {
        // Null data, data shorter than one type word, or a missing target yields 0 drawn.
        if (data == null || data.length < 4 || target == null) return 0;
        Style root = new Style(0x7fff, 31, 0, 0, false);
        return switch (type) {
            // Type 2 has its pair header right after the type word at 4. Type 10 has it at 28,
            // after a 24-byte config, and is drawn repeating as renderMultiScroll does, so this
            // half matches what a full render draws.
            case 2  -> renderPairPart(data, 4, tilesetByCgId, txif, target, ctaOut, 0, root,
                    true, false, diag);
            // Static payloads are drawn straight through renderStatic, with no UV phase.
            case 5, 13 -> renderStatic(data, tilesetByCgId, target, root, diag);
            case 10 -> renderPairPart(data, 28, tilesetByCgId, txif, target, ctaOut, 0,
                    root.repeating(), true, false, diag);
            default -> 0;
        };
    }

    /**
     * Renders only the animated half of a layer at the given tick: the CTA side
     * of pair layers (types 2 and 10) and whole UVScroll, ColorAnime and CTA
     * layers (types 11, 12 and 14).
     */
    public static int renderAnimatedPart(byte[] data, int type,
                                         Map<Integer, TileSet> tilesetByCgId,
                                         TxifManager txif,
                                         BufferedImage target,
                                         List<CtaRenderer.CtaAnimation> ctaOut,
                                         int timerTicks,
                                         StringBuilder diag) {
        // Same guards as renderStaticPart, so both halves agree on which inputs count as empty.
        if (data == null || data.length < 4 || target == null) return 0;
        Style root = new Style(0x7fff, 31, 0, 0, false);
        return switch (type) {
            case 2 -> renderPairPart(data, 4, tilesetByCgId, txif, target, ctaOut, timerTicks,
                    root, false, true, diag);
            case 10 -> renderPairPart(data, 28, tilesetByCgId, txif, target, ctaOut, timerTicks,
                    root.repeating(), false, true, diag);
            // A ColorAnime layer goes through renderPair and draws both halves of its nested pair,
            // because its tint changes over time; UVScroll likewise redraws its whole payload at
            // the current phase.
            case 11, 12, 14 -> renderStyled(data, type, tilesetByCgId, txif, target, ctaOut,
                    timerTicks, root, diag);
            default -> 0;
        };
    }

    /** Reports whether a layer can produce frame-varying pixels. */
    public static boolean hasAnimatedPart(byte[] data, int type) {
        // Types 11 and 12 are always reported as animated, even with zero speeds or a single key.
        // Types 1, 5 and 13 are never animated.
        return switch (type) {
            case 2, 10 -> CtaRenderer.containsPlacements(data, type);
            case 11, 12 -> true;
            // Only this branch checks for null before parsing; types 2 and 10 pass the data to
            // containsPlacements unchecked.
            case 14 -> data != null && !CtaRenderer.parseSection(data).placements().isEmpty();
            default -> false;
        };
    }

    /**
     * Central dispatcher for top-level layers and nested payloads alike. renderPairPart calls back
     * into it with type 13 or 14, so recursion follows the nesting and the same Style object
     * travels down.
     */
    private static int renderStyled(byte[] data, int type,
                                    Map<Integer, TileSet> tilesetByCgId,
                                    TxifManager txif,
                                    BufferedImage target,
                                    List<CtaRenderer.CtaAnimation> ctaOut,
                                    int timerTicks,
                                    Style style,
                                    StringBuilder diag) {
        if (data == null || data.length < 4 || target == null) return 0;
        return switch (type) {
            case 1  -> 0;   // "Normal" - no structured visual here
            case 2  -> renderPair(data, 4, tilesetByCgId, txif, target, ctaOut, timerTicks, style, diag);
            case 5, 13 -> renderStatic(data, tilesetByCgId, target, style, diag);
            case 10 -> renderMultiScroll(data, tilesetByCgId, txif, target, ctaOut, timerTicks, style, diag);
            case 11 -> renderUvScroll(data, tilesetByCgId, target, timerTicks, style, diag);
            case 12 -> renderColorAnime(data, tilesetByCgId, txif, target, ctaOut, timerTicks, style, diag);
            // The CTA renderer receives the style unpacked into fields and appends any animations
            // it builds to ctaOut.
            case 14 -> CtaRenderer.renderSection(target, tilesetByCgId, CtaRenderer.parseSection(data),
                    ctaOut, timerTicks, style.offsetX(), style.offsetY(), style.repeat(),
                    style.tint(), style.alpha(), diag);
            default -> 0;
        };
    }

    private static int renderPair(byte[] data, int off,
                                  Map<Integer, TileSet> tilesetByCgId,
                                  TxifManager txif,
                                  BufferedImage target,
                                  List<CtaRenderer.CtaAnimation> ctaOut,
                                  int timerTicks,
                                  Style style,
                                  StringBuilder diag) {
        // Both halves are requested, so the Normal part is drawn first and the CTA part over it.
        return renderPairPart(data, off, tilesetByCgId, txif, target, ctaOut, timerTicks,
                style, true, true, diag);
    }

    /** Renders a selected half of a Normal/CTA pair in authored order. */
    private static int renderPairPart(byte[] data, int off,
                                      Map<Integer, TileSet> tilesetByCgId,
                                      TxifManager txif,
                                      BufferedImage target,
                                      List<CtaRenderer.CtaAnimation> ctaOut,
                                      int timerTicks,
                                      Style style,
                                      boolean normal,
                                      boolean cta,
                                      StringBuilder diag) {
        // The header is two u32 sizes, Normal then CTA, followed by the Normal bytes and then the
        // CTA bytes. With off 4, normalSize 40 and ctaSize 20, Normal occupies 12..52 and CTA
        // 52..72, so data needs at least 72 bytes.
        if (off < 0 || off + 8 > data.length) return 0;
        int normalSize = BinaryUtil.u32(data, off);
        int ctaSize = BinaryUtil.u32(data, off + 4);
        off += 8;

        int drawn = 0;
        // Each half is copied into its own array, so nested offsets start at 0. A half whose
        // leading type word is not 13 (Normal) or 14 (CTA) is skipped without drawing.
        if (normal && normalSize >= 4 && off + normalSize <= data.length) {
            byte[] normalData = BinaryUtil.slice(data, off, off + normalSize);
            if (BinaryUtil.u32(normalData, 0) == 13) {
                drawn += renderStyled(normalData, 13, tilesetByCgId, txif,
                        target, ctaOut, timerTicks, style, diag);
            }
        }
        // The CTA start moves past the Normal bytes even when the Normal half is not drawn, so
        // CTA-only rendering still finds its bytes; a negative size counts as 0.
        off += Math.max(0, normalSize);
        if (cta && ctaSize >= 4 && off + ctaSize <= data.length) {
            byte[] ctaData = BinaryUtil.slice(data, off, off + ctaSize);
            if (BinaryUtil.u32(ctaData, 0) == 14) {
                drawn += renderStyled(ctaData, 14, tilesetByCgId, txif,
                        target, ctaOut, timerTicks, style, diag);
            }
        }
        return drawn;
    }

    private static int renderMultiScroll(byte[] data,
                                         Map<Integer, TileSet> tilesetByCgId,
                                         TxifManager txif,
                                         BufferedImage target,
                                         List<CtaRenderer.CtaAnimation> ctaOut,
                                         int timerTicks,
                                         Style style,
                                         StringBuilder diag) {
        // 4 type bytes, 24 config bytes and an 8-byte pair header give the 36-byte minimum. The
        // six config words are only written to diag and do not affect drawing.
        if (data.length < 36) return 0;
        if (diag != null) {
            diag.append("  MultiScroll config:");
            for (int i = 0; i < 6; i++) diag.append(' ').append(BinaryUtil.s32(data, 4 + i * 4));
            diag.append('\n');
        }
        // Repeat makes every tile in the pair draw at three shifts per axis.
        return renderPair(data, 28, tilesetByCgId, txif, target, ctaOut, timerTicks,
                style.repeating(), diag);
    }

    private static int renderUvScroll(byte[] data,
                                      Map<Integer, TileSet> tilesetByCgId,
                                      BufferedImage target,
                                      int timerTicks,
                                      Style style,
                                      StringBuilder diag) {
        // Layout is type at 0, u speed at 4, v speed at 8, then a static body from byte 12.
        if (data.length < 40) return 0;
        int uSpeed = BinaryUtil.s32(data, 4);
        int vSpeed = BinaryUtil.s32(data, 8);
        // The copy drops the 8 speed bytes, and the tag takes the type word's place: data of 100
        // bytes gives a 96-byte view, with 88 body bytes copied to offset 4.
        byte[] normalView = new byte[data.length - 8];
        BinaryUtil.putU32(normalView, 0, 13);  // re-tag the body as a Normal-view (0x0D) payload
        System.arraycopy(data, 12, normalView, 4, data.length - 12);
        // Computed with the same phasePixels as visualState, so the equality key tracks exactly
        // the phase that is drawn.
        int phaseX = phasePixels(uSpeed, timerTicks);
        int phaseY = phasePixels(vSpeed, timerTicks);
        // Any nonzero phase forces the rectangle path for every tile, whatever its size.
        int drawn = renderStatic(normalView, tilesetByCgId, target, style, diag, phaseX, phaseY);
        if (diag != null) {
            diag.append("  UVScroll phase: ").append(phaseX).append(',').append(phaseY).append('\n');
        }
        return drawn;
    }

    private static int renderColorAnime(byte[] data,
                                        Map<Integer, TileSet> tilesetByCgId,
                                        TxifManager txif,
                                        BufferedImage target,
                                        List<CtaRenderer.CtaAnimation> ctaOut,
                                        int timerTicks,
                                        Style style,
                                        StringBuilder diag) {
        // Layout is type at 0, nestedOff at 4 measured from byte 8, keyCount at 8, and 8-byte
        // color keys from byte 12.
        if (data.length < 16) return 0;
        int nestedOff = BinaryUtil.u32(data, 4);
        int keyCount = BinaryUtil.u32(data, 8);
        int keysBytes = Math.max(0, keyCount) * 8;
        // The key table must fit in the data, and the nested pair must start at or after its end.
        // With keyCount 2, keys span 12..28, so nestedOff must be at least 20, putting the pair at
        // 28 or later.
        if (keyCount <= 0 || 12 + keysBytes > data.length || nestedOff < 4 + keysBytes) return 0;
        int tint = colorAtTick(data, 12, keyCount, timerTicks);
        int nested = 8 + nestedOff;
        if (diag != null) diag.append(String.format("  ColorAnime tint=0x%04X keys=%d%n",
                tint, keyCount));
        // The current tint is multiplied into the style, so enclosing tints and this layer's tint
        // combine channel by channel.
        return renderPair(data, nested, tilesetByCgId, txif, target, ctaOut, timerTicks,
                style.withTint(tint), diag);
    }

    private static int renderStatic(byte[] data,
                                    Map<Integer, TileSet> tilesetByCgId,
                                    BufferedImage target,
                                    Style style,
                                    StringBuilder diag) {
        return renderStatic(data, tilesetByCgId, target, style, diag, 0, 0);
    }

    /**
     * Renders a Normal-view tile payload. Small tiles (or any tile when a
     * UV-scroll phase is set) are drawn as one rectangle image, wrapped by the
     * phase; larger unscrolled tiles are drawn cell by cell.
     */
    private static int renderStatic(byte[] data,
                                    Map<Integer, TileSet> tilesetByCgId,
                                    BufferedImage target,
                                    Style style,
                                    StringBuilder diag,
                                    int uvPhaseX,
                                    int uvPhaseY) {
        // Header layout is tag at 0, cell pixel size at 4, cellsX at 8, base x and y as s16 at 12
        // and 14, alpha at 16, bounding box width and height in cells as u16 at 20 and 22, and
        // block count at 24. Blocks begin at 28.
        if (data == null || data.length < 28) return 0;
        int cellSize = BinaryUtil.u32(data, 4);
        int cellsX = BinaryUtil.u32(data, 8);
        int baseX  = BinaryUtil.s16(data, 12) + style.offsetX();
        int baseY  = BinaryUtil.s16(data, 14) + style.offsetY();
        int alpha  = BinaryUtil.u32(data, 16);
        int bbW    = BinaryUtil.u16(data, 20);
        int bbH    = BinaryUtil.u16(data, 22);
        int blocks = BinaryUtil.u32(data, 24);
        // cellsX is only required to be positive. The caps of 10000 blocks here and 50000 anims
        // below bound the loops against corrupt counts.
        if (cellSize <= 0 || cellsX <= 0 || blocks <= 0 || blocks > 10000) return 0;
        // The payload's own alpha is combined with the inherited one through withAlpha.
        Style tileStyle = style.withAlpha(alpha);
        int pixelBoundsW = bbW * cellSize;
        int pixelBoundsH = bbH * cellSize;
        // When repeating, each axis is drawn at three shifts of one bounding-box width or height,
        // nine placements in all. With bbW 20 and cellSize 16 the x shifts are -320, 0 and 320. An
        // axis with a zero box size is not repeated.
        int[] shiftsX = tileStyle.repeat() && pixelBoundsW > 0
                ? new int[] { -pixelBoundsW, 0, pixelBoundsW } : new int[] { 0 };
        int[] shiftsY = tileStyle.repeat() && pixelBoundsH > 0
                ? new int[] { -pixelBoundsH, 0, pixelBoundsH } : new int[] { 0 };

        int off = 28;
        int drawn = 0;
        // One Graphics2D serves the whole payload and is disposed once after the loops.
        java.awt.Graphics2D g = target.createGraphics();
        // Each loop checks there are enough bytes left before reading a record, so a truncated
        // payload stops drawing instead of throwing.
        for (int block = 0; block < blocks && off + 12 <= data.length; block++) {
            // Block header: 8 skipped bytes precede animCount.
            int animCount = BinaryUtil.u32(data, off + 8);
            off += 12;
            // A bad anim count stops every remaining block, not just this one.
            if (animCount < 0 || animCount > 50000) break;
            for (int anime = 0; anime < animCount && off + 8 <= data.length; anime++) {
                // Each anim entry is a cgId and a tileCount, followed by tileCount 13-byte tile
                // records.
                int cgId = BinaryUtil.u32(data, off);
                int tileCount = BinaryUtil.u32(data, off + 4);
                off += 8;
                // A missing tileset still lets the loop step through its tile records, which keeps
                // later entries aligned; the tiles themselves are skipped.
                TileSet tileset = tilesetByCgId.get(cgId);
                // Tile record layout is x, y, w, h and cell as s16, then ci, cj and a flip mask as
                // single bytes.
                for (int tile = 0; tile < tileCount && off + 13 <= data.length; tile++) {
                    int tx = BinaryUtil.s16(data, off);
                    int ty = BinaryUtil.s16(data, off + 2);
                    int w  = BinaryUtil.s16(data, off + 4);
                    int h  = BinaryUtil.s16(data, off + 6);
                    int cell = BinaryUtil.s16(data, off + 8);
                    int ci = BinaryUtil.u8(data, off + 10);
                    int cj = BinaryUtil.u8(data, off + 11);
                    int mask = BinaryUtil.u8(data, off + 12);
                    off += 13;
                    // The skip comes after the offset has advanced, so invalid tiles never
                    // misalign the following records.
                    if (tileset == null || w <= 0 || h <= 0 || cell < 0) continue;
                    boolean flipX = (mask & 1) != 0;
                    boolean flipY = (mask & 2) != 0;
                    boolean uvScrolls = uvPhaseX != 0 || uvPhaseY != 0;
                    boolean rectComposite = uvScrolls
                            || (long) w * (long) h <= RECT_COMPOSITE_TILE_LIMIT;
                    BufferedImage rect = rectComposite
                            ? tileset.getStaticRectImage(
                                    cell, w, h, ci, cj, flipX, flipY,
                                    tileStyle.tint(), tileStyle.alpha())
                            : null;
                    if (uvScrolls && rect != null) {
                        rect = buildScrolledRect(rect, uvPhaseX, uvPhaseY);
                    }
                    // A rectangle tile whose image cannot be built is skipped; it does not fall
                    // back to the per-cell path.
                    if (rectComposite && rect == null) continue;

                    for (int shiftY : shiftsY) {
                        for (int shiftX : shiftsX) {
                            // With baseX 8, no shift, tx 3 and cellSize 16, the tile starts at x =
                            // 8 + 3 * 16 = 56.
                            int x0 = baseX + shiftX + tx * cellSize;
                            int y0 = baseY + shiftY + ty * cellSize;
                            int boundsW = w * cellSize;
                            int boundsH = h * cellSize;
                            // Tiles lying wholly outside the target are culled before any drawing.
                            if (x0 >= target.getWidth() || y0 >= target.getHeight()
                                    || x0 + boundsW <= 0 || y0 + boundsH <= 0) {
                                continue;
                            }

                            if (rectComposite) {
                                // A 16-pixel cell draws at native size; other
                                // cell sizes scale the rectangle to its bounds.
                                if (cellSize == 16) {
                                    g.drawImage(rect, x0, y0, null);
                                } else {
                                    g.drawImage(rect, x0, y0, x0 + boundsW, y0 + boundsH,
                                            0, 0, rect.getWidth(), rect.getHeight(), null);
                                }
                                // w * h is added so a rectangle tile counts the same number of
                                // cells as the per-cell path would.
                                drawn += w * h;
                                continue;
                            }
                            // The per-cell path culls each cell on its own, so a partly visible
                            // tile fetches only its visible cells.
                            for (int y = 0; y < h; y++) {
                                int dstY = y0 + y * cellSize;
                                for (int x = 0; x < w; x++) {
                                    int dstX = x0 + x * cellSize;
                                    if (dstX >= target.getWidth() || dstY >= target.getHeight()
                                            || dstX + cellSize <= 0 || dstY + cellSize <= 0) {
                                        continue;
                                    }
                                    BufferedImage cellImage = tileset.getStaticTileImage(
                                            cell, x, y, w, h, ci, cj, flipX, flipY,
                                            tileStyle.tint(), tileStyle.alpha());
                                    if (cellImage == null) continue;
                                    // A 16-pixel cell draws at native size; other
                                    // cell sizes scale the tile image to the cell.
                                    if (cellSize == 16) {
                                        g.drawImage(cellImage, dstX, dstY, null);
                                    } else {
                                        g.drawImage(cellImage, dstX, dstY, dstX + cellSize,
                                                dstY + cellSize, 0, 0, cellImage.getWidth(),
                                                cellImage.getHeight(), null);
                                    }
                                    drawn++;
                                }
                            }
                        }
                    }
                }
            }
        }
        g.dispose();
        // The summary line is written only when something was drawn.
        if (diag != null && drawn > 0) {
            diag.append("  NormalView: ").append(drawn).append(" tiles cell=").append(cellSize).append('\n');
        }
        return drawn;
    }

    /**
     * Uses the same type dispatch and header offsets as renderStaticPart, so the answer covers
     * what that method reads: whether any anim entry names one of the given cgIds.
     */
    public static boolean staticPartUsesAnyTileset(byte[] data,
                                                   int type,
                                                   Set<Integer> tilesetIds) {
        // A null or empty id set always answers false.
        if (data == null || tilesetIds == null || tilesetIds.isEmpty()) return false;
        return switch (type) {
            case 2  -> pairStaticUsesAnyTileset(data, 4, tilesetIds);
            case 5, 13 -> staticUsesAnyTileset(data, tilesetIds);
            case 10 -> pairStaticUsesAnyTileset(data, 28, tilesetIds);
            default -> false;
        };
    }

    /** Compact equality key for dynamic operations' frame-sensitive state. */
    public static long visualState(byte[] data, int type, int timerTicks) {
        if (data == null) return 0L;
        if (type == 11 && data.length >= 12) {
            int x = phasePixels(BinaryUtil.s32(data, 4), timerTicks);
            int y = phasePixels(BinaryUtil.s32(data, 8), timerTicks);
            // Each phase lies in 0..255, so x goes into the high 32 bits and y into the low 32
            // with no sign bits mixing in.
            return (Integer.toUnsignedLong(x) << 32) | Integer.toUnsignedLong(y);
        }
        if (type == 12 && data.length >= 16) {
            int nestedOff = BinaryUtil.u32(data, 4);
            int keyCount = BinaryUtil.u32(data, 8);
            int keysBytes = Math.max(0, keyCount) * 8;
            // Applies the same validity test as renderColorAnime, so a layer that draws nothing
            // also keys to 0.
            if (keyCount > 0 && 12 + keysBytes <= data.length && nestedOff >= 4 + keysBytes) {
                return colorAtTick(data, 12, keyCount, timerTicks) & 0x7fffL;
            }
        }
        return 0L;
    }

    private static boolean pairStaticUsesAnyTileset(byte[] data,
                                                    int off,
                                                    Set<Integer> tilesetIds) {
        // Only the Normal size is needed, since the CTA half never counts as static.
        if (off < 0 || off + 8 > data.length) return false;
        int normalSize = BinaryUtil.u32(data, off);
        off += 8;
        if (normalSize < 4 || off + normalSize > data.length) return false;
        return staticUsesAnyTileset(BinaryUtil.slice(data, off, off + normalSize), tilesetIds);
    }

    /**
     * Walks the same block and anim structure as renderStatic, but skips tile records by
     * arithmetic, 13 bytes each, instead of reading them.
     */
    private static boolean staticUsesAnyTileset(byte[] data, Set<Integer> tilesetIds) {
        if (data == null || data.length < 28) return false;
        int blocks = BinaryUtil.u32(data, 24);
        if (blocks <= 0 || blocks > 10000) return false;
        int off = 28;
        for (int block = 0; block < blocks && off + 12 <= data.length; block++) {
            int animCount = BinaryUtil.u32(data, off + 8);
            off += 12;
            if (animCount < 0 || animCount > 50000) return false;
            for (int anime = 0; anime < animCount && off + 8 <= data.length; anime++) {
                int cgId = BinaryUtil.u32(data, off);
                int tileCount = BinaryUtil.u32(data, off + 4);
                off += 8;
                // The cgId is tested before the tile list's length is checked, so an entry whose
                // tiles are truncated still counts as a match.
                if (tilesetIds.contains(cgId)) return true;
                // With off 40 and tileCount 3, the next entry starts at 40 + 39 = 79; a negative
                // count skips nothing.
                long next = off + (long) Math.max(0, tileCount) * 13L;
                if (next > data.length) return false;
                off = (int) next;
            }
        }
        return false;
    }

    /**
     * Renders a bounding-box static payload. A payload of at least 24 bytes
     * that is not already tagged 0x05 or 0x0D is prefixed with a 0x0D tag
     * before being drawn.
     */
    public static int renderBBoxStatic(byte[] data,
                                       int type,
                                       Map<Integer, TileSet> tilesetByCgId,
                                       TxifManager txif,
                                       BufferedImage target,
                                       StringBuilder diag) {
        if (data == null) return 0;
        byte[] payload = data;
        // renderStatic expects a tag word at 0, so untagged data is shifted right by 4 bytes. A
        // 24-byte body becomes exactly the 28-byte minimum, and anything shorter is passed as is
        // and draws nothing.
        if (data.length >= 24 && BinaryUtil.u32(data, 0) != 5
                && BinaryUtil.u32(data, 0) != 13) {
            payload = new byte[data.length + 4];
            BinaryUtil.putU32(payload, 0, 13);
            System.arraycopy(data, 0, payload, 4, data.length);
        }
        // An identity style: no tint, no offset and no repeat.
        return renderStatic(payload, tilesetByCgId, target,
                new Style(0x7fff, 31, 0, 0, false), diag);
    }

    /**
     * Rotates the image so source pixel (x, y) lands at (0, 0), wrapping the rest around. Width 16
     * with phase 20 gives x = 4, and copies drawn at -4 and 12 cover the width; a phase of -3
     * wraps to 13.
     */
    private static BufferedImage buildScrolledRect(BufferedImage source, int phaseX, int phaseY) {
        int width = source.getWidth();
        int height = source.getHeight();
        int x = Math.floorMod(phaseX, width);
        int y = Math.floorMod(phaseY, height);
        // A zero effective phase returns the source image itself, with no new image made.
        if (x == 0 && y == 0) return source;
        BufferedImage wrapped = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = wrapped.createGraphics();
        for (int startY : new int[] { -y, height - y }) {
            for (int startX : new int[] { -x, width - x }) {
                g.drawImage(source, startX, startY, null);
            }
        }
        g.dispose();
        return wrapped;
    }

    /** Color of a looping sequence of hold/blend color keys at the given tick. */
    private static int colorAtTick(byte[] data, int off, int keyCount, int timerTicks) {
        long cycle = 0;
        for (int i = 0; i < keyCount; i++) {
            int keyOff = off + i * 8;
            cycle += BinaryUtil.u16(data, keyOff + 4)
                    + Math.max(1, BinaryUtil.u16(data, keyOff + 6));
        }
        // Each blend counts at least 1, so the cycle is positive whenever there is a key. floorMod
        // also maps negative ticks into the cycle.
        long now = cycle <= 0 ? 0 : Math.floorMod(timerTicks, cycle);
        for (int i = 0; i < keyCount; i++) {
            int keyOff = off + i * 8;
            int hold = BinaryUtil.u16(data, keyOff + 4);
            int blend = Math.max(1, BinaryUtil.u16(data, keyOff + 6));
            int fromColor = keyColor(data, keyOff);
            if (now < hold) return fromColor;
            now -= hold;
            if (now < blend) {
                // The last key blends back toward the first, which makes the sequence loop.
                int toColor = keyColor(data, off + ((i + 1) % keyCount) * 8);
                return interpolateColor(fromColor, toColor, (int) now, blend);
            }
            now -= blend;
        }
        // With at least one key, now is always below the cycle and the loop returns; this line is
        // reached only when keyCount is 0 or less.
        return keyColor(data, off);
    }

    private static int keyColor(byte[] data, int off) {
        // Each key's color is three 5-bit channels taken from bytes 0..2 and packed into 15 bits
        // (r | g<<5 | b<<10). Any bits above 5 in each byte are cut off by the masks.
        return (BinaryUtil.u8(data, off) & 31)
                | ((BinaryUtil.u8(data, off + 1) & 31) << 5)
                | ((BinaryUtil.u8(data, off + 2) & 31) << 10);
    }

    /**
     * Each 5-bit channel is blended on its own and then repacked in the same r | g<<5 | b<<10
     * layout.
     */
    private static int interpolateColor(int from, int to, int nowTicks, int totalTicks) {
        int r = interpolate(from & 31, to & 31, nowTicks, totalTicks);
        int g = interpolate((from >>> 5) & 31, (to >>> 5) & 31, nowTicks, totalTicks);
        int b = interpolate((from >>> 10) & 31, (to >>> 10) & 31, nowTicks, totalTicks);
        return r | (g << 5) | (b << 10);
    }

    private static int interpolate(int from, int to, int nowTicks, int totalTicks) {
        // Linear with truncation. It gives from at 0 and never quite reaches to, since now stays
        // below total: from 0 to 31 at 2 of 5 is 62 / 5 = 12.
        return (from * (totalTicks - nowTicks) + to * nowTicks) / totalTicks;
    }

    /** Fixed-point scroll wrapped at 2^20 and shifted down by 12 bits to pixels. */
    private static int phasePixels(int speed, int timerTicks) {
        // Negative ticks count as 0. The product mod 2^20 shifted down 12 bits gives 0..255: speed
        // 4096 at tick 3 gives 3 pixels, and speed -4096 at tick 1 wraps to 255.
        long raw = (long) speed * Math.max(0, timerTicks);
        return (int) (Math.floorMod(raw, 1024L * 1024L) >> 12);
    }

    private static int multiplyTint(int a, int b) {
        // Channels multiply on a 0..31 scale: 31 and 16 give 16, and 16 and 16 give 8.
        int r = ((a & 31) * (b & 31)) / 31;
        int g = (((a >>> 5) & 31) * ((b >>> 5) & 31)) / 31;
        int bl = (((a >>> 10) & 31) * ((b >>> 10) & 31)) / 31;
        return r | (g << 5) | (bl << 10);
    }

    private static int normalizeAlpha(int alpha) {
        // 0 and every value above 30 map to 31, full strength.
        return alpha < 1 || alpha > 30 ? 31 : alpha;
    }
}
