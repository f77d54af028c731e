/*
 * Turns a target archive into rendered sprite frames. decodeFrame loads the archive's entries and
 * parseTarget groups the resources that share one root by variant. For each variant it parses the
 * palette, the bitmap or tile graphics, the cells and the CAC program, then computes one bounding
 * box over every active variant. renderFrame runs the first active variant's CAC program into a
 * timeline for the requested direction, picks the cell for the tick and draws its OAM pieces onto
 * a canvas of those shared bounds. Successfully parsed archives sit in a static map that is
 * cleared all at once at 512 entries. Each parsed target also caches its sprites by variant and
 * cell, and each variant keeps its timelines by direction.
 */
package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes target archives (prefixes t/bt).  Resources share a root name; an
 * optional _s/_a/_c suffix selects variant 1, 2 or 3, and unsuffixed resources
 * form variant 0.  CAC data drives the per-direction animation; KBEC cells
 * translate into OAM pieces; the cell bounds over all active variants keep
 * every frame on the same origin.
 */
public final class TargetDecoder {
    private TargetDecoder() {
    }

    /**
     * Matched with find, so the pattern may sit anywhere in a name, and it ignores case;
     * normalizeBase and archiveBase pad the two numbers, so "BT12-5" becomes "bt012_05".
     */
    private static final Pattern ARCHIVE_NAME = Pattern.compile("(?i)(bt|t)(\\d{1,4})[_-](\\d{1,2})");
    /**
     * The lazy root lets the optional suffix group claim a trailing _s/_a/_c: "t001_00_s.ncer"
     * yields root "t001_00", suffix "s" and extension "ncer", while "t001_00.ncer" yields the same
     * root with no suffix.
     */
    private static final Pattern RESOURCE_NAME = Pattern.compile("(?i)^(.+?)(?:_(s|a|c))?\\.(nclr|ncbr|ncgr|ncer|cac)$");
    /**
     * Caps how many ticks Timeline.build simulates when the CAC program neither repeats a state
     * nor finishes.
     */
    private static final int MAX_TIMELINE_TICKS = 65536;
    /**
     * When this size is reached, decodeFrame clears the whole cache before it inserts the next
     * entry.
     */
    private static final int MAX_CACHE_ENTRIES = 512;
    private static final String UTILITY_GROUP = "targetutility:";
    /**
     * Keyed by cacheKey; only present results are stored, so an archive that fails to parse is
     * loaded and parsed again on every call.
     */
    private static final ConcurrentHashMap<String, Optional<ParsedTarget>> CACHE = new ConcurrentHashMap<>();

    private enum GraphicKind {
        NCBR,
        NCGR
    }

    /**
     * For NCBR data, width and height are the bitmap's pixel size; NCGR data is addressed tile by
     * tile, so both stay 0.
     */
    private record Graphic(GraphicKind kind, int bpp, int width, int height, byte[] data) {
    }

    /**
     * x and y are signed offsets from the cell origin; tileId keeps 10 bits, and paletteBank only
     * selects a 16-colour bank for 4 bpp graphics.
     */
    private record Oam(int x, int y, int width, int height, int tileId, int paletteBank, boolean flipH, boolean flipV) {
    }

    private record Cell(List<Oam> pieces) {
        Cell {
            pieces = pieces == null ? List.of() : List.copyOf(pieces);
        }
    }

    /**
     * data is the whole decompressed file. Each direction's command block starts at byte 12 plus
     * dir * bytesPerDirection, and each command takes 4 bytes, with the opcode in byte 0 and a
     * 16-bit value at byte 2.
     */
    private record Cac(int directionCount, boolean loop, int bytesPerDirection, int commandsPerDirection, byte[] data) {
        int opcode(int dir, int cmd) {
            // With bytesPerDirection 32, direction 1 and command 2 give offset 12 + 32 + 8 = 52.
            int o = 12 + dir * bytesPerDirection + cmd * 4;
            return BinaryUtil.u8(data, o);
        }

        int value(int dir, int cmd) {
            int o = 12 + dir * bytesPerDirection + cmd * 4;
            return BinaryUtil.u16(data, o + 2);
        }
    }

    /**
     * stem is the base plus the variant suffix; timelines holds one lazily built Timeline per
     * direction.
     */
    private record Variant(int id, String stem, List<Cell> cells, Cac cac, Graphic primary, Graphic fallback,
                           ConcurrentHashMap<Integer, Timeline> timelines) {
    }

    /**
     * The first entry of activeIds is the variant that gets rendered; spriteCache also stores
     * empty results, so cells without visible pixels are not drawn again.
     */
    private record ParsedTarget(Map<Integer, Variant> variants, List<Integer> activeIds, int[] palette, Bounds bounds,
                                ConcurrentHashMap<Long, Optional<Sprite>> spriteCache) {
    }

    /**
     * The box always contains the cell origin, because stableBounds starts every edge at 0; the
     * anchor is where that origin lands on the canvas. For left -32, top -48, right 32 and bottom
     * 0, the canvas is 64x48 and the anchor is (32, 48).
     */
    private record Bounds(int left, int top, int right, int bottom) {
        int width() {
            return Math.max(1, right - left);
        }

        int height() {
            return Math.max(1, bottom - top);
        }

