/*
 * Parses NPC sprite archives and renders their OAM cells as trimmed ARGB sprites, using a small
 * command-stream interpreter to decide which cell is shown at each animation tick. Every public
 * method goes through load, which caches one parse result per path, size and modification time.
 * parse flattens nested members, groups them by stem, and builds one Action per action suffix.
 * Each Action fills per-direction Timeline and per-cell sprite caches on demand. Rendering draws a
 * cell's pieces onto a canvas that covers them and the origin, then crops it to opaque pixels and
 * records the offset back to the origin.
 */
package render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decoder for NPC sprite NARCs.
 *
 * <p>These archives use {@code .ncer/.ncbr/.cac/.nclr} members whose OAM cells and animation
 * command streams must be interpreted together.</p>
 */
public final class NpcSpriteDecoder {
    /**
     * Matches a base file name ending in one of the five recognised extensions, ignoring case;
     * group 1 is the stem and group 2 the extension, e.g. "hero_w.ncer" gives stem "hero_w" and
     * extension "ncer".
     */
    private static final Pattern RESOURCE_NAME = Pattern.compile("(?i)^(.+)\\.(nclr|ncbr|ncgr|ncer|cac)$");
    /**
     * The lazy root still has to be followed by the final underscore suffix, so "a_b_w" splits
     * into root "a_b" and suffix "w", and "npc_a02" into "npc" and "a02".
     */
    private static final Pattern ACTION_STEM = Pattern.compile("(?i)^(.+?)_(s|w|p|a0[1-4])$");
    /**
     * Once this many archives are cached, the whole cache is cleared; no single entry is evicted.
     */
    private static final int MAX_ARCHIVES = 256;
    /**
     * 262144 ticks, the most a Timeline simulation runs before it stops recording.
     */
    private static final int MAX_TIMELINE_TICKS = 1 << 18;
    /**
     * Holds an empty Optional for archives that parsed but yielded no usable action, so they are
     * not parsed again; archives whose load threw are not stored.
     */
    private static final ConcurrentHashMap<String, Optional<ParsedNpc>> CACHE = new ConcurrentHashMap<>();

    private NpcSpriteDecoder() {}

    public record CellView(int index, boolean cacUsed, Optional<Sprite> sprite) {
        public CellView { sprite = sprite == null ? Optional.empty() : sprite; }
    }

    private enum GraphicKind { NCBR, NCGR }

    /**
     * rowStridePixels is tiles across times 8 and only matters for NCBR bitmap addressing.
     */
    private record Graphic(GraphicKind kind, int bpp, int rowStridePixels, byte[] data) {}
    /**
     * x and y are signed offsets from the cell origin; tileName holds 10 bits and paletteBank 4
     * bits, and the bank is only applied to 4bpp graphics.
     */
    private record Oam(int x, int y, int width, int height, int tileName, int paletteBank,
                       boolean flipH, boolean flipV) {}
    private record Cell(List<Oam> pieces) { Cell { pieces = pieces == null ? List.of() : List.copyOf(pieces); } }

    /**
     * Layout is a 12-byte header followed by bytesPerDirection bytes per direction, made of 4-byte
     * commands with the opcode in byte 0 and a 16-bit value at byte 2. For example, with 64 bytes
     * per direction, direction 1 command 3 has its opcode at 12+64+12=88 and its value at 90.
     */
    private record Cac(int directionCount, boolean loop, int bytesPerDirection, int commandsPerDirection,
                       byte[] data) {
        int opcode(int direction, int command) { return BinaryUtil.u8(data, 12 + direction * bytesPerDirection + command * 4); }
        int value(int direction, int command) { return BinaryUtil.u16(data, 14 + direction * bytesPerDirection + command * 4); }
    }

    /**
     * timelines and sprites start empty and are filled per direction and per cell index by
     * concurrent callers; cacCells holds the cell indexes that opcode-1 commands name in any
     * direction.
     */
    private record Action(String suffix, String stem, List<Cell> cells, Cac cac, Graphic primary,
                          Graphic fallback, int[] palette, Set<Integer> cacCells,
                          ConcurrentHashMap<Integer, Timeline> timelines,
                          ConcurrentHashMap<Integer, Optional<Sprite>> sprites) {}

    private record ParsedNpc(Map<String, Action> actions) {}

    private record Resource(String stem, String extension, byte[] data) {}

    /**
     * Mutable slot filled per stem; each extension is set at most once, because collect keeps only
     * the first resource for each stem and extension.
     */
    private static final class Parts {
        byte[] nclr;
        byte[] ncbr;
        byte[] ncgr;
        byte[] ncer;
        byte[] cac;
    }

    private record Bounds(int left, int top, int right, int bottom) {
        /**
         * Width and height are at least 1, so a degenerate cell still gets a valid image size.
         */
        int width() { return Math.max(1, right - left); }
        int height() { return Math.max(1, bottom - top); }
    }

