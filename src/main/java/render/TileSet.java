/*
 * Turns indexed-color graphics and their palettes into 16x16 ARGB tile images and multi-tile
 * rectangle images, with a 15-bit tint and a 5-bit alpha applied per pixel. Tile ids are global
 * across all graphics: they wrap by the summed tile count, and locate maps them to a graphic and a
 * local tile. Rendered images are kept in two LRU caches. Copies made by copyForFrame share these
 * caches but get their own palette colors. Each cache key carries a hash of the palette colors the
 * image can read, so palette writes produce new keys instead of clearing the caches.
 */
package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TileSet {
    private static final int TILE_SIZE = 16;
    /**
     * Acts as an identity sentinel for a tile with no visible pixel: tilePixels returns this exact
     * array and tileImage tests it with ==, so it must never be written to.
     */
    private static final int[] EMPTY_PIXELS = new int[TILE_SIZE * TILE_SIZE];
    /**
     * Cache limits bound the total pixel count and the entry count separately; eviction runs until
     * both hold.
     */
    private static final long TILE_CACHE_PIXELS = 2_000_000L;
    private static final long RECT_CACHE_PIXELS = 8_000_000L;
    private static final int TILE_CACHE_ENTRIES = 16_384;
    private static final int RECT_CACHE_ENTRIES = 2_048;
    /**
     * The public size and format fields copy the first graphic only, even when more graphics
     * follow.
     */
    public final int id;
    public final int width;
    public final int height;
    public final int bpp;
    public final boolean tiled;
    public final int tileSize;
    public final boolean colorFill;
    public final boolean patternFill;
    public final boolean shadow;
    public final int tilesPerRow;
    private final boolean split16Mode;
    private final List<Graphic> graphics;
    private final List<Palette> palettes;
    private final SharedImages sharedImages;
    /**
     * Built lazily by sheetImage and reset to null by any palette write; it belongs to this
     * instance alone.
     */
    private BufferedImage sheetImage;

    static final class Graphic {
        final int width;
        final int height;
        final int bpp;
        final boolean tiled;
        final int tileSize;
        final boolean colorFill;
        final boolean patternFill;
        final boolean shadow;
        final int tilesPerRow;
        final byte[] indices;

        Graphic(int width, int height, int bpp, boolean tiled, int tileSize, boolean colorFill, boolean patternFill, boolean shadow, byte[] indices) {
            // Sizes below 8 are raised to 8. tilesPerRow is then width / 16, floored at 1, so a
            // width under 16 still has one column.
            this.width = Math.max(8, width);
            this.height = Math.max(8, height);
            this.bpp = bpp;
            this.tiled = tiled;
            this.tileSize = Math.max(0, tileSize);
            this.colorFill = colorFill;
            this.patternFill = patternFill;
            this.shadow = shadow;
            this.tilesPerRow = Math.max(1, this.width / TILE_SIZE);
            // A null array becomes empty, so every pixelIndex lookup falls out of range and reads
            // index 0.
            this.indices = indices == null ? new byte[0] : indices;
        }

        /**
         * Counts only whole 16-pixel rows but always returns at least 1; a 16x8 graphic gives 1 *
         * max(1, 0) = 1 tile.
         */
        int maxTiles() {
            return Math.max(1, tilesPerRow * Math.max(1, height / TILE_SIZE));
        }

        /**
         * Returns the stored byte as 0..255, one index per byte even for 4 bpp; callers mask to
         * the bit depth. Any position outside the array reads as 0.
         */
        int pixelIndex(int x, int y) {
            if (!tiled) {
                int index = y * width + x;
                return index >= 0 && index < indices.length ? indices[index] & 0xFF : 0;
            }
            // Tiled data is stored as 8x8 blocks; 16x16 tiles hold four such blocks in row order.
            int tile;
            int pixelInTile;
            if (tileSize == TILE_SIZE) {
                // Worked case, width 64 and pixel (20, 9): normalTile = 0*4 + 1 = 1, subTile =
                // (9/8)*2 + 4/8 = 2, tile = 1*4 + 2 = 6, pixelInTile = 1*8 + 4 = 12, index = 6*64
                // + 12 = 396.
                int normalTile = (y / TILE_SIZE) * Math.max(1, width / TILE_SIZE) + x / TILE_SIZE;
                int subTile = ((y & 15) / 8) * 2 + ((x & 15) / 8);
                tile = normalTile * 4 + subTile;
                pixelInTile = (y & 7) * 8 + (x & 7);
            } else {
                tile = (y / 8) * Math.max(1, width / 8) + x / 8;
                pixelInTile = (y & 7) * 8 + (x & 7);
            }
            int index = tile * 64 + pixelInTile;
            return index >= 0 && index < indices.length ? indices[index] & 0xFF : 0;
        }
    }

    static final class Palette {
        /**
         * baseColors keeps the colors the palette was built with, while colors receives writes.
         * The hashes describe colors and must be refreshed after each change to it.
         */
        final int colorsPerBank;
        final int[] baseColors;
        final int[] colors;
        final long[] bankHashes;
        long fullHash;

        Palette(int[] colors, int colorsPerBank) {
            // Both arrays are cloned from the caller's array separately, so later writes to colors
            // leave baseColors and the caller's array unchanged.
            this(colors == null ? new int[0] : colors.clone(), colors == null ? new int[0] : colors.clone(), colorsPerBank);
        }

        private Palette(int[] baseColors, int[] colors, int colorsPerBank) {
            this.colorsPerBank = Math.max(1, colorsPerBank);
            this.baseColors = baseColors;
            this.colors = colors;
            // Bank count rounds up, so a short last bank still gets a hash. An empty palette still
            // has one bank, whose hash covers no colors.
            int banks = Math.max(1, (this.colors.length + this.colorsPerBank - 1) / this.colorsPerBank);
            bankHashes = new long[banks];
            for (int bank = 0; bank < banks; bank++) {
                refreshBank(bank);
            }
            refreshFull();
        }

        Palette copy() {
            // The copy shares the baseColors array and clones only colors, so baseColors must be
            // treated as read-only.
            return new Palette(baseColors, colors.clone(), colorsPerBank);
        }

        /**
         * Negative banks clamp to 0, and a bank starting past the end falls back to 0. With 256
         * colors and 16 per bank, bank 20 starts at 320 and becomes 0; an overflowing negative
         * start also gives 0.
         */
        int effectiveBank(int requestedBank) {
            int bank = Math.max(0, requestedBank);
            int start = bank * colorsPerBank;
            return start >= 0 && start < colors.length ? bank : 0;
        }

        long hash(int effectiveBank) {
            return bankHashes[effectiveBank(effectiveBank)];
        }

        /**
         * A 4 bpp graphic reads only its own bank, so it is keyed by that bank's hash. Any other
         * depth can reach every color and uses the full hash.
         */
        long graphicHash(int effectiveBank, int bpp) {
            return bpp == 4 ? hash(effectiveBank) : fullHash;
        }

        /**
         * Both hashes are updated because a cache key may use either one.
         */
        void refresh(int bank) {
            refreshBank(bank);
            refreshFull();
        }

        private void refreshBank(int bank) {
            if (bank < 0 || bank >= bankHashes.length) {
                return;
            }
            int start = bank * colorsPerBank;
            int end = Math.min(colors.length, start + colorsPerBank);
            // The seed is mixed with colorsPerBank, so the same colors split into different bank
            // sizes hash differently.
            long hash = mix(0xcbf29ce484222325L, colorsPerBank);
            for (int i = start; i < end; i++) {
                hash = mix(hash, colors[i]);
            }
            bankHashes[bank] = hash;
        }

        private void refreshFull() {
            long hash = mix(0xcbf29ce484222325L, colorsPerBank);
            for (int color : colors) {
                hash = mix(hash, color);
            }
            fullHash = hash;
        }
    }

    /**
     * A resolved tile: the graphic's position in the list and the tile's index inside that
     * graphic.
     */
    private record TileRef(int graphicIndex, int localTile) {
    }

    /**
     * The palette resource and bank in this key are the effective ones after fallback, so requests
     * that resolve to the same colors share one entry.
     */
    private record TileKey(
            int graphicIndex,
            int localTile,
            int paletteResource,
            int paletteBank,
            int transformBits,
            int tint,
            int alpha,
            long paletteHash) {
    }

    /**
     * primaryGraphic separates the two rectangle modes, which can resolve the same ids to
     * different tiles.
     */
    private record RectKey(
            boolean primaryGraphic,
            int baseTileId,
            int tilesWide,
            int tilesHigh,
            int paletteResource,
            int paletteBank,
            int transformBits,
            int tint,
            int alpha,
            long paletteHash) {
    }

    /**
     * Wrapping the image lets the cache store a null result for an empty tile or rectangle. A
     * stored null is then told apart from a miss, where get returns null itself.
     */
    private record CachedImage(BufferedImage image) {
    }

    /**
     * Constructors that create a new set build a new pair; only copyForFrame passes an existing
     * pair on, so frame copies draw from one shared store.
     */
    private static final class SharedImages {
        private final ImageCache<TileKey> tiles = new ImageCache<>(TILE_CACHE_PIXELS, TILE_CACHE_ENTRIES);
        private final ImageCache<RectKey> rects = new ImageCache<>(RECT_CACHE_PIXELS, RECT_CACHE_ENTRIES);

        CachedImage getTile(TileKey key) {
            return tiles.get(key);
        }

        void putTile(TileKey key, BufferedImage image) {
            tiles.put(key, image);
        }

        CachedImage getRect(RectKey key) {
            return rects.get(key);
        }

        void putRect(RectKey key, BufferedImage image) {
            rects.put(key, image);
        }
    }

    private static final class ImageCache<K> {
        /**
         * The third argument selects access order, so each get or put moves its entry to the end,
         * and iteration starts at the least recently used entry.
         */
        private final LinkedHashMap<K, CachedImage> images = new LinkedHashMap<>(256, 0.75f, true);
        private final long maxPixels;
        private final int maxEntries;
        /**
         * Running total of width * height over cached images; null entries add nothing.
         */
        private long pixels;

        ImageCache(long maxPixels, int maxEntries) {
            this.maxPixels = Math.max(1L, maxPixels);
            this.maxEntries = Math.max(1, maxEntries);
        }

        synchronized CachedImage get(K key) {
            return images.get(key);
        }

        synchronized void put(K key, BufferedImage image) {
            // A put for an existing key first takes back the old image's pixels, so replacing an
            // entry does not inflate the total.
            CachedImage previous = images.put(key, new CachedImage(image));
            if (previous != null && previous.image() != null) {
                pixels -= imagePixels(previous.image());
            }
            if (image != null) {
                pixels += imagePixels(image);
            }
            // Evict least recently used entries until both limits hold.
            while ((pixels > maxPixels || images.size() > maxEntries) && images.size() > 1) {
                Map.Entry<K, CachedImage> eldest = images.entrySet().iterator().next();
                if (eldest.getValue().image() != null) {
                    pixels -= imagePixels(eldest.getValue().image());
                }
                images.remove(eldest.getKey());
            }
        }

        private static long imagePixels(BufferedImage image) {
            return (long) image.getWidth() * image.getHeight();
        }
    }

    /**
     * Single-graphic constructor without the pattern-fill flag, which it passes on as false.
     */
    public TileSet(int id, int width, int height, int bpp, boolean tiled, int tileSize, boolean colorFill, boolean shadow,
            byte[] indices, int[] colors) {
        this(id, width, height, bpp, tiled, tileSize, colorFill, false, shadow, indices, colors);
    }

    public TileSet(int id, int width, int height, int bpp, boolean tiled, int tileSize, boolean colorFill, boolean patternFill,
            boolean shadow, byte[] indices, int[] colors) {
        this(id, false,
                List.of(new Graphic(width, height, bpp, tiled, tileSize, colorFill, patternFill, shadow, indices)),
                List.of(new Palette(colors, bpp == 4 ? 16 : 256)),
                new SharedImages());
    }

    /**
     * Builds a set from several graphics and palettes, with fresh caches.
     */
    TileSet(int id, boolean split16Mode, List<Graphic> graphics, List<Palette> palettes) {
        this(id, split16Mode, graphics, palettes, new SharedImages());
    }

    private TileSet(int id, boolean split16Mode, List<Graphic> graphics, List<Palette> palettes, SharedImages sharedImages) {
        // Negative ids become 0.
        this.id = Math.max(0, id);
        this.split16Mode = split16Mode;
        this.graphics = graphics == null || graphics.isEmpty()
                ? List.of(new Graphic(16, 16, 4, true, TILE_SIZE, false, false, false, new byte[128]))
                : List.copyOf(graphics);
        this.palettes = palettes == null || palettes.isEmpty()
                ? List.of(new Palette(new int[256], 16))
                : copyPalettes(palettes);
        this.sharedImages = sharedImages == null ? new SharedImages() : sharedImages;
        Graphic first = this.graphics.get(0);
        this.width = first.width;
        this.height = first.height;
        this.bpp = first.bpp;
        this.tiled = first.tiled;
        this.tileSize = first.tileSize;
        this.colorFill = first.colorFill;
        this.patternFill = first.patternFill;
        this.shadow = first.shadow;
        this.tilesPerRow = first.tilesPerRow;
    }

    public TileSet copyForFrame() {
        // Passes the same Graphic objects and caches. The private constructor copies the palette
        // colors again, so palette writes on the copy do not reach this set. The sheet image is
        // not carried over and is rebuilt when needed.
        return new TileSet(id, split16Mode, graphics, palettes, sharedImages);
    }

    public boolean split16Mode() {
        return split16Mode;
    }

    public int graphicsCount() {
        return graphics.size();
    }

    public int paletteResourceCount() {
        return palettes.size();
    }

    /**
     * Gives the size of the global id space; tile ids in graphic i start after the tile counts of
     * all earlier graphics.
     */
    public int maxTiles() {
        int sum = 0;
        for (Graphic graphic : graphics) {
            sum += graphic.maxTiles();
        }
        return Math.max(1, sum);
    }

    public int tilesHigh() {
        return Math.max(1, height / TILE_SIZE);
    }

    public int normalizeTileId(int id) {
        // Wraps both ways: with 96 tiles, id -1 gives 95 and id 100 gives 4.
        return Math.floorMod(id, maxTiles());
    }

    public BufferedImage sheetImage() {
        if (sheetImage != null) {
            return sheetImage;
        }
        // Only the first graphic is drawn, always with palette resource 0 and bank 0, and with no
        // tint or alpha.
        Graphic first = graphics.get(0);
        sheetImage = new BufferedImage(first.width, first.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < first.height; y++) {
            for (int x = 0; x < first.width; x++) {
                int idx = first.pixelIndex(x, y) & (first.bpp == 4 ? 0x0F : 0xFF);
                // Index 0 is transparent unless colorFill or shadow is set; those flags make it
                // drawn, and opaque even when the palette entry has zero alpha.
                if (idx == 0 && !first.colorFill && !first.shadow) {
                    continue;
                }
                int argb = paletteColor(0, 0, idx, first.bpp);
                if (idx == 0 && (first.colorFill || first.shadow) && (argb >>> 24) == 0) {
                    argb |= 0xFF000000;
                }
                sheetImage.setRGB(x, y, argb);
            }
        }
        return sheetImage;
    }

    public BufferedImage getTileImage(int id, int paletteBank, boolean flipH, boolean flipV) {
        // 0x7FFF sets all three tint channels to 31, which leaves colors unchanged, and 31 is full
        // alpha.
        return getTileImage(id, 0, paletteBank, flipH, flipV, 0x7FFF, 31);
    }

    public BufferedImage getTileImage(int id, int paletteResource, int paletteBank, boolean flipH, boolean flipV) {
        return getTileImage(id, paletteResource, paletteBank, flipH, flipV, 0x7FFF, 31);
    }

    public BufferedImage getTileImage(int id, int paletteResource, int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        return tileImage(locate(id), paletteResource, paletteBank, flipH, flipV, rgb15, alpha5);
    }

    /**
     * Returns one 16x16 cell of a tilesWide x tilesHigh block that starts at baseTileId.
     */
    public BufferedImage getStaticTileImage(int baseTileId, int tileX, int tileY, int tilesWide, int tilesHigh,
            int paletteResource, int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        TileRef base = locate(baseTileId);
        // In split16 mode every cell of the block gets the base tile itself, whatever tileX and
        // tileY are.
        if (split16Mode) {
            return tileImage(base, paletteResource, paletteBank, flipH, flipV, rgb15, alpha5);
        }
        Graphic graphic = graphics.get(base.graphicIndex());
        // Flipping the block swaps which cell is read, and tileImage flips each tile's pixels as
        // well, so together the whole block is mirrored. With tilesWide 2 and flipH, cell 0 reads
        // offset 1.
        int drawX = flipH ? tilesWide - 1 - tileX : tileX;
        int drawY = flipV ? tilesHigh - 1 - tileY : tileY;
        int localOffset = drawX + drawY * graphic.tilesPerRow;
        int targetTile = base.localTile() + localOffset;
        // Inside the base graphic the offset is applied directly. Past its end, the global id base
        // + offset goes through locate, so it can wrap into the next graphic or back to the start.
        TileRef target = targetTile >= 0 && targetTile < graphic.maxTiles()
                ? new TileRef(base.graphicIndex(), targetTile)
                : locate(baseTileId + localOffset);
        return tileImage(target, paletteResource, paletteBank, flipH, flipV, rgb15, alpha5);
    }

    /**
     * Reads graphic 0 only, with the base id used as given and not wrapped; a cell outside that
     * graphic returns null instead of wrapping.
     */
    public BufferedImage getPrimaryTileImage(int baseTileId, int tileX, int tileY, int tilesWide, int tilesHigh,
            int paletteResource, int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        Graphic graphic = graphics.get(0);
        int drawX = flipH ? tilesWide - 1 - tileX : tileX;
        int drawY = flipV ? tilesHigh - 1 - tileY : tileY;
        int tile = baseTileId + drawX + drawY * graphic.tilesPerRow;
        if (tile < 0 || tile >= graphic.maxTiles()) {
            return null;
        }
        return tileImage(new TileRef(0, tile), paletteResource, paletteBank, flipH, flipV, rgb15, alpha5);
    }

    public BufferedImage getStaticRectImage(int baseTileId, int tilesWide, int tilesHigh, int paletteResource,
            int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        return rectImage(false, baseTileId, tilesWide, tilesHigh, paletteResource, paletteBank, flipH, flipV, rgb15, alpha5);
    }

    public BufferedImage getPrimaryRectImage(int baseTileId, int tilesWide, int tilesHigh, int paletteResource,
            int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        return rectImage(true, baseTileId, tilesWide, tilesHigh, paletteResource, paletteBank, flipH, flipV, rgb15, alpha5);
    }

    /**
     * These accessors treat an out-of-range palette resource as resource 0, so a bad resource
     * still returns resource 0's values.
     */
    public int paletteColorCount(int paletteResource) {
        Palette palette = palette(paletteResource);
        return palette == null ? 0 : palette.colors.length;
    }

    public int colorsPerBank(int paletteResource) {
        Palette palette = palette(paletteResource);
        return palette == null ? 16 : palette.colorsPerBank;
    }

    public int color(int paletteResource, int colorIndex) {
        Palette palette = palette(paletteResource);
        return palette == null || colorIndex < 0 || colorIndex >= palette.colors.length ? 0 : palette.colors[colorIndex];
    }

    public int baseColor(int paletteResource, int colorIndex) {
        Palette palette = palette(paletteResource);
        return palette == null || colorIndex < 0 || colorIndex >= palette.baseColors.length
                ? 0
                : palette.baseColors[colorIndex];
    }

    public int[] copyBaseBank(int paletteResource, int bank) {
        Palette palette = palette(paletteResource);
        if (palette == null) {
            return new int[0];
        }
        // The last bank may be shorter than colorsPerBank, and the copy then has only the colors
        // that exist. A bank that starts outside the palette gives an empty array.
        int start = bank * palette.colorsPerBank;
        if (start < 0 || start >= palette.baseColors.length) {
            return new int[0];
        }
        int count = Math.min(palette.colorsPerBank, palette.baseColors.length - start);
        int[] out = new int[count];
        System.arraycopy(palette.baseColors, start, out, 0, count);
        return out;
    }

    public int[] copyBank(int paletteResource, int bank) {
        Palette palette = palette(paletteResource);
        if (palette == null) {
            return new int[0];
        }
        int start = bank * palette.colorsPerBank;
        if (start < 0 || start >= palette.colors.length) {
            return new int[0];
        }
        int count = Math.min(palette.colorsPerBank, palette.colors.length - start);
        int[] out = new int[count];
        System.arraycopy(palette.colors, start, out, 0, count);
        return out;
    }

    public void writeBank(int paletteResource, int bank, int[] values) {
        Palette palette = palette(paletteResource);
        if (palette == null || values == null) {
            return;
        }
        int start = bank * palette.colorsPerBank;
        if (start < 0 || start >= palette.colors.length) {
            return;
        }
        // Values longer than the rest of the palette are cut off. The copy can run past one bank,
        // so every bank it reaches has its hash refreshed.
        int count = Math.min(values.length, palette.colors.length - start);
        System.arraycopy(values, 0, palette.colors, start, count);
        // With 16 per bank, start 32 and count 40, lastBank = (32 + 40 - 1) / 16 = 4, so banks 2,
        // 3 and 4 are refreshed. An empty values array still refreshes its own bank.
        int lastBank = (start + Math.max(1, count) - 1) / palette.colorsPerBank;
        for (int written = bank; written <= lastBank; written++) {
            palette.refresh(written);
        }
        // Cached tiles are not cleared; the new hashes lead to new keys, and old entries age out
        // of the LRU caches.
        sheetImage = null;
    }

    public void writeColor(int paletteResource, int colorIndex, int rgb) {
        Palette palette = palette(paletteResource);
        if (palette == null || colorIndex < 0 || colorIndex >= palette.colors.length) {
            return;
        }
        palette.colors[colorIndex] = rgb;
        palette.refresh(colorIndex / palette.colorsPerBank);
        sheetImage = null;
    }

    public BufferedImage scaledSheetPreview(int maxWidth, int maxHeight) {
        BufferedImage source = sheetImage();
        // The image is fitted inside the box keeping its aspect and is never enlarged. A 256x512
        // sheet in a 100x100 box gives min(0.390625, 0.1953125) = 0.1953125, so 50x100.
        double scale = Math.min(
                Math.min((double) maxWidth / Math.max(1, source.getWidth()), (double) maxHeight / Math.max(1, source.getHeight())),
                1.0);
        // The 0.05 floor keeps a zero or negative box from giving a zero scale, so the result may
        // then be larger than the box.
        scale = Math.max(0.05, scale);
        int outWidth = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int outHeight = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, outWidth, outHeight, null);
        g.dispose();
        return image;
    }

    private BufferedImage rectImage(boolean primaryGraphic, int baseTileId, int tilesWide, int tilesHigh, int paletteResource,
            int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        if (tilesWide <= 0 || tilesHigh <= 0) {
            return null;
        }
        // Each side is limited to 16,384 pixels, which is 1,024 tiles, and the area must fit in an
        // int, before any image is allocated.
        long longWidth = (long) tilesWide * TILE_SIZE;
        long longHeight = (long) tilesHigh * TILE_SIZE;
        if (longWidth <= 0 || longHeight <= 0 || longWidth > 16_384 || longHeight > 16_384 || longWidth * longHeight > Integer.MAX_VALUE) {
            return null;
        }
        int effectivePalette = effectivePaletteResource(paletteResource);
        Palette palette = palettes.get(effectivePalette);
        // The bank is kept whatever the first graphic's bpp, since each tile picks its own bank
        // again in tileImage from its own graphic's bpp.
        int effectiveBank = palette.effectiveBank(paletteBank);
        // The tint and alpha are normalized once here, so the key and every tile request below use
        // the same values.
        int normalizedRgb = rgb15 & 0x7FFF;
        int normalizedAlpha = normalizeAlpha(alpha5);
        int transform = (flipH ? 1 : 0) | (flipV ? 2 : 0);
        RectKey key = new RectKey(primaryGraphic, baseTileId, tilesWide, tilesHigh, effectivePalette, effectiveBank, transform,
                normalizedRgb, normalizedAlpha, rectPaletteHash(primaryGraphic, palette, effectiveBank));
        CachedImage cached = sharedImages.getRect(key);
        if (cached != null) {
            return cached.image();
        }
        BufferedImage image = new BufferedImage((int) longWidth, (int) longHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // A block whose cells are all empty caches and returns null rather than a fully
        // transparent image.
        boolean drewAny = false;
        for (int y = 0; y < tilesHigh; y++) {
            for (int x = 0; x < tilesWide; x++) {
                BufferedImage tile = primaryGraphic
                        ? getPrimaryTileImage(baseTileId, x, y, tilesWide, tilesHigh, effectivePalette, effectiveBank,
                                flipH, flipV, normalizedRgb, normalizedAlpha)
                        : getStaticTileImage(baseTileId, x, y, tilesWide, tilesHigh, effectivePalette, effectiveBank,
                                flipH, flipV, normalizedRgb, normalizedAlpha);
                if (tile != null) {
                    g.drawImage(tile, x * TILE_SIZE, y * TILE_SIZE, null);
                    drewAny = true;
                }
            }
        }
        g.dispose();
        BufferedImage result = drewAny ? image : null;
        sharedImages.putRect(key, result);
        return result;
    }

    /**
     * Primary rectangles read graphic 0 only. Static ones can fall through locate into any
     * graphic, so this mixes in the palette hash that each graphic's bit depth would read; with
     * graphics at 4 and 8 bpp it combines the bank hash and the full hash.
     */
    private long rectPaletteHash(boolean primaryGraphic, Palette palette, int effectiveBank) {
        long hash = 0xcbf29ce484222325L;
        int searchGraphics = primaryGraphic ? 1 : graphics.size();
        for (int i = 0; i < searchGraphics; i++) {
            hash = mix(hash, palette.graphicHash(effectiveBank, graphics.get(i).bpp));
        }
        return hash;
    }

    private BufferedImage tileImage(TileRef ref, int paletteResource, int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        if (ref == null || ref.graphicIndex() < 0 || ref.graphicIndex() >= graphics.size()) {
            return null;
        }
        Graphic graphic = graphics.get(ref.graphicIndex());
        int effectivePalette = effectivePaletteResource(paletteResource);
        Palette palette = palettes.get(effectivePalette);
        // Only 4 bpp graphics use a bank; other depths are keyed with bank 0, so changing the bank
        // does not split their cache entries.
        int effectiveBank = graphic.bpp == 4 ? palette.effectiveBank(paletteBank) : 0;
        int normalizedRgb = rgb15 & 0x7FFF;
        int normalizedAlpha = normalizeAlpha(alpha5);
        int transform = (flipH ? 1 : 0) | (flipV ? 2 : 0);
        TileKey key = new TileKey(ref.graphicIndex(), ref.localTile(), effectivePalette, effectiveBank, transform,
                normalizedRgb, normalizedAlpha, palette.graphicHash(effectiveBank, graphic.bpp));
        CachedImage cached = sharedImages.getTile(key);
        if (cached != null) {
            return cached.image();
        }
        int[] argb = tilePixels(ref, effectivePalette, effectiveBank, flipH, flipV, normalizedRgb, normalizedAlpha);
        // Empty tiles are cached as null too, so later requests skip tilePixels.
        if (argb == EMPTY_PIXELS) {
            sharedImages.putTile(key, null);
            return null;
        }
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, TILE_SIZE, TILE_SIZE, argb, 0, TILE_SIZE);
        sharedImages.putTile(key, image);
        return image;
    }

    private int[] tilePixels(TileRef ref, int paletteResource, int paletteBank, boolean flipH, boolean flipV, int rgb15, int alpha5) {
        Graphic graphic = graphics.get(ref.graphicIndex());
        // Tiles are laid out row by row across the graphic; with tilesPerRow 4, local tile 6
        // starts at (32, 16).
        int sourceX = Math.floorMod(ref.localTile(), graphic.tilesPerRow) * TILE_SIZE;
        int sourceY = Math.floorDiv(ref.localTile(), graphic.tilesPerRow) * TILE_SIZE;
        // A tile whose origin lies outside the graphic has no pixels. Rows or columns that run
        // past a small graphic's edge stay transparent; a 16x8 graphic leaves rows 8 to 15 of its
        // one tile empty.
        if (sourceX >= graphic.width || sourceY >= graphic.height) {
            return EMPTY_PIXELS;
        }
        // 15-bit tint: 5 bits each for red, green and blue.
        int mr = rgb15 & 31;
        int mg = (rgb15 >>> 5) & 31;
        int mb = (rgb15 >>> 10) & 31;
        int[] argb = new int[TILE_SIZE * TILE_SIZE];
        boolean hasVisible = false;
        int outIndex = 0;
        for (int y = 0; y < TILE_SIZE; y++) {
            // Output row y reads source row 15 - y when flipped vertically, and columns are
            // mirrored the same way.
            int yy = flipV ? TILE_SIZE - 1 - y : y;
            for (int x = 0; x < TILE_SIZE; x++) {
                int xx = flipH ? TILE_SIZE - 1 - x : x;
                int px = sourceX + xx;
                int py = sourceY + yy;
                if (px >= graphic.width || py >= graphic.height) {
                    outIndex++;
                    continue;
                }
                int rawIndex = graphic.pixelIndex(px, py) & (graphic.bpp == 4 ? 0x0F : 0xFF);
                if (rawIndex == 0 && !graphic.colorFill && !graphic.shadow) {
                    outIndex++;
                    continue;
                }
                int sourceArgb = paletteColor(paletteResource, paletteBank, rawIndex, graphic.bpp);
                int a = (sourceArgb >>> 24) & 0xFF;
                if (rawIndex == 0 && (graphic.colorFill || graphic.shadow) && a == 0) {
                    a = 0xFF;
                }
                if (a == 0) {
                    outIndex++;
                    continue;
                }
                int r = (sourceArgb >>> 16) & 0xFF;
                int g = (sourceArgb >>> 8) & 0xFF;
                int b = sourceArgb & 0xFF;
                // Each channel is scaled by its tint over 31: red 200 with tint 16 gives 200 * 16
                // / 31 = 103, and tint 31 leaves it at 200.
                r = (r * mr) / 31;
                g = (g * mg) / 31;
                b = (b * mb) / 31;
                // Alpha is scaled the same way; 255 at alpha5 15 gives 123. Since normalizeAlpha
                // turns 0 into 31, an alpha5 of 0 draws fully opaque, not invisible.
                a = (a * alpha5) / 31;
                if (a > 0) {
                    hasVisible = true;
                }
                argb[outIndex++] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return hasVisible ? argb : EMPTY_PIXELS;
    }

    private int paletteColor(int paletteResource, int paletteBank, int index, int bpp) {
        Palette palette = palette(paletteResource);
        if (palette == null || palette.colors.length == 0) {
            return 0;
        }
        // At 4 bpp the low four bits pick a color in the bank. A result past the end of the
        // palette falls back to the same slot in bank 0. Other depths wrap by the palette length,
        // so index 20 in a 16-color palette reads color 4.
        int colorIndex = bpp == 4 ? paletteBank * palette.colorsPerBank + (index & 0x0F) : index & 0xFF;
        if (colorIndex < 0 || colorIndex >= palette.colors.length) {
            colorIndex = bpp == 4 ? index & 0x0F : Math.floorMod(index, palette.colors.length);
        }
        // The fallback can still miss, such as slot 12 at 4 bpp in an 8-color palette; such a
        // pixel gets color 0, which has zero alpha.
        if (colorIndex < 0 || colorIndex >= palette.colors.length) {
            return 0;
        }
        return palette.colors[colorIndex];
    }

    private Palette palette(int paletteResource) {
        if (palettes.isEmpty()) {
            return null;
        }
        return palettes.get(effectivePaletteResource(paletteResource));
    }

    private int effectivePaletteResource(int paletteResource) {
        return paletteResource >= 0 && paletteResource < palettes.size() ? paletteResource : 0;
    }

    /**
     * Walks the graphics, subtracting each tile count in turn. With counts 64 and 32, id 70 wraps
     * to 70 and resolves to graphic 1, local tile 6.
     */
    private TileRef locate(int id) {
        int remaining = normalizeTileId(id);
        for (int i = 0; i < graphics.size(); i++) {
            int max = graphics.get(i).maxTiles();
            if (remaining < max) {
                return new TileRef(i, remaining);
            }
            remaining -= max;
        }
        return new TileRef(0, 0);
    }

    private static int normalizeAlpha(int alpha5) {
        // Only 1 to 30 pass through; 0, negative values and anything above 30 become 31.
        return alpha5 >= 1 && alpha5 <= 30 ? alpha5 : 31;
    }

    private static List<Palette> copyPalettes(List<Palette> palettes) {
        List<Palette> copy = new ArrayList<>(palettes.size());
        for (Palette palette : palettes) {
            copy.add(palette.copy());
        }
        return List.copyOf(copy);
    }

    private static long mix(long hash, int value) {
        // Widens the int as unsigned so negative colors do not sign-extend into the upper 32 bits.
        return mix(hash, value & 0xFFFFFFFFL);
    }

    // FNV-1a style mixing step.
    private static long mix(long hash, long value) {
        // The multiply wraps on overflow, which the hash relies on.
        return (hash ^ value) * 0x100000001b3L;
    }
}