        int anchorX() {
            return -left;
        }

        int anchorY() {
            return -top;
        }
    }

    /**
     * visible is true once at least one pixel of any piece got a palette colour.
     */
    private record Rendered(BufferedImage image, boolean visible) {
    }

    private record ResourceName(String root, int variantId, String extension) {
    }

    /**
     * Holds one variant's resources after decompression; a later entry with the same variant and
     * extension replaces an earlier one.
     */
    private static final class VariantParts {
        byte[] nclr;
        byte[] ncbr;
        byte[] ncgr;
        byte[] ncer;
        byte[] cac;
    }

    /**
     * Shorthand for tick 0 in direction 0.
     */
    public static Optional<Sprite> decodeStill(Path archivePath) {
        return decodeFrame(archivePath, 0, 0);
    }

    public static boolean isUtilitySprite(Sprite sprite) {
        return sprite != null && sprite.group() != null && sprite.group().startsWith(UTILITY_GROUP);
    }

    /**
     * Load and parse errors, IOException or runtime, both end as an empty result. The tick is
     * floored at 0 and the direction clamped later in renderFrame.
     */
    public static Optional<Sprite> decodeFrame(Path archivePath, int tick, int directionRequest) {
        if (archivePath == null)
            return Optional.empty();
        // The key includes file size and modification time, so a rewritten file gets a new entry
        // while the stale one stays until the next full clear.
        String key = cacheKey(archivePath);
        Optional<ParsedTarget> parsed = CACHE.get(key);
        if (parsed == null) {
            try {
                List<NarcArchive.Entry> entries = SpriteArchive.loadEntries(archivePath);
                parsed = parseTarget(entries, archiveBase(archivePath, entries));
            } catch (IOException | RuntimeException ioe) {
                return Optional.empty();
            }
            if (parsed.isPresent()) {
                if (CACHE.size() >= MAX_CACHE_ENTRIES)
                    CACHE.clear();
                CACHE.put(key, parsed);
            }
        }
        return parsed.flatMap(target -> renderFrame(target, tick, directionRequest));
    }

    /**
     * Works on entries the caller already has; the result is not cached and always shows tick 0 in
     * direction 0.
     */
    static Optional<Sprite> decode(List<NarcArchive.Entry> entries, String base) {
        return parseTarget(entries, base).flatMap(t -> renderFrame(t, 0, 0));
    }

    private static Optional<ParsedTarget> parseTarget(List<NarcArchive.Entry> entries, String suppliedBase) {
        if (entries == null || entries.isEmpty())
            return Optional.empty();
        // A null or empty supplied base falls back to the root of the first entry whose name fits
        // RESOURCE_NAME.
        String base = normalizeBase(suppliedBase);
        if (base.isEmpty())
            base = archiveBase(null, entries);
        if (base.isEmpty())
            return Optional.empty();
        Map<Integer, VariantParts> parts = new LinkedHashMap<>();
        for (NarcArchive.Entry e : entries) {
            // Every entry is decompressed before its name is checked, so entries for other roots
            // still pay for that.
            byte[] data = Lz.decompressMaybe(e.data());
            ResourceName r = parseResourceName(e.name());
            // Entries whose names do not fit RESOURCE_NAME, or whose root differs from the base,
            // are ignored.
            if (r == null || !r.root().equals(base))
                continue;
            VariantParts vp = parts.computeIfAbsent(r.variantId(), k -> new VariantParts());
            switch (r.extension()) {
                case "nclr" -> vp.nclr = data;
                case "ncbr" -> vp.ncbr = data;
                case "ncgr" -> vp.ncgr = data;
                case "ncer" -> vp.ncer = data;
                case "cac" -> vp.cac = data;
                default -> {
                }
            }
        }
        // Variant 0's palette wins; otherwise the palette of the first variant met in entry order
        // is used, and all variants share it.
        byte[] nclrData = parts.get(0) == null ? null : parts.get(0).nclr;
        if (nclrData == null) {
            for (VariantParts vp : parts.values())
                if (vp.nclr != null) {
                    nclrData = vp.nclr;
                    break;
                }
        }
        int[] palette = parsePalette(nclrData);
        // Without colours nothing can be drawn, so a target that lacks a palette is rejected
        // outright.
        if (palette.length == 0)
            return Optional.empty();
        // The t prefix chooses bitmap-first graphics in buildVariants and loop-first ordering in
        // activeVariantIds.
        boolean tFamily = base.startsWith("t") && !base.startsWith("bt");
        Map<Integer, Variant> variants = buildVariants(base, parts, tFamily);
        List<Integer> activeIds = activeVariantIds(variants, tFamily);
        if (activeIds.isEmpty())
            return Optional.empty();
        Bounds bounds = stableBounds(variants, activeIds);
        // Bounds never reports less than 1, so in practice this only rejects canvases wider or
        // taller than 4096.
        if (bounds.width() <= 0 || bounds.height() <= 0 || bounds.width() > 4096 || bounds.height() > 4096)
            return Optional.empty();
        return Optional.of(new ParsedTarget(Map.copyOf(variants), List.copyOf(activeIds), palette, bounds,
                new ConcurrentHashMap<>()));
    }