    /** Decode the first frame of the standing action for the given direction. */
    public static Optional<Sprite> decodeStill(Path narc, int direction) {
        return decodeFrame(narc, "s", direction, 0);
    }

    /** Decode one rendered frame by action, direction and integer animation tick. */
    public static Optional<Sprite> decodeFrame(Path narc, String action, int direction, int animationTick) {
        Optional<ParsedNpc> parsedResult = load(narc);
        if (parsedResult.isEmpty()) return Optional.empty();
        Action variant = parsedResult.get().actions().get(normalizeAction(action));
        // parseCac already rejects direction counts of 0 or less; this check also covers an
        // unknown action.
        if (variant == null || variant.cac().directionCount() <= 0) return Optional.empty();
        // A direction outside the action's range falls back to 0, e.g. direction 5 on a
        // 4-direction action renders direction 0.
        int actualDirection = direction >= 0 && direction < variant.cac().directionCount() ? direction : 0;
        // computeIfAbsent builds each direction's timeline at most once per parsed action;
        // negative ticks are clamped to tick 0.
        Timeline timeline = variant.timelines().computeIfAbsent(actualDirection,
            dir -> Timeline.build(variant.cac(), dir));
        return render(variant, timeline.cellAt(Math.max(0, animationTick)));
    }

    /** Decode an explicit OAM cell. */
    public static Optional<Sprite> decodeCell(Path narc, String action, int cellIndex) {
        Optional<ParsedNpc> parsedResult = load(narc);
        if (parsedResult.isEmpty()) return Optional.empty();
        Action variant = parsedResult.get().actions().get(normalizeAction(action));
        // Bypasses the timeline; an out-of-range index yields empty through render's range check.
        return variant == null ? Optional.empty() : render(variant, cellIndex);
    }

    public static List<CellView> enumerateCells(Path narc, String action) {
        Optional<ParsedNpc> parsedResult = load(narc);
        if (parsedResult.isEmpty()) return List.of();
        Action variant = parsedResult.get().actions().get(normalizeAction(action));
        if (variant == null) return List.of();
        List<CellView> views = new ArrayList<>(variant.cells().size());
        // Renders every cell, which also fills the sprite cache; cacUsed marks the cells the
        // command stream refers to.
        for (int i = 0; i < variant.cells().size(); i++)
            views.add(new CellView(i, variant.cacCells().contains(i), render(variant, i)));
        return List.copyOf(views);
    }

    public static List<String> actions(Path narc) {
        // Key order follows the sorting in parse: s, w, p, a01 to a04, then any others.
        return load(narc).map(parsed -> List.copyOf(parsed.actions().keySet())).orElseGet(List::of);
    }

    public static boolean hasAction(Path narc, String action) {
        Optional<ParsedNpc> parsedResult = load(narc);
        return parsedResult.isPresent() && parsedResult.get().actions().containsKey(normalizeAction(action));
    }

    public static int directionCount(Path narc, String action) {
        Optional<ParsedNpc> parsedResult = load(narc);
        if (parsedResult.isEmpty()) return 0;
        Action variant = parsedResult.get().actions().get(normalizeAction(action));
        return variant == null ? 0 : variant.cac().directionCount();
    }

    /** Maps a facing angle in 65536ths of a turn into an action direction index. */
    public static int directionForAngle(Path narc, String action, int facingAngle) {
        int count = directionCount(narc, action);
        if (count <= 1) return 0;
        // Only the low 16 bits count, so negative or oversized angles wrap into one turn; with two
        // directions, angles in the half turn [0x4000, 0xC000) map to 1.
        int angle = facingAngle & 0xFFFF;
        if (count == 2) return angle >= 0x4000 && angle < 0xC000 ? 1 : 0;
        // Adding an eighth of a turn centres each quadrant on its axis before the top two bits are
        // taken, e.g. 0x1000 becomes 0x3000, which is quadrant 0 and direction 3, while 0x4000
        // becomes 0x6000, which is quadrant 1 and direction 0.
        if (count == 4) return switch (((angle + 0x2000) & 0xFFFF) >>> 14) {
            case 0 -> 3; case 1 -> 0; case 2 -> 1; default -> 2;
        };
        // Same idea with a sixteenth of a turn and the top three bits, e.g. 0x2000 becomes 0x3000,
        // which is octant 1 and direction 7.
        if (count == 8) return switch (((angle + 0x1000) & 0xFFFF) >>> 13) {
            case 0 -> 3; case 1 -> 7; case 2 -> 0; case 3 -> 4;
            case 4 -> 1; case 5 -> 5; case 6 -> 2; default -> 6;
        };
        // Any other direction count maps every angle to 0.
        return 0;
    }

    private static Optional<ParsedNpc> load(Path narc) {
        if (narc == null || !Files.isRegularFile(narc)) return Optional.empty();
        // The key includes size and modification time, so a rewritten file gets a new entry; its
        // old entry stays until the cache is cleared.
        String key = cacheKey(narc);
        Optional<ParsedNpc> cached = CACHE.get(key);
        // Callers that miss at the same moment may each parse the archive; each result is stored,
        // and the last put stays.
        if (cached != null) return cached;
        Optional<ParsedNpc> parsed;
        try {
            parsed = parse(SpriteArchive.loadEntries(narc));
        } catch (IOException | RuntimeException ex) {
            return Optional.empty();
        }
        if (CACHE.size() >= MAX_ARCHIVES) CACHE.clear();
        CACHE.put(key, parsed);
        return parsed;
    }

    private static Optional<ParsedNpc> parse(List<NarcArchive.Entry> entries) {
        if (entries == null || entries.isEmpty()) return Optional.empty();
        Map<String, Resource> resources = new LinkedHashMap<>();
        // Flattens nested archives into one map keyed by stem and extension.
        collect(entries, resources, 0);
        if (resources.isEmpty()) return Optional.empty();

        Map<String, Parts> parts = new LinkedHashMap<>();
        for (Resource resource : resources.values()) {
            Parts slot = parts.computeIfAbsent(resource.stem(), ignored -> new Parts());
            switch (resource.extension()) {
                case "nclr" -> slot.nclr = resource.data();
                case "ncbr" -> slot.ncbr = resource.data();
                case "ncgr" -> slot.ncgr = resource.data();
                case "ncer" -> slot.ncer = resource.data();
                case "cac" -> slot.cac = resource.data();
                default -> { }
            }
        }

        // Keeps stems with an action suffix that have cac, ncer and at least one graphic, ordered
        // by action rank; the stable sort keeps insertion order among equal ranks.
        List<Map.Entry<String, Parts>> actionParts = parts.entrySet().stream()
            .filter(entry -> ACTION_STEM.matcher(entry.getKey()).matches())
            .filter(entry -> entry.getValue().cac != null && entry.getValue().ncer != null
                && (entry.getValue().ncbr != null || entry.getValue().ncgr != null))
            .sorted(Comparator.comparingInt(entry -> actionOrder(actionSuffix(entry.getKey()))))
            .toList();
        Map<String, Action> actions = new LinkedHashMap<>();
        for (Map.Entry<String, Parts> entry : actionParts) {
            String stem = entry.getKey();
            String suffix = actionSuffix(stem);
            String root = actionRoot(stem);
            Parts part = entry.getValue();
            // The palette is the stem's own nclr, else the root stem's nclr (e.g. "npc" for
            // "npc_w"), else the first nclr of any stem in insertion order.
            byte[] paletteData = part.nclr != null ? part.nclr
                : parts.containsKey(root) ? parts.get(root).nclr : null;
            if (paletteData == null) {
                for (Parts candidate : parts.values())
                    if (candidate.nclr != null) { paletteData = candidate.nclr; break; }
            }
            int[] palette = parsePalette(paletteData);
            List<Cell> cells = parseCells(part.ncer);
            Cac cac = parseCac(part.cac);
            Graphic ncbr = parseGraphic(part.ncbr, GraphicKind.NCBR);
            Graphic ncgr = parseGraphic(part.ncgr, GraphicKind.NCGR);
            // ncbr is preferred; ncgr becomes the primary only when there is no ncbr, and
            // otherwise serves as the fallback.
            Graphic primary = ncbr != null ? ncbr : ncgr;
            Graphic fallback = ncbr != null ? ncgr : null;
            // A stem whose palette, cells, command stream or primary graphic fails to parse is
            // skipped without error.
            if (palette.length == 0 || cells.isEmpty() || cac == null || primary == null) continue;
            // Only the first stem for each suffix is kept, so with "a_w" and "b_w" the one that
            // comes first supplies action "w".
            actions.putIfAbsent(suffix, new Action(
                suffix, stem, cells, cac, primary, fallback, palette,
                cacCells(cac), new ConcurrentHashMap<>(), new ConcurrentHashMap<>()));
        }
        return actions.isEmpty() ? Optional.empty()
            : Optional.of(new ParsedNpc(Collections.unmodifiableMap(new LinkedHashMap<>(actions))));
    }

    private static void collect(List<NarcArchive.Entry> entries, Map<String, Resource> out, int depth) {
        // Depth 0 is the outer archive, so at most four levels are read.
        if (depth > 3) return;
        for (NarcArchive.Entry entry : entries) {
            // Each entry is decompressed when needed, matched as a resource, and also probed as a
            // nested archive whether or not its name matched.
            byte[] payload = Lz.decompressMaybe(entry.data());
            Resource resource = resource(entry.name(), payload);
            // The first occurrence of a stem and extension wins, in depth-first order.
            if (resource != null) out.putIfAbsent(resource.stem() + "." + resource.extension(), resource);
            List<NarcArchive.Entry> nested = NarcArchive.parseEntries(NarcArchive.stripContainerMagic(payload));
            if (!nested.isEmpty()) collect(nested, out, depth + 1);
        }
    }