    /**
     * Only the first active variant is drawn; the other active variants affect only the canvas
     * size and anchor.
     */
    private static Optional<Sprite> renderFrame(ParsedTarget target, int tick, int directionRequest) {
        if (target.activeIds().isEmpty())
            return Optional.empty();
        Variant primary = target.variants().get(target.activeIds().get(0));
        if (primary == null || primary.cac().directionCount() <= 0)
            return Optional.empty();
        // Direction requests outside the program's range are clamped, so a request of 7 with 4
        // directions uses direction 3.
        int direction = BinaryUtil.clamp(directionRequest, 0, primary.cac().directionCount() - 1);
        Timeline timeline = primary.timelines().computeIfAbsent(direction, dir -> Timeline.build(primary.cac(), dir));
        int cellId = timeline.cellAt(Math.max(0, tick));
        // A CAC cell number with no matching NCER cell yields no sprite.
        if (cellId < 0 || cellId >= primary.cells().size())
            return Optional.empty();
        // variant id in the high word, cell id in the low word
        long key = ((long) primary.id() << 32) | (cellId & 0xffffffffL);
        Optional<Sprite> cached = target.spriteCache().get(key);
        if (cached != null)
            return cached;
        // Listed utility targets return a transparent 1x1 image with a zero anchor, and their
        // group carries the utility prefix that isUtilitySprite checks.
        if (isUtilityTarget(primary.stem())) {
            Optional<Sprite> utility = Optional.of(new Sprite(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
                    0, 0, UTILITY_GROUP + primary.stem(), cellId));
            target.spriteCache().put(key, utility);
            return utility;
        }
        Cell cell = primary.cells().get(cellId);
        Rendered rendered = renderCell(cell, primary.primary(), target.palette(), target.bounds());
        // The fallback graphic is tried only when the primary one drew no visible pixel, and it is
        // used only if it does better.
        if (!rendered.visible() && primary.fallback() != null) {
            Rendered fallback = renderCell(cell, primary.fallback(), target.palette(), target.bounds());
            if (fallback.visible())
                rendered = fallback;
        }
        Optional<Sprite> result = rendered.visible()
                ? Optional.of(new Sprite(rendered.image(), target.bounds().anchorX(), target.bounds().anchorY(),
                primary.stem(), cellId))
                : Optional.empty();
        target.spriteCache().put(key, result);
        return result;
    }

    /**
     * Graphics from variant 0 act as defaults. lastBitmap carries the most recent bitmap forward
     * to higher ids: if variant 1 has an NCBR and variant 2 has none, variant 2 draws with variant
     * 1's bitmap. This holds even when variant 1 is later skipped for lacking cells or CAC.
     */
    private static Map<Integer, Variant> buildVariants(String base, Map<Integer, VariantParts> parts, boolean tFamily) {
        Map<Integer, Variant> out = new LinkedHashMap<>();
        VariantParts base0 = parts.get(0);
        Graphic fallbackBitmap = parseGraphic(base0 == null ? null : base0.ncbr, GraphicKind.NCBR);
        Graphic fallbackTile = parseGraphic(base0 == null ? null : base0.ncgr, GraphicKind.NCGR);
        Graphic lastBitmap = fallbackBitmap;
        for (int id = 0; id <= 3; id++) {
            VariantParts vp = parts.get(id);
            if (vp == null)
                continue;
            Graphic bitmap = parseGraphic(vp.ncbr, GraphicKind.NCBR);
            Graphic tile = parseGraphic(vp.ncgr, GraphicKind.NCGR);
            if (bitmap != null)
                lastBitmap = bitmap;
            // A variant needs both cells and a CAC program; without them its graphics only feed
            // lastBitmap.
            if (vp.ncer == null || vp.cac == null)
                continue;
            Graphic primary;
            Graphic fallback = null;
            // The t family prefers a bitmap and keeps the tile graphic as fallback; when there is
            // no bitmap, the tile graphic becomes primary with no fallback.
            if (tFamily) {
                primary = bitmap != null ? bitmap : lastBitmap;
                Graphic tileFallback = tile != null ? tile : fallbackTile;
                if (primary != null)
                    fallback = tileFallback;
                else
                    primary = tileFallback;
            } else {
                // Other families prefer tile graphics and use a bitmap only when no tile data
                // exists; they never get a fallback.
                primary = tile != null ? tile : fallbackTile;
                if (primary == null)
                    primary = bitmap != null ? bitmap : lastBitmap;
            }
            if (primary == null)
                continue;
            List<Cell> cells = parseCells(vp.ncer);
            Cac cac = parseCac(vp.cac);
            if (cells.isEmpty() || cac == null)
                continue;
            // The stored stem re-attaches the suffix, so variant 3 of "t001_00" is "t001_00_c".
            out.put(id, new Variant(id, base + suffix(id), cells, cac, primary, fallback,
                    new ConcurrentHashMap<>()));
        }
        return out;
    }