    private static Resource resource(String rawName, byte[] payload) {
        // Normalises separators and case, keeps the base name, and strips any trailing
        // .lz/.bin/.txt chain, e.g. "dir\\Hero_S.NCER.lz" becomes "hero_s.ncer".
        String name = rawName == null ? "" : rawName.replace('\\', '/').toLowerCase(Locale.ROOT);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("(\\.(lz|bin|txt))+$", "");
        Matcher match = RESOURCE_NAME.matcher(name);
        return match.matches()
            ? new Resource(match.group(1).toLowerCase(Locale.ROOT), match.group(2).toLowerCase(Locale.ROOT), payload)
            : null;
    }

    private static Optional<Sprite> render(Action action, int cellIndex) {
        // Empty results are cached too, so a cell with no opaque pixels is not drawn again.
        if (cellIndex < 0 || cellIndex >= action.cells().size()) return Optional.empty();
        Optional<Sprite> cached = action.sprites().get(cellIndex);
        if (cached != null) return cached;
        Optional<Sprite> rendered = renderCell(action.cells().get(cellIndex), action.primary(),
            action.palette(), action.stem(), cellIndex);
        // The fallback graphic is tried only when the primary produced no opaque pixel.
        if (rendered.isEmpty() && action.fallback() != null)
            rendered = renderCell(action.cells().get(cellIndex), action.fallback(),
                action.palette(), action.stem(), cellIndex);
        action.sprites().put(cellIndex, rendered);
        return rendered;
    }