    /**
     * For the t family, looping variants come first in the order 1, 3, 2, then the remaining
     * variants among 1–3 in ascending order; variant 0 is used only when none of 1–3 exists. With
     * variants 0–3 and only 3 looping, the result is [3, 1, 2]. Other families list every present
     * id in ascending order.
     */
    private static List<Integer> activeVariantIds(Map<Integer, Variant> variants, boolean tFamily) {
        List<Integer> out = new ArrayList<>();
        if (tFamily) {
            for (int id : new int[]{1, 3, 2}) {
                Variant v = variants.get(id);
                if (v != null && v.cac().loop())
                    out.add(id);
            }
            for (int id : new int[]{1, 2, 3})
                if (variants.containsKey(id) && !out.contains(id))
                    out.add(id);
            if (out.isEmpty() && variants.containsKey(0))
                out.add(0);
        } else {
            for (int id = 0; id <= 3; id++)
                if (variants.containsKey(id))
                    out.add(id);
        }
        return out;
    }

    /**
     * Takes the union of every piece in every cell of every active variant, so every frame shares
     * one canvas and anchor. A single piece at (-16, -32) sized 32x32 gives left -16, top -32,
     * right 16 and bottom 0.
     */
    private static Bounds stableBounds(Map<Integer, Variant> variants, List<Integer> ids) {
        int left = 0, top = 0, right = 0, bottom = 0;
        for (Integer id : ids) {
            Variant v = variants.get(id);
            if (v == null)
                continue;
            for (Cell cell : v.cells()) {
                for (Oam p : cell.pieces()) {
                    left = Math.min(left, p.x());
                    top = Math.min(top, p.y());
                    right = Math.max(right, p.x() + p.width());
                    bottom = Math.max(bottom, p.y() + p.height());
                }
            }
        }
        return new Bounds(left, top, right, bottom);
    }

    /**
     * Each OAM piece is painted pixel by pixel into its own transparent image, then drawn at
     * anchor plus offset; later pieces are drawn over earlier ones.
     */
    private static Rendered renderCell(Cell cell, Graphic img, int[] palette, Bounds bounds) {
        BufferedImage output = new BufferedImage(bounds.width(), bounds.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = output.createGraphics();
        boolean visible = false;
        for (Oam oam : cell.pieces()) {
            BufferedImage piece = new BufferedImage(oam.width(), oam.height(), BufferedImage.TYPE_INT_ARGB);
            boolean pieceVisible = false;
            for (int y = 0; y < oam.height(); y++) {
                // A flip mirrors the source coordinate while the destination pixel stays put, so
                // the piece is drawn reversed.
                int sy = oam.flipV() ? oam.height() - 1 - y : y;
                for (int x = 0; x < oam.width(); x++) {
                    int sx = oam.flipH() ? oam.width() - 1 - x : x;
                    int index = graphicIndex(img, oam.tileId(), sx, sy, oam.width());
                    // Colour index 0 is transparent and leaves the pixel unset.
                    if (index == 0)
                        continue;
                    // At 4 bpp the palette bank selects a block of 16 colours, so bank 2 with
                    // index 5 uses colour 37; at 8 bpp the index is used directly.
                    int colour = img.bpp() == 4 ? oam.paletteBank() * 16 + index : index;
                    // Indexes past the end of the palette are skipped, so those pixels stay
                    // transparent and do not count as visible.
                    if (colour >= 0 && colour < palette.length) {
                        piece.setRGB(x, y, palette[colour]);
                        pieceVisible = true;
                    }
                }
            }
            g.drawImage(piece, bounds.anchorX() + oam.x(), bounds.anchorY() + oam.y(), null);
            visible |= pieceVisible;
        }
        g.dispose();
        return new Rendered(output, visible);
    }

    /**
     * Returns the palette index at the piece-local pixel (x, y), or 0 (transparent) for any
     * position outside the graphic's data.
     */
    private static int graphicIndex(Graphic img, int tileId, int x, int y, int pieceWidth) {
        if (img.kind() == GraphicKind.NCBR) {
            // Bitmap graphics treat tileId as an 8x8 cell in a grid 32 cells wide: tileId 37 is
            // column 5, row 1, which puts the piece origin at pixel (40, 8).
            int px = (tileId & 31) * 8 + x;
            int py = (tileId >>> 5) * 8 + y;
            if (px < 0 || py < 0 || px >= img.width() || py >= img.height())
                return 0;
            int pos = py * img.width() + px;
            if (img.bpp() == 8)
                return pos < img.data().length ? (img.data()[pos] & 0xff) : 0;
            int byteOffset = pos >>> 1;
            if (byteOffset >= img.data().length)
                return 0;
            int b = img.data()[byteOffset] & 0xff;
            // At 4 bpp two pixels share a byte; the even pixel is the low nibble.
            return (pos & 1) == 0 ? (b & 0x0f) : (b >>> 4);
        }
        // Tile graphics lay a piece's tiles out one after another, row by row, with width/8 tiles
        // per row. At 8 bpp, tileId is halved before indexing. For a 4 bpp 16x16 piece at tileId
        // 10, pixel (9, 3) lies in tile 11 at byte 352 + 12 + 0 = 364, and since x is odd it takes
        // the high nibble.
        int tilesPerRow = Math.max(1, pieceWidth / 8);
        int firstTile = img.bpp() == 8 ? tileId / 2 : tileId;
        int tile = firstTile + (y / 8) * tilesPerRow + (x / 8);
        // A tile takes 32 bytes at 4 bpp and 64 bytes at 8 bpp.
        int base = tile * (img.bpp() == 8 ? 64 : 32);
        if (base < 0 || base >= img.data().length)
            return 0;
        if (img.bpp() == 8) {
            int pos = base + (y & 7) * 8 + (x & 7);
            return pos < img.data().length ? (img.data()[pos] & 0xff) : 0;
        }
        int pos = base + (y & 7) * 4 + ((x & 7) >>> 1);
        if (pos >= img.data().length)
            return 0;
        int b = img.data()[pos] & 0xff;
        return (x & 1) == 0 ? (b & 0x0f) : (b >>> 4);
    }

    /**
     * cells[t] is the cell shown at tick t. When a state repeated, later ticks cycle through cells
     * from cycleStart on, period cycleLength; otherwise the last cell is held.
     */
    private static final class Timeline {
        private final int[] cells;
        private final int cycleStart;
        private final int cycleLength;

        private Timeline(int[] cells, int cycleStart, int cycleLength) {
            this.cells = cells;
            this.cycleStart = cycleStart;
            this.cycleLength = cycleLength;
        }

        // Runs the CAC program until a state repeats or it finishes, recording the cell shown at each tick.
        static Timeline build(Cac cac, int direction) {
            // The first step runs the commands up to the first wait, so tick 0 shows the cell that
            // the program's setup selects.
            CacNode node = new CacNode(cac, direction);
            node.step();
            List<Integer> values = new ArrayList<>();
            Map<StateKey, Integer> seen = new HashMap<>();
            int start = -1;
            int length = 0;
            for (int tick = 0; tick < MAX_TIMELINE_TICKS; tick++) {
                StateKey key = node.key();
                // The state is checked before its cell is recorded, so a match at tick t with an
                // earlier tick p means ticks p to t-1 repeat forever. If ticks 0–5 are new and
                // tick 6 equals tick 2, then cycleStart is 2 and cycleLength is 4.
                Integer prior = seen.putIfAbsent(key, tick);
                if (prior != null) {
                    start = prior;
                    length = tick - prior;
                    break;
                }
                values.add(node.currentCell());
                // A finished program leaves start at -1, so cellAt holds its last cell for every
                // later tick.
                if (node.finished)
                    break;
                node.step();
            }
            // cellAt always reads the last element, so the array must never be empty.
            if (values.isEmpty())
                values.add(0);
            int[] arr = new int[values.size()];
            for (int i = 0; i < arr.length; i++)
                arr[i] = values.get(i);
            return new Timeline(arr, start, length);
        }

        /**
         * In the cycle example above, tick 9 maps to cells[2 + floorMod(7, 4)] = cells[5];
         * cycleStart is always below cells.length, because the repeat is found at a tick later
         * than it.
         */
        int cellAt(int tick) {
            if (tick < cells.length)
                return cells[tick];
            if (cycleStart >= 0 && cycleLength > 0 && tick >= cycleStart)
                return cells[cycleStart + Math.floorMod(tick - cycleStart, cycleLength)];
            return cells[cells.length - 1];
        }
    }

    /**
     * Interprets one direction's command list, but opcode 1 loads the cells of every direction
     * from the same command index. primary holds each direction's cell and secondary the high byte
     * of the same value. cachedPrimary remembers the first cell loaded since the last opcode 3
     * reset, and 0xff marks it unset.
     */
    private static final class CacNode {
        private final Cac cac;
        private final int activeDirection;
        private final byte[] primary;
        private final byte[] secondary;
        private final byte[] cachedPrimary;
        private int remainingDuration;
        private int commandIndex;
        private int repeatCounter;
        private boolean finished;

        private CacNode(Cac cac, int activeDirection) {
            this.cac = cac;
            this.activeDirection = activeDirection;
            primary = new byte[cac.directionCount()];
            secondary = new byte[cac.directionCount()];
            cachedPrimary = new byte[cac.directionCount()];
            Arrays.fill(cachedPrimary, (byte) 0xff);
        }

        int currentCell() {
            return primary[activeDirection] & 0xff;
        }

        /**
         * Called once per tick. A pending wait counts down and consumes the tick until it reaches
         * 0; a wait of 3 holds the current cell for 3 ticks, and a wait of 0 holds it for one.
         */
        void step() {
            if (finished)
                return;
            if (remainingDuration != 0 && --remainingDuration != 0)
                return;
            // A non-looping program that ran past its last command finishes here instead of
            // running commands.
            if (!cac.loop() && commandIndex >= cac.commandsPerDirection()) {
                finished = true;
                return;
            }
            // Bounds the commands run in a single tick, so a jump loop with no wait cannot spin
            // forever; when the budget runs out, the program counts as finished.
            int guard = Math.max(1024, cac.commandsPerDirection() * 8);
            while (guard-- > 0) {
                if (commandIndex >= cac.commandsPerDirection()) {
                    if (cac.loop())
                        commandIndex = 0;
                    else {
                        finished = true;
                        return;
                    }
                }
                int opcode = cac.opcode(activeDirection, commandIndex);
                int value = cac.value(activeDirection, commandIndex);
                switch (opcode) {
                    case 1 -> setDirectionalCells();
                    // Opcode 2 sets the wait from the low byte and ends this tick's run, after
                    // moving past itself.
                    case 2 -> {
                        remainingDuration = value & 0xff;
                        commandIndex++;
                        normalizeIndex();
                        return;
                    }
                    // Opcode 3 loads a repeat count and forgets the remembered cells, so the next
                    // opcode 1 records fresh ones.
                    case 3 -> {
                        repeatCounter = value & 0xff;
                        Arrays.fill(cachedPrimary, (byte) 0xff);
                    }
                    // Opcode 4 jumps only while the counter is nonzero, and each jump uses up one
                    // count. Because of the increment below, execution resumes at the command
                    // after the target. Any opcode other than 1–4 is skipped.
                    case 4 -> {
                        if (repeatCounter != 0) {
                            commandIndex = value;
                            repeatCounter--;
                        }
                    }
                    default -> {
                    }
                }
                commandIndex++;
                // This returns false only when a non-looping program has ended with no wait
                // pending.
                if (!normalizeIndex())
                    return;
            }
            finished = true;
        }

        /**
         * Reads the value at the current command index from every direction's block. The low byte
         * becomes primary and the high byte secondary. A set bit 7 in secondary is cleared when no
         * repeat is pending; otherwise secondary is replaced by that direction's remembered cell.
         */
        private void setDirectionalCells() {
            for (int direction = 0; direction < cac.directionCount(); direction++) {
                int packed = cac.value(direction, commandIndex);
                primary[direction] = (byte) packed;
                secondary[direction] = (byte) (packed >>> 8);
                if ((cachedPrimary[direction] & 0xff) == 0xff)
                    cachedPrimary[direction] = primary[direction];
                if ((secondary[direction] & 0x80) != 0) {
                    if (repeatCounter == 0)
                        secondary[direction] &= 0x7f;
                    else
                        secondary[direction] = cachedPrimary[direction];
                }
            }
        }

        /**
         * Wraps to 0 for a looping program. A non-looping one stays pinned at the end and finishes
         * only if no wait is pending, so a final wait still plays out and the next step then
         * finishes at the end check.
         */
        private boolean normalizeIndex() {
            if (commandIndex < cac.commandsPerDirection())
                return true;
            if (cac.loop()) {
                commandIndex = 0;
                return true;
            }
            commandIndex = cac.commandsPerDirection();
            if (remainingDuration == 0)
                finished = true;
            return !finished;
        }

        /**
         * Captures all mutable interpreter state; StateKey clones the arrays, so later steps
         * cannot change keys already stored in the seen map.
         */
        StateKey key() {
            return new StateKey(commandIndex, remainingDuration, repeatCounter, finished, primary, secondary,
                    cachedPrimary);
        }
    }

    /**
     * Value equality over every interpreter field, with the hash computed once because
     * Timeline.build looks each key up in a HashMap.
     */
    private static final class StateKey {
        private final int commandIndex;
        private final int remainingDuration;
        private final int repeatCounter;
        private final boolean finished;
        private final byte[] primary;
        private final byte[] secondary;
        private final byte[] cachedPrimary;
        private final int hash;

        private StateKey(int commandIndex, int remainingDuration, int repeatCounter, boolean finished, byte[] primary,
                         byte[] secondary, byte[] cachedPrimary) {
            this.commandIndex = commandIndex;
            this.remainingDuration = remainingDuration;
            this.repeatCounter = repeatCounter;
            this.finished = finished;
            this.primary = primary.clone();
            this.secondary = secondary.clone();
            this.cachedPrimary = cachedPrimary.clone();
            int h = commandIndex;
            h = 31 * h + remainingDuration;
            h = 31 * h + repeatCounter;
            h = 31 * h + Boolean.hashCode(finished);
            h = 31 * h + Arrays.hashCode(this.primary);
            h = 31 * h + Arrays.hashCode(this.secondary);
            h = 31 * h + Arrays.hashCode(this.cachedPrimary);
            hash = h;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof StateKey other))
                return false;
            return commandIndex == other.commandIndex && remainingDuration == other.remainingDuration
                    && repeatCounter == other.repeatCounter && finished == other.finished
                    && Arrays.equals(primary, other.primary) && Arrays.equals(secondary, other.secondary)
                    && Arrays.equals(cachedPrimary, other.cachedPrimary);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * The header gives the direction count in byte 6, the loop flag in byte 7 and the bytes per
     * direction as a u32 at byte 8. That size must be a multiple of the 4-byte command, and the
     * file must hold 12 + directions * size bytes: 4 directions of 64 bytes need 268 bytes and
     * give 16 commands each.
     */
    private static Cac parseCac(byte[] data) {
        byte[] p = Lz.decompressMaybe(data);
        if (p == null || p.length < 12)
            return null;
        int directions = BinaryUtil.u8(p, 6);
        int bytesPerDirection = BinaryUtil.u32(p, 8);
        if (directions <= 0 || bytesPerDirection < 0 || (bytesPerDirection & 3) != 0)
            return null;
        long needed = 12L + (long) directions * bytesPerDirection;
        if (needed > p.length)
            return null;
        return new Cac(directions, BinaryUtil.u8(p, 7) != 0, bytesPerDirection, bytesPerDirection / 4, p);
    }

    /**
     * In the KBEC block, offset 8 holds the cell count, offset 10 the type and offset 12 the table
     * position relative to block + 8. Table entries are 16 bytes when type bit 0 is set and 8
     * otherwise, and OAM data starts right after the table. Any cell whose entry or OAM run falls
     * outside the data empties the whole list.
     */
    private static List<Cell> parseCells(byte[] data) {
        byte[] p = Lz.decompressMaybe(data);
        int kbec = TileDecoder.findBlock(p, "KBEC", "CEBK");
        if (kbec < 0 || kbec + 24 > p.length)
            return List.of();
        int count = BinaryUtil.u16(p, kbec + 8);
        int type = BinaryUtil.u16(p, kbec + 10);
        long data8Rel = BinaryUtil.u32l(p, kbec + 12);
        long cellStart = kbec + 8L + data8Rel;
        int step = (type & 1) != 0 ? 16 : 8;
        long oamBase = cellStart + (long) count * step;
        if (count <= 0 || count > 4096 || cellStart < 0 || oamBase > p.length)
            return List.of();
        List<Cell> cells = new ArrayList<>(count);
        int cellOffset = (int) cellStart;
        for (int c = 0; c < count; c++) {
            int o = cellOffset + c * step;
            if (o < 0 || o + 8 > p.length)
                return List.of();
            int oamCount = BinaryUtil.u16(p, o);
            // A cell entry holds its piece count in bytes 0–1 and its OAM offset, relative to the
            // start of the OAM data, in bytes 4–7; each piece takes 6 bytes.
            long ptr = oamBase + BinaryUtil.u32l(p, o + 4);
            if (oamCount > 1024 || ptr < 0 || ptr + (long) oamCount * 6 > p.length)
                return List.of();
            List<Oam> pieces = new ArrayList<>(oamCount);
            int oamOffset = (int) ptr;
            for (int i = 0; i < oamCount; i++) {
                int q = oamOffset + i * 6;
                int a0 = BinaryUtil.u16(p, q);
                int a1 = BinaryUtil.u16(p, q + 2);
                int a2 = BinaryUtil.u16(p, q + 4);
                // Shape comes from the top two bits of attribute 0 and size from the top two bits
                // of attribute 1; shape 3 has no dimensions, so such pieces are dropped.
                int[] size = oamDimensions((a0 >>> 14) & 3, (a1 >>> 14) & 3);
                if (size == null)
                    continue;
                // x comes from attribute 1 and y from attribute 0. Attribute 2 gives the 10-bit
                // tile and the 4-bit palette bank in its top bits, and bits 12 and 13 of attribute
                // 1 give the horizontal and vertical flips.
                pieces.add(new Oam(BinaryUtil.sx9(a1), BinaryUtil.sx8(a0), size[0], size[1], a2 & 0x03ff,
                        (a2 >>> 12) & 0x0f, (a1 & 0x1000) != 0, (a1 & 0x2000) != 0));
            }
            cells.add(new Cell(pieces));
        }
        return List.copyOf(cells);
    }

    /**
     * A u32 of 4 at CHAR + 12 means 8 bpp, and any other value means 4 bpp. The data size is at +
     * 24 and the offset, relative to + 8, at + 28. An unusable offset falls back to + 32, and an
     * oversized length is trimmed to the rest of the file.
     */
    private static Graphic parseGraphic(byte[] data, GraphicKind kind) {
        if (data == null || data.length < 32)
            return null;
        byte[] p = Lz.decompressMaybe(data);
        int char0 = TileDecoder.findBlock(p, "RAHC", "CHAR");
        if (char0 < 0 || char0 + 32 > p.length)
            return null;
        int bpp = BinaryUtil.u32(p, char0 + 12) == 4 ? 8 : 4;
        int dataSize = BinaryUtil.u32(p, char0 + 24);
        int relative = BinaryUtil.u32(p, char0 + 28);
        int start = char0 + 8 + relative;
        if (relative <= 0 || start < char0 || start >= p.length)
            start = char0 + 32;
        if (dataSize <= 0 || start + dataSize > p.length)
            dataSize = Math.max(0, p.length - start);
        if (dataSize <= 0)
            return null;
        byte[] pixels = BinaryUtil.slice(p, start, start + dataSize);
        if (kind == GraphicKind.NCGR)
            return new Graphic(kind, bpp, 0, 0, pixels);
        // For bitmaps, the header's width and height in tiles sit at + 10 and + 8; 0 or 0xffff
        // mean unknown, and width then defaults to 256 pixels.
        int rawWidth = BinaryUtil.u16(p, char0 + 10);
        int rawHeight = BinaryUtil.u16(p, char0 + 8);
        int width = rawWidth > 0 && rawWidth != 0xffff ? rawWidth * 8 : 256;
        if (width <= 0 || (bpp == 4 && (width & 1) != 0))
            return null;
        // Height is first derived from the pixel count and then lowered to the header's height
        // when that fits. For 8192 bytes at 4 bpp and width 256 the count gives 64 rows, and a
        // header height of 4 tiles lowers it to 32.
        int height = bpp == 4 ? pixels.length * 2 / width : pixels.length / width;
        if (rawHeight > 0 && rawHeight != 0xffff && rawHeight * 8 <= height)
            height = rawHeight * 8;
        if (height <= 0)
            return null;
        return new Graphic(kind, bpp, width, height, pixels);
    }

    /**
     * Reads BGR555 colours, 2 bytes each, from the PLTT block: the colour byte count is at + 16
     * and the offset, relative to + 8, at + 20. 512 colour bytes give 256 colours, or 16 banks for
     * 4 bpp graphics.
     */
    private static int[] parsePalette(byte[] data) {
        if (data == null || data.length < 24)
            return new int[0];
        byte[] p = Lz.decompressMaybe(data);
        int block = TileDecoder.findBlock(p, "TTLP", "PLTT");
        if (block < 0 || block + 24 > p.length)
            return new int[0];
        int blockSize = BinaryUtil.u32(p, block + 4);
        int colourBytes = BinaryUtil.u32(p, block + 16);
        int relative = BinaryUtil.u32(p, block + 20);
        int start = block + 8 + relative;
        if (relative <= 0 || start < block || start >= p.length)
            start = block + 24;
        // Without a colour byte count the colours run to the block end, or to the file end when
        // the block size is below the 24-byte header.
        int blockEnd = blockSize >= 24 ? Math.min(p.length, block + blockSize) : p.length;
        int end = colourBytes > 0 ? Math.min(p.length, start + colourBytes) : blockEnd;
        if (end <= start)
            return new int[0];
        int[] colours = new int[(end - start) / 2];
        for (int i = 0; i < colours.length; i++)
            colours[i] = TileDecoder.bgr555(BinaryUtil.u16(p, start + i * 2), 0xff);
        return colours;
    }

    /**
     * Accepts either path separator and keeps only the last name segment; root and extension are
     * lowercased, and a name that does not match gives null.
     */
    private static ResourceName parseResourceName(String name) {
        String clean = name == null ? "" : name.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0)
            clean = clean.substring(slash + 1);
        Matcher m = RESOURCE_NAME.matcher(clean);
        if (!m.matches())
            return null;
        int variant = switch ((m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT))) {
            case "s" -> 1;
            case "a" -> 2;
            case "c" -> 3;
            default -> 0;
        };
        return new ResourceName(m.group(1).toLowerCase(Locale.ROOT), variant, m.group(3).toLowerCase(Locale.ROOT));
    }

    /**
     * A recognisable archive file name wins; otherwise the root of the first entry whose name
     * matches is used, and an empty string means no base was found.
     */
    private static String archiveBase(Path path, List<NarcArchive.Entry> entries) {
        if (path != null && path.getFileName() != null) {
            Matcher m = ARCHIVE_NAME.matcher(path.getFileName().toString());
            if (m.find())
                return String.format(Locale.ROOT, "%s%03d_%02d", m.group(1).toLowerCase(Locale.ROOT),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        if (entries != null)
            for (NarcArchive.Entry e : entries) {
                ResourceName r = parseResourceName(e.name());
                if (r != null)
                    return r.root();
            }
        return "";
    }

    /**
     * The padded form is produced only when the pattern is found; any other value is just
     * lowercased and trimmed.
     */
    private static String normalizeBase(String value) {
        if (value == null)
            return "";
        Matcher m = ARCHIVE_NAME.matcher(value);
        if (!m.find())
            return value.toLowerCase(Locale.ROOT).trim();
        return String.format(Locale.ROOT, "%s%03d_%02d", m.group(1).toLowerCase(Locale.ROOT),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /**
     * Stems are normalized first, so a suffixed stem such as "t700_00_s" also counts as a utility
     * target.
     */
    private static boolean isUtilityTarget(String stem) {
        return switch (normalizeBase(stem)) {
            case "t368_00", "t700_00", "t701_00", "t702_00", "t703_00", "t704_00", "t705_00", "t706_00",
                 "t707_00" -> true;
            default -> false;
        };
    }

    private static String suffix(int id) {
        return switch (id) {
            case 1 -> "_s";
            case 2 -> "_a";
            case 3 -> "_c";
            default -> "";
        };
    }

    /**
     * The lookup key is shape * 4 + size: shape 0 is square, shape 1 wide and shape 2 tall, so
     * shape 1 with size 2 gives key 6, a 32x16 piece.
     */
    private static int[] oamDimensions(int shape, int size) {
        return switch ((shape << 2) | size) {
            case 0 -> new int[]{8, 8};
            case 1 -> new int[]{16, 16};
            case 2 -> new int[]{32, 32};
            case 3 -> new int[]{64, 64};
            case 4 -> new int[]{16, 8};
            case 5 -> new int[]{32, 8};
            case 6 -> new int[]{32, 16};
            case 7 -> new int[]{64, 32};
            case 8 -> new int[]{8, 16};
            case 9 -> new int[]{8, 32};
            case 10 -> new int[]{16, 32};
            case 11 -> new int[]{32, 64};
            default -> null;
        };
    }

    /**
     * Combines the absolute normalized path with the file size and modification time; if either
     * cannot be read, the path alone is the key.
     */
    private static String cacheKey(Path path) {
        Path normal = path.toAbsolutePath().normalize();
        try {
            return normal + ":" + Files.size(normal) + ":"
                    + Files.getLastModifiedTime(normal).toMillis();
        } catch (IOException ignored) {
            return normal.toString();
        }
    }
}