    private static Optional<Sprite> renderCell(Cell cell, Graphic graphic, int[] palette,
                                               String stem, int cellIndex) {
        if (cell == null || cell.pieces().isEmpty()) return Optional.empty();
        Bounds bounds = bounds(cell);
        // Guards against huge canvases from extreme piece offsets.
        if (bounds.width() > 4096 || bounds.height() > 4096) return Optional.empty();
        BufferedImage bounded = new BufferedImage(bounds.width(), bounds.height(), BufferedImage.TYPE_INT_ARGB);
        // Drawing from the last piece to the first lets earlier pieces overwrite later ones, so
        // the first piece ends up on top.
        for (int pri = cell.pieces().size() - 1; pri >= 0; pri--) {
            Oam oam = cell.pieces().get(pri);
            for (int yy = 0; yy < oam.height(); yy++) {
                // Flipping mirrors the source coordinate inside the piece, while the destination
                // keeps its normal order.
                int sy = oam.flipV() ? oam.height() - 1 - yy : yy;
                int dy = oam.y() + yy - bounds.top();
                if (dy < 0 || dy >= bounded.getHeight()) continue;
                for (int xx = 0; xx < oam.width(); xx++) {
                    int sx = oam.flipH() ? oam.width() - 1 - xx : xx;
                    int index = graphicIndex(graphic, oam.tileName(), sx, sy);
                    // Index 0 is transparent; at 4bpp the bank selects a 16-colour slice, e.g.
                    // bank 2 index 5 uses palette entry 37.
                    if (index == 0) continue;
                    int paletteIndex = graphic.bpp() == 4 ? oam.paletteBank() * 16 + index : index;
                    if (paletteIndex < 0 || paletteIndex >= palette.length) continue;
                    int color = palette[paletteIndex];
                    // parsePalette gives the first entry of each bank alpha 0, and such colours
                    // are skipped here as well.
                    if (color >>> 24 == 0) continue;
                    int dx = oam.x() + xx - bounds.left();
                    if (dx >= 0 && dx < bounded.getWidth()) bounded.setRGB(dx, dy, color);
                }
            }
        }
        // Scans for the bounding box of opaque pixels; it starts inverted so an empty canvas gives
        // right < left.
        int left = bounded.getWidth();
        int top = bounded.getHeight();
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < bounded.getHeight(); y++)
            for (int x = 0; x < bounded.getWidth(); x++)
                if ((bounded.getRGB(x, y) >>> 24) != 0) {
                    left = Math.min(left, x); top = Math.min(top, y);
                    right = Math.max(right, x); bottom = Math.max(bottom, y);
                }
        if (right < left || bottom < top) return Optional.empty();
        int width = right - left + 1;
        int height = bottom - top + 1;
        BufferedImage trimmed = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        trimmed.setRGB(0, 0, width, height, bounded.getRGB(left, top, width, height, null, 0, width), 0, width);
        // The offsets store where the cell origin lies inside the cropped image, e.g. bounds left
        // -16 plus crop left 3 gives cellLeft -13, so the sprite origin x is 13.
        int cellLeft = bounds.left() + left;
        int cellTop = bounds.top() + top;
        return Optional.of(new Sprite(trimmed, -cellLeft, -cellTop, stem, cellIndex));
    }

    private static int graphicIndex(Graphic graphic, int tileName, int pixelX, int pixelY) {
        // Tile names step by 1 per 8-pixel column and by 32 per 8-pixel row, e.g. tileName 4 at
        // pixel (9, 17) gives 4 + 2*32 + 1 = 69, then wraps to 10 bits.
        int mappingName = tileName + (pixelY >>> 3) * 32 + (pixelX >>> 3);
        mappingName &= 0x3FF;
        if (graphic.kind() == GraphicKind.NCBR) {
            int flat = ncbrFlat(graphic, mappingName, pixelX, pixelY);
            // NCBR data is read as a bitmap with two pixels per byte, the even pixel in the low
            // nibble.
            int byteOffset = flat >>> 1;
            if (byteOffset < 0 || byteOffset >= graphic.data().length) {
                // When the offset is past the data, the tile name wraps modulo the number of
                // 32-byte tiles present; data shorter than one tile gives transparent.
                int wrappedTiles = graphic.data().length / 32;
                if (wrappedTiles <= 0) return 0;
                int wrappedName = Math.floorMod(mappingName, wrappedTiles);
                flat = ncbrFlat(graphic, wrappedName, pixelX, pixelY);
                byteOffset = flat >>> 1;
                if (byteOffset < 0 || byteOffset >= graphic.data().length) return 0;
            }
            int packed = graphic.data()[byteOffset] & 0xFF;
            return (flat & 1) == 0 ? packed & 0xF : packed >>> 4;
        }

        // NCGR tiles are stored one after another, each row-major: 64 bytes at 8bpp, or 32 bytes
        // at 4bpp with the even pixel in the low nibble.
        int tileBytes = graphic.bpp() == 8 ? 64 : 32;
        int base = mappingName * tileBytes;
        if (base < 0 || base >= graphic.data().length) return 0;
        if (graphic.bpp() == 8) {
            int offset = base + (pixelY & 7) * 8 + (pixelX & 7);
            return offset < graphic.data().length ? graphic.data()[offset] & 0xFF : 0;
        }
        int offset = base + (pixelY & 7) * 4 + ((pixelX & 7) >>> 1);
        if (offset >= graphic.data().length) return 0;
        int packed = graphic.data()[offset] & 0xFF;
        return (pixelX & 1) == 0 ? packed & 0xF : packed >>> 4;
    }

    private static int ncbrFlat(Graphic graphic, int tileName, int pixelX, int pixelY) {
        // Splits the tile name into a column (low 5 bits) and a row, then finds the pixel in a
        // bitmap rowStridePixels wide, e.g. tile 33 with stride 256 at (2, 3) gives (8+3)*256 +
        // 8+2 = 2826.
        int tileY = tileName >>> 5;
        int tileX = tileName & 31;
        return (tileY * 8 + (pixelY & 7)) * graphic.rowStridePixels() + tileX * 8 + (pixelX & 7);
    }

    private static Bounds bounds(Cell cell) {
        // Starting from (0,0)-(1,1) keeps the cell origin inside the canvas, so the offsets
        // computed in renderCell are always 0 or more.
        int left = 0;
        int top = 0;
        int right = 1;
        int bottom = 1;
        for (Oam oam : cell.pieces()) {
            left = Math.min(left, oam.x()); top = Math.min(top, oam.y());
            right = Math.max(right, oam.x() + oam.width());
            bottom = Math.max(bottom, oam.y() + oam.height());
        }
        return new Bounds(left, top, right, bottom);
    }

    private static int[] parsePalette(byte[] data) {
        if (data == null) return new int[0];
        byte[] bytes = Lz.decompressMaybe(data);
        int block = TileDecoder.findBlock(bytes, "TTLP", "PLTT");
        if (block < 0 || block + 24 > bytes.length) return new int[0];
        // Block fields: +4 block size, +8 format (3 is read as 4bpp with 16-entry banks), +16
        // palette size in bytes, +20 payload offset from block+8.
        boolean fourBpp = BinaryUtil.u32(bytes, block + 8) == 3;
        int paletteSize = BinaryUtil.u32(bytes, block + 16);
        int payloadOffset = BinaryUtil.u32(bytes, block + 20);
        int payloadStart = block + 8 + payloadOffset;
        // An offset of 0 or less or one out of range falls back to the data right after the
        // 24-byte header.
        if (payloadOffset <= 0 || payloadStart < block || payloadStart >= bytes.length)
            payloadStart = block + 24;
        // Stop at the declared palette size, or at the end of the palette block when no size is given.
        int available = BinaryUtil.u32(bytes, block + 4);
        int end = paletteSize > 0
            ? Math.min(bytes.length, payloadStart + paletteSize)
            : Math.min(bytes.length, block + Math.max(24, available));
        if (end <= payloadStart) return new int[0];
        // Each colour takes 2 bytes; a trailing odd byte is dropped.
        int[] result = new int[(end - payloadStart) / 2];
        for (int i = 0; i < result.length; i++) {
            // The first entry of every 16- or 256-entry bank gets alpha 0, e.g. entries 0 and 16
            // at 4bpp.
            int alpha = i % (fourBpp ? 16 : 256) == 0 ? 0 : 255;
            result[i] = TileDecoder.bgr555(BinaryUtil.u16(bytes, payloadStart + i * 2), alpha);
        }
        return result;
    }

    private static Graphic parseGraphic(byte[] data, GraphicKind preferred) {
        if (data == null) return null;
        byte[] bytes = Lz.decompressMaybe(data);
        int block = TileDecoder.findBlock(bytes, "RAHC", "CHAR");
        if (block < 0 || block + 32 > bytes.length) return null;
        // Block fields: +10 tiles across (32 when 0, 0xFFFF or above 512), +12 depth (4 gives
        // 8bpp, else 4bpp), +20 mapping, +24 data size, +28 data offset from block+8.
        int tilesAcross = BinaryUtil.u16(bytes, block + 10);
        if (tilesAcross <= 0 || tilesAcross == 0xFFFF || tilesAcross > 512) tilesAcross = 32;
        int bpp = BinaryUtil.u32(bytes, block + 12) == 4 ? 8 : 4;
        int mapping = BinaryUtil.u32(bytes, block + 20);
        int dataSize = BinaryUtil.u32(bytes, block + 24);
        int dataOffset = BinaryUtil.u32(bytes, block + 28);
        int dataStart = block + 8 + dataOffset;
        if (dataOffset <= 0 || dataStart < block || dataStart >= bytes.length) dataStart = block + 32;
        // A missing or oversized data size is clamped to the bytes left after the data start.
        if (dataSize <= 0 || dataStart + dataSize > bytes.length)
            dataSize = Math.max(0, bytes.length - dataStart);
        if (dataSize <= 0) return null;
        // An ncbr member is always addressed as a bitmap; an ncgr member is too when its mapping
        // field is 1.
        GraphicKind kind = preferred == GraphicKind.NCBR || mapping == 1
            ? GraphicKind.NCBR : GraphicKind.NCGR;
        return new Graphic(kind, bpp, tilesAcross * 8, BinaryUtil.slice(bytes, dataStart, dataStart + dataSize));
    }

    private static List<Cell> parseCells(byte[] data) {
        if (data == null) return List.of();
        byte[] bytes = Lz.decompressMaybe(data);
        int block = TileDecoder.findBlock(bytes, "KBEC", "CEBK");
        if (block < 0 || block + 24 > bytes.length) return List.of();
        int cellCount = BinaryUtil.u16(bytes, block + 8);
        int mode = BinaryUtil.u16(bytes, block + 10);
        // Only mode 0 is accepted, which matches the 6-byte pieces read below; the count is capped
        // at 8192.
        if (cellCount <= 0 || cellCount > 8192 || mode != 0) return List.of();
        // Long arithmetic keeps large offsets from wrapping; 8-byte directory entries follow
        // block+8 plus the offset, and piece data starts right after the directory.
        long directory = block + 8L + BinaryUtil.u32l(bytes, block + 12);
        long pieces = directory + cellCount * 8L;
        if (directory < 0 || pieces > bytes.length) return List.of();
        int directoryInt = (int) directory;
        int piecesInt = (int) pieces;
        List<Cell> parsed = new ArrayList<>(cellCount);
        for (int cell = 0; cell < cellCount; cell++) {
            int entry = directoryInt + cell * 8;
            // Any entry or piece run out of range discards every cell, not just the bad one.
            if (entry < 0 || entry + 8 > bytes.length) return List.of();
            int pieceCount = BinaryUtil.u16(bytes, entry);
            // Each entry's piece offset is relative to the start of piece data, and each piece is
            // three 16-bit attributes.
            long piecesOffset = pieces + BinaryUtil.u32l(bytes, entry + 4);
            if (pieceCount > 2048 || piecesOffset < 0 || piecesOffset + pieceCount * 6L > bytes.length)
                return List.of();
            List<Oam> oams = new ArrayList<>(pieceCount);
            int at = (int) piecesOffset;
            for (int i = 0; i < pieceCount; i++) {
                int pieceOffset = at + i * 6;
                int attr0 = BinaryUtil.u16(bytes, pieceOffset);
                int attr1 = BinaryUtil.u16(bytes, pieceOffset + 2);
                int attr2 = BinaryUtil.u16(bytes, pieceOffset + 4);
                boolean affine = (attr0 & 0x100) != 0;
                boolean doubleMatrix = affine && (attr0 & 0x200) != 0;
                // Affine pieces and pieces with attr0 bit 0x1000 are dropped, so a cell can end up
                // with no pieces and render as empty.
                if (affine || doubleMatrix || (attr0 & 0x1000) != 0) continue;
                int[] shape = dimensions(attr0 >>> 14 & 3, attr1 >>> 14 & 3);
                if (shape == null) continue;
                // x comes from attr1 through sx9 and y from attr0 through sx8; the tile name is
                // the low 10 bits of attr2, the bank its top 4 bits, and attr1 bits 12 and 13 give
                // horizontal and vertical flip.
                oams.add(new Oam(BinaryUtil.sx9(attr1), BinaryUtil.sx8(attr0), shape[0], shape[1],
                    attr2 & 0x3FF, attr2 >>> 12 & 0xF, (attr1 & 0x1000) != 0, (attr1 & 0x2000) != 0));
            }
            parsed.add(new Cell(oams));
        }
        return List.copyOf(parsed);
    }

    private static Cac parseCac(byte[] data) {
        if (data == null) return null;
        byte[] bytes = Lz.decompressMaybe(data);
        // Header: total size at 0, directory offset at 4 (must be 12), direction count at 6, loop
        // flag at 7, bytes per direction at 8, which must be positive and a multiple of 4. Every
        // direction must fit, e.g. 4 directions of 64 bytes need at least 268 bytes.
        if (bytes.length < 12) return null;
        int totalSize = BinaryUtil.u32(bytes, 0);
        int directoryOffset = BinaryUtil.u16(bytes, 4);
        int directionCount = BinaryUtil.u8(bytes, 6);
        int bytesPerDirection = BinaryUtil.u32(bytes, 8);
        if (directoryOffset != 12 || directionCount <= 0 || bytesPerDirection <= 0
            || (bytesPerDirection & 3) != 0
            || 12L + (long) directionCount * bytesPerDirection > bytes.length)
            return null;
        // A total size of 0 or less is ignored.
        if (totalSize > 0 && totalSize > bytes.length)
            return null;
        return new Cac(directionCount, BinaryUtil.u8(bytes, 7) != 0, bytesPerDirection,
            bytesPerDirection / 4, bytes);
    }

    private static Set<Integer> cacCells(Cac cac) {
        Set<Integer> used = new LinkedHashSet<>();
        for (int direction = 0; direction < cac.directionCount(); direction++)
            for (int command = 0; command < cac.commandsPerDirection(); command++)
                if (cac.opcode(direction, command) == 1) used.add(cac.value(direction, command) & 0xFF);
        return Set.copyOf(used);
    }

    private static int[] dimensions(int shape, int size) {
        // Shape 0 is square with side 8 << size, shape 1 is wide and shape 2 tall, e.g. shape 1
        // size 2 is 32 by 16; shape 3 returns null and the piece is dropped.
        if (shape == 0) {
            int square = 8 << size;
            return new int[] { square, square };
        }
        if (shape == 1) return switch (size) {
            case 0 -> new int[] { 16, 8 }; case 1 -> new int[] { 32, 8 };
            case 2 -> new int[] { 32, 16 }; case 3 -> new int[] { 64, 32 };
            default -> null;
        };
        if (shape == 2) return switch (size) {
            case 0 -> new int[] { 8, 16 }; case 1 -> new int[] { 8, 32 };
            case 2 -> new int[] { 16, 32 }; case 3 -> new int[] { 32, 64 };
            default -> null;
        };
        return null;
    }

    private static String actionSuffix(String stem) {
        Matcher matcher = ACTION_STEM.matcher(stem == null ? "" : stem);
        // Stems without an action suffix give an empty suffix.
        return matcher.matches() ? matcher.group(2).toLowerCase(Locale.ROOT) : "";
    }

    private static String actionRoot(String stem) {
        Matcher matcher = ACTION_STEM.matcher(stem == null ? "" : stem);
        // A stem without an action suffix comes back unchanged.
        return matcher.matches() ? matcher.group(1).toLowerCase(Locale.ROOT) : stem;
    }

    private static String normalizeAction(String action) {
        // Null or blank names mean "s"; surrounding spaces and leading underscores are removed, so
        // " _W " becomes "w".
        String value = action == null ? "s" : action.trim().toLowerCase(Locale.ROOT);
        while (value.startsWith("_")) value = value.substring(1);
        return value.isBlank() ? "s" : value;
    }

    private static int actionOrder(String action) {
        // Unknown actions rank after the seven known ones.
        return switch (normalizeAction(action)) {
            case "s" -> 0; case "w" -> 1; case "p" -> 2;
            case "a01" -> 3; case "a02" -> 4; case "a03" -> 5; case "a04" -> 6;
            default -> 20;
        };
    }

    private static String cacheKey(Path path) {
        // If the size or time can't be read, the key is the path alone, which still separates
        // files but not versions of one file.
        Path normalized = path.toAbsolutePath().normalize();
        try {
            return normalized + ":" + Files.size(normalized) + ":"
                + Files.getLastModifiedTime(normalized).toMillis();
        } catch (IOException ex) {
            return normalized.toString();
        }
    }

    /**
     * Interpreter state compared between ticks; two ticks with equal keys mark the start and end
     * of a repeating cycle.
     */
    private record NodeKey(int pc, int repeat, int activeCell, int secondaryCell, int remaining,
                           int control5, int control6, int control8, boolean finished) {}

    private static final class Timeline {
        /**
         * cells[t] is the cell shown at recorded tick t; cycleStart stays -1 when no repeat was
         * found.
         */
        private final int[] cells;
        private final int cycleStart;
        private final int cycleLength;

        private Timeline(int[] cells, int cycleStart, int cycleLength) {
            this.cells = cells;
            this.cycleStart = cycleStart;
            this.cycleLength = cycleLength;
        }

        static Timeline build(Cac cac, int direction) {
            Node node = new Node(cac, direction);
            List<Integer> output = new ArrayList<>();
            Map<NodeKey, Integer> seen = new HashMap<>();
            int start = -1;
            int length = 0;
            // Each tick runs commands up to the next hold, then checks for a repeat before
            // recording. A looping stream that shows cell 2 for 3 ticks and cell 5 for 1 tick
            // records 2, 2, 2, 5, and tick 4 repeats tick 0's key, giving start 0 and length 4.
            for (int tick = 0; tick < MAX_TIMELINE_TICKS; tick++) {
                node.prepareHold();
                Integer previous = seen.putIfAbsent(node.key(), tick);
                if (previous != null) { start = previous; length = tick - previous; break; }
                output.add(node.activeCell);
                // Once finished, the last recorded cell stays for every later tick through
                // cellAt's fallback.
                if (node.finished) break;
                node.consumeTick();
            }
            if (output.isEmpty()) output.add(0);
            int[] cells = new int[output.size()];
            for (int i = 0; i < cells.length; i++) cells[i] = output.get(i);
            return new Timeline(cells, start, length);
        }

        /**
         * Past the recorded ticks, a found cycle wraps, e.g. start 0 and length 4 map tick 10 to
         * cells[2]; with no cycle, the last cell repeats.
         */
        int cellAt(int tick) {
            if (tick < cells.length) return cells[tick];
            if (cycleStart >= 0 && cycleLength > 0 && tick >= cycleStart)
                return cells[cycleStart + Math.floorMod(tick - cycleStart, cycleLength)];
            return cells[cells.length - 1];
        }
    }

    private static final class Node {
        private final Cac cac;
        private final int direction;
        private int pc;
        private int repeat;
        private int activeCell;
        private int secondaryCell;
        /**
         * Snapshot taken by opcode 3; opcode 1 with bit 0x8000 set restores the secondary cell
         * from it while a repeat count is active.
         */
        private int cachedPrimary = -1;
        private int cachedSecondary = -1;
        /**
         * Ticks left in the current hold; while it is above 0, prepareHold runs no commands.
         */
        private int remaining;
        private int control5;
        private int control6;
        private int control8;
        private boolean finished;

        private Node(Cac cac, int direction) {
            this.cac = cac;
            this.direction = direction;
        }

        void prepareHold() {
            if (remaining > 0 || finished) return;
            // Each call may run at least 1024 commands, or eight passes over a long stream; a
            // stream that never holds, such as a loop without opcode 2, ends up finished.
            int budget = Math.max(1024, cac.commandsPerDirection() * 8);
            while (budget-- > 0) {
                // Reaching the end either wraps to command 0 for looping streams or ends the
                // animation.
                if (pc >= cac.commandsPerDirection()) {
                    if (!cac.loop()) { finished = true; return; }
                    pc = 0;
                }
                int opcode = cac.opcode(direction, pc);
                int value = cac.value(direction, pc);
                switch (opcode) {
                    case 1 -> {
                        // The low byte is the shown cell and bits 8 to 14 the secondary cell.
                        activeCell = value & 0xFF;
                        secondaryCell = (value >>> 8) & 0x7F;
                        if ((value & 0x8000) != 0 && repeat != 0 && cachedPrimary >= 0)
                            secondaryCell = cachedSecondary >= 0 ? cachedSecondary : secondaryCell;
                        pc++;
                    }
                    // Holds the current cell for the given number of ticks, at least 1, and ends
                    // the work for this tick.
                    case 2 -> { remaining = Math.max(1, value); pc++; return; }
                    case 3 -> { repeat = value; cachedPrimary = activeCell; cachedSecondary = secondaryCell; pc++; }
                    case 4 -> {
                        // While repeats remain, jumps to the command after index value and uses
                        // one repeat, e.g. value 0 with repeat 2 runs from command 1 twice more
                        // before falling through; the clamp sends a far target to the end of the
                        // stream.
                        if (repeat != 0) { repeat--; pc = Math.min(cac.commandsPerDirection(), value + 1); }
                        else pc++;
                    }
                    // Opcodes 5, 6 and 8 store signed values that only feed the state key; any
                    // other opcode is skipped.
                    case 5 -> { control5 = BinaryUtil.s16(value); pc++; }
                    case 6 -> { control6 = BinaryUtil.s16(value); pc++; }
                    case 8 -> { control8 = BinaryUtil.s16(value); pc++; }
                    default -> pc++;
                }
            }
            finished = true;
        }

        /**
         * Called once per recorded tick, after the key is taken, so a hold of n ticks yields n
         * entries.
         */
        void consumeTick() { if (remaining > 0) remaining--; }

        NodeKey key() {
            return new NodeKey(pc, repeat, activeCell, secondaryCell, remaining,
                control5, control6, control8, finished);
        }
    }
}
