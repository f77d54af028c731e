/*
 * Decodes a sprite archive into one cropped ARGB image with a hotspot, via a static cache shared
 * by all callers. The path entry points look up the cache and otherwise load the archive entries.
 * Those entries are classified by extension or content, and each graphics part is paired with its
 * best-scoring palette, cell bank and CAC part to form resource groups. Groups are tried with the
 * primary one first. Within a group a cell is picked, either by explicit index or as the first
 * cell named by a CAC animation block, and drawn by composing its OAM objects. The whole tile
 * sheet is drawn when no cell produces visible pixels.
 */
package render;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resource-correlating NDS sprite decoder.
 *
 * <p>A graphics resource (NCGR) is paired with a palette (NCLR), cell bank
 * (NCER and optional CAC), and the selected OAM cell drives the final 2D image.
 * When no cell can be rendered, the whole tile sheet is drawn instead.</p>
 */
public final class SpriteDecoder {
    /**
     * When the cache holds this many entries, the whole map is cleared before the next insert
     * rather than evicting single entries.
     */
    private static final int MAX_CACHE_ENTRIES = 4096;
    /**
     * Keyed by cacheKey; only present results are stored, so failed decodes repeat on every call.
     * Two threads missing the same key may both decode it, and the last put wins.
     */
    private static final ConcurrentHashMap<String, Optional<Sprite>> CACHE = new ConcurrentHashMap<>();
    /**
     * Splits a stem into a lazily matched prefix, an optional separator and the trailing digits,
     * e.g. "abc123" gives "abc" and "123", and "mon_12" gives "mon" and "12".
     */
    private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(?:[_\\- ]?)(\\d+)$");

    private SpriteDecoder() {}

    /**
     * What an archive entry is used for; buildGroups drops UNKNOWN entries.
     */
    private enum Role {
        PALETTE,
        GRAPHICS,
        CELL,
        CAC,
        UNKNOWN
    }

    /**
     * Decoded character data: bpp holds bits per pixel (4 or 8), linear means pixels form one
     * row-major bitmap instead of 8x8 tiles, and tileCount is the byte length divided by
     * tileSizeBytes, rounded up.
     */
    private record CharData(byte[] tileData, int bpp, int widthTiles, int heightTiles, boolean linear, int tileCount) {
        int widthPx() { return widthTiles * 8; }
        int heightPx() { return heightTiles * 8; }
        /**
         * An 8x8 tile takes 64 bytes at 8 bits per pixel and 32 bytes at 4.
         */
        int tileSizeBytes() { return bpp == 8 ? 64 : 32; }
    }

    /**
     * One object from parseOam; x and y are relative to the cell origin, width and height are
     * pixels from oamDims, and the flip flags are never set on affine objects.
     */
    private record Oam(int x, int y, int width, int height, int tileId, int paletteBank,
                       boolean flipH, boolean flipV, boolean affine) {}

    /**
     * A classified archive entry; order is the archive index, and groupId is -1 when the stem has
     * no usable trailing number or is a generic "fileNN" name.
     */
    private record Part(int order, String name, String stem, String prefix, int groupId, Role role, byte[] data) {}

    /**
     * One graphics resource with the palette, cell and CAC bytes matched to it; those bytes may
     * still be compressed, and order is the graphics entry's archive index.
     */
    private record ResourceGroup(String key, int groupId, int order, byte[] palette, byte[] graphics,
                                 byte[] cell, byte[] cac) {}

    /**
     * A parsed cell table with the plausibility score used to pick among layout guesses in
     * parseCells.
     */
    private record CellCandidate(List<List<Oam>> cells, int score) {}

    /**
     * Group index and CAC animation block to use for a still frame; groupIndex -1 means no groups.
     */
    private record StillChoice(int groupIndex, int animationIndex) {}

    @FunctionalInterface
    private interface Decoder {
        Optional<Sprite> decode(List<NarcArchive.Entry> entries);
    }

    /**
     * The mode string keeps cell and still results for the same file under different cache keys.
     */
    public static Optional<Sprite> decode(Path path, int cellIndex) {
        return decodePath(path, "cell:" + cellIndex, entries -> decode(entries, cellIndex));
    }

    /**
     * -1 means no animation preference; selectStill clamps it to 0.
     */
    public static Optional<Sprite> decodeStill(Path path) {
        return decodeStill(path, -1);
    }

    public static Optional<Sprite> decodeStill(Path path, int animIndex) {
        return decodePath(path, "still:" + animIndex, entries -> decodeStill(entries, animIndex));
    }

    /**
     * selectGroup with -1 always yields the first group, so an explicit cell index always applies
     * to that group first.
     */
    public static Optional<Sprite> decode(List<NarcArchive.Entry> entries, int cellIndex) {
        List<ResourceGroup> groups = buildGroups(entries);
        return decodeGroups(groups, selectGroup(groups, -1), cellIndex, false, 0);
    }

    /**
     * The still choice fixes both the primary group and the CAC block whose first cell is drawn.
     */
    public static Optional<Sprite> decodeStill(List<NarcArchive.Entry> entries, int animIndex) {
        List<ResourceGroup> groups = buildGroups(entries);
        StillChoice choice = selectStill(groups, animIndex);
        return decodeGroups(groups, choice.groupIndex(), 0, true, choice.animationIndex());
    }

    /**
     * Returns a cached result when present; otherwise loads and decodes. Any IOException or
     * RuntimeException becomes an empty result that is not cached, and a null path returns empty
     * without touching the cache.
     */
    private static Optional<Sprite> decodePath(Path path, String mode, Decoder decoder) {
        if (path == null) return Optional.empty();
        String key = cacheKey(path, mode);
        Optional<Sprite> cached = CACHE.get(key);
        if (cached != null) return cached;
        Optional<Sprite> decoded;
        try {
            List<NarcArchive.Entry> entries = SpriteArchive.loadEntries(path);
            decoded = decoder.decode(entries);
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
        if (decoded.isPresent()) {
            // Clearing before the put keeps the map at or below MAX_CACHE_ENTRIES.
            if (CACHE.size() >= MAX_CACHE_ENTRIES) CACHE.clear();
            CACHE.put(key, decoded);
        }
        return decoded;
    }

    /**
     * Tries the primary group first, then every other group in list order, and returns the first
     * sprite produced. Only the primary group gets idleAnim; the others use animation 0. With
     * three groups and primaryGroup 2 the order is 2, 0, 1; with -1 it is plain list order.
     */
    private static Optional<Sprite> decodeGroups(List<ResourceGroup> groups, int primaryGroup,
                                                 int cellIndex, boolean idleFrame, int idleAnim) {
        if (groups.isEmpty()) return Optional.empty();
        List<Integer> ordered = new ArrayList<>();
        if (primaryGroup >= 0) ordered.add(primaryGroup);
        for (int i = 0; i < groups.size(); i++) if (!ordered.contains(i)) ordered.add(i);
        for (int group : ordered) {
            int anim = group == primaryGroup ? idleAnim : 0;
            Optional<Sprite> sprite = renderGroup(groups.get(group), cellIndex, idleFrame, anim);
            if (sprite.isPresent()) return sprite;
        }
        return Optional.empty();
    }

    /**
     * Needs both graphics and palette. Cells are parsed before the character data because the
     * sheet-width guess scores candidate widths against the OAM sizes. If no cell yields visible
     * pixels, the whole tile sheet is rendered.
     */
    private static Optional<Sprite> renderGroup(ResourceGroup group, int cellIndex,
                                                boolean idleFrame, int idleAnim) {
        if (group.graphics() == null || group.palette() == null) return Optional.empty();
        int[] palette = parsePalette(group.palette());
        List<List<Oam>> cells = parseCells(group.cell());
        CharData graphics = parseCharData(group.graphics(), cells);
        if (palette.length == 0 || graphics == null) return Optional.empty();
        if (!cells.isEmpty()) {
            // A still frame uses the first cell named by CAC block idleAnim, or cell 0 when the
            // CAC yields nothing; otherwise selectCell resolves cellIndex.
            int wanted = idleFrame ? firstCacCell(group.cac(), cells.size(), idleAnim).orElse(0)
                    : selectCell(cells, group.cac(), cellIndex);
            // The wanted cell may be replaced by another cell when none of its objects points at a
            // tile inside the sheet.
            Optional<Integer> rendered = firstRenderableCell(graphics, cells, wanted);
            if (rendered.isPresent()) {
                Optional<Sprite> sprite = renderCell(graphics, palette, cells.get(rendered.get()), group.key(), rendered.get());
                if (sprite.isPresent()) return sprite;
            }
        }
        return renderSheet(graphics, palette, group.key());
    }

    /**
     * Classifies each entry, then builds one group per graphics part, matching cell and CAC parts
     * by matchScore and palettes by bestPalette. Returns an empty list when the archive has no
     * graphics or no palette.
     */
    private static List<ResourceGroup> buildGroups(List<NarcArchive.Entry> entries) {
        if (entries == null || entries.isEmpty()) return List.of();
        List<Part> parts = new ArrayList<>();
        List<NarcArchive.Entry> ordered = new ArrayList<>(entries);
        // Sorting by archive index makes Part.order and the distance terms in the scores follow
        // archive position, and graphics are matched in that order.
        ordered.sort(Comparator.comparingInt(NarcArchive.Entry::index));
        for (NarcArchive.Entry entry : ordered) {
            // Classification and parsing use the decompressed bytes, because content checks read
            // magic values at offset 0.
            byte[] data = Lz.decompressMaybe(entry.data());
            String fileName = entry.name() == null ? "" : entry.name().toLowerCase(Locale.ROOT);
            Role role = role(fileName, data);
            if (role == Role.UNKNOWN) continue;
            String stem = resourceStem(fileName);
            // Generic names such as "file_12" or "file12" get no group number or prefix, so they
            // match only by equal stem or by archive distance.
            boolean genericName = stem.matches("file[_-]?\\d+");
            int rawNumber = genericName ? -1 : groupId(stem);
            String prefix = genericName ? "" : groupPrefix(stem);
            parts.add(new Part(entry.index(), fileName, stem, prefix, rawNumber, role, data));
        }
        List<Part> palettes = parts.stream().filter(part -> part.role() == Role.PALETTE).toList();
        List<Part> graphics = parts.stream().filter(part -> part.role() == Role.GRAPHICS).toList();
        List<Part> cells = parts.stream().filter(part -> part.role() == Role.CELL).toList();
        List<Part> cacs = parts.stream().filter(part -> part.role() == Role.CAC).toList();
        if (graphics.isEmpty() || palettes.isEmpty()) return List.of();

        // Each cell and CAC part is claimed by at most one graphics part, first come first served
        // in archive order. Palettes are not claimed, so one palette can serve several graphics.
        Set<Integer> usedCells = new HashSet<>();
        Set<Integer> usedCacs = new HashSet<>();
        List<ResourceGroup> groups = new ArrayList<>();
        for (int i = 0; i < graphics.size(); i++) {
            Part graphic = graphics.get(i);
            Part cell = bestMatch(graphic, cells, usedCells);
            Part cac = bestMatch(graphic, cacs, usedCacs);
            Part palette = bestPalette(graphic, palettes);
            if (cell != null) usedCells.add(cell.order());
            if (cac != null) usedCacs.add(cac.order());
            // Blank stems get a positional key such as "group03".
            String key = graphic.stem().isBlank() ? String.format("group%02d", i) : graphic.stem();
            // Without a trailing number in the stem, the group id falls back to the graphics
            // position.
            int gid = graphic.groupId() >= 0 ? graphic.groupId() : i;
            groups.add(new ResourceGroup(key, gid, graphic.order(),
                    palette == null ? null : palette.data(), graphic.data(),
                    cell == null ? null : cell.data(), cac == null ? null : cac.data()));
        }
        // Keeps groups in the archive order of their graphics parts, which selectGroup's
        // positional fallback relies on.
        groups.sort(Comparator.comparingInt(ResourceGroup::order));
        return groups;
    }

    /**
     * Lowest matchScore wins; strict comparison keeps the earliest candidate on ties. Returns null
     * when no unclaimed candidate remains.
     */
    private static Part bestMatch(Part graphic, List<Part> candidates, Set<Integer> used) {
        Part best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Part candidate : candidates) {
            if (used.contains(candidate.order())) continue;
            int score = matchScore(graphic, candidate);
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Tiered score plus archive distance: equal stem 0, same number and prefix 20, same number
     * otherwise 60, same prefix 120, else 1000. Tiers overlap when distances are large: an equal
     * stem 30 entries away scores 30, beating a same-number match 15 away (20+15=35). Example:
     * graphic "mon_3" at index 5 and cell "mon_4" at 7 score 120+2=122.
     */
    private static int matchScore(Part graphic, Part candidate) {
        int distance = Math.abs(graphic.order() - candidate.order());
        if (!graphic.stem().isBlank() && graphic.stem().equals(candidate.stem())) return distance;
        if (graphic.groupId() >= 0 && graphic.groupId() == candidate.groupId()) {
            return graphic.prefix().isBlank() || !graphic.prefix().equals(candidate.prefix())
                    ? 60 + distance : 20 + distance;
        }
        if (!graphic.prefix().isBlank() && graphic.prefix().equals(candidate.prefix())) return 120 + distance;
        return 1000 + distance;
    }

    /**
     * Fixed tiers with no distance term except the last: equal stem 0 (blank stems also match),
     * palette stem equal to the graphic prefix 10, equal prefixes 20, equal group number 40, else
     * 100 plus distance. Ties keep the earliest palette, e.g. graphic "mon_3" takes palette "mon"
     * at score 10.
     */
    private static Part bestPalette(Part graphic, List<Part> palettes) {
        Part best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Part palette : palettes) {
            int score;
            if (palette.stem().equals(graphic.stem())) score = 0;
            else if (!graphic.prefix().isBlank() && palette.stem().equals(graphic.prefix())) score = 10;
            else if (!graphic.prefix().isBlank() && palette.prefix().equals(graphic.prefix())) score = 20;
            else if (graphic.groupId() >= 0 && palette.groupId() == graphic.groupId()) score = 40;
            else score = 100 + Math.abs(graphic.order() - palette.order());
            if (score < bestScore) {
                bestScore = score;
                best = palette;
            }
        }
        return best;
    }

    /**
     * Resolves an index to a group: negative gives 0; otherwise a matching groupId wins, then the
     * plain position, then requested-1 as a groupId or position, then 0. With group ids 0, 1, 2
     * and a request of 3, no id 3 exists and 3 is not a position, so id 2 at index 2 is chosen.
     */
    private static int selectGroup(List<ResourceGroup> groups, int requested) {
        if (groups.isEmpty()) return -1;
        if (requested < 0) return 0;
        for (int i = 0; i < groups.size(); i++) if (groups.get(i).groupId() == requested) return i;
        if (requested < groups.size()) return requested;
        if (requested > 0) {
            for (int i = 0; i < groups.size(); i++) if (groups.get(i).groupId() == requested - 1) return i;
            if (requested - 1 < groups.size()) return requested - 1;
        }
        return 0;
    }

    /**
     * An index below the first group's CAC block count picks that animation in group 0. Larger
     * indexes go to selectGroup unchanged with animation 0. With a 4-block CAC, an index of 6 asks
     * selectGroup for 6.
     */
    private static StillChoice selectStill(List<ResourceGroup> groups, int animIndex) {
        if (groups.isEmpty()) return new StillChoice(-1, 0);
        int requested = Math.max(0, animIndex);
        int blocks = cacBlockCount(groups.get(0).cac());
        if (requested < blocks) return new StillChoice(0, requested);
        // Past the first group's animation blocks, the index selects another resource group.
        return new StillChoice(selectGroup(groups, requested), 0);
    }

    /**
     * Reads header size (u16 at 4), block count (u8 at 6) and bytes per block (u32 at 8). Returns
     * the block count when all blocks fit, 1 when only the first fits, and 0 otherwise. With
     * header 12, 3 blocks of 100 and 250 bytes, 12+300 exceeds 250 but 12+100 fits, so the result
     * is 1.
     */
    private static int cacBlockCount(byte[] cac) {
        if (cac == null || cac.length < 12) return 0;
        byte[] d = Lz.decompressMaybe(cac);
        int header = BinaryUtil.u16(d, 4);
        int blocks = BinaryUtil.u8(d, 6);
        long perBlock = BinaryUtil.u32l(d, 8);
        if (header < 8 || header > d.length || blocks <= 0 || perBlock < 4) return 0;
        if (header + perBlock * blocks <= d.length) return blocks;
        return header + perBlock <= d.length ? 1 : 0;
    }

    /**
     * The extension, after wrapper suffixes are removed, decides first. Otherwise content is
     * checked in a fixed order: palette magic or block, then cell, then graphics, and finally the
     * CAC header shape.
     */
    private static Role role(String fileName, byte[] data) {
        String lower = roleName(fileName);
        if (lower.endsWith(".nclr") || lower.endsWith(".rlcn")) return Role.PALETTE;
        if (lower.endsWith(".ncgr") || lower.endsWith(".ncbr") || lower.endsWith(".rgcn")) return Role.GRAPHICS;
        if (lower.endsWith(".ncer") || lower.endsWith(".recn")) return Role.CELL;
        if (lower.endsWith(".cac")) return Role.CAC;
        if (BinaryUtil.magic(data, 0, "RLCN") || BinaryUtil.magic(data, 0, "NCLR") || TileDecoder.findBlock(data, "TTLP", "PLTT") >= 0) return Role.PALETTE;
        if (BinaryUtil.magic(data, 0, "RECN") || BinaryUtil.magic(data, 0, "NCER") || TileDecoder.findBlock(data, "KBEC", "CEBK") >= 0) return Role.CELL;
        if (BinaryUtil.magic(data, 0, "RGCN") || BinaryUtil.magic(data, 0, "NCGR") || BinaryUtil.magic(data, 0, "NCBR") || TileDecoder.findBlock(data, "RAHC", "CHAR") >= 0) return Role.GRAPHICS;
        if (looksLikeCac(data)) return Role.CAC;
        return Role.UNKNOWN;
    }

    /**
     * Repeatedly strips ".lz", ".txt" and ".bin" in any order, so "a.nclr.lz.bin" becomes
     * "a.nclr".
     */
    private static String roleName(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        boolean stripped;
        do {
            stripped = false;
            for (String suffix : List.of(".lz", ".txt", ".bin")) {
                if (name.endsWith(suffix)) {
                    name = name.substring(0, name.length() - suffix.length());
                    stripped = true;
                    break;
                }
            }
        } while (stripped);
        return name;
    }

    /**
     * Drops the directory (either slash kind), strips wrapper and resource extensions repeatedly,
     * then removes one trailing role word after "_" or "-". For example, "gfx/mon_3_char.ncgr.lz"
     * becomes "mon_3".
     */
    private static String resourceStem(String fileName) {
        String name = fileName == null ? "" : fileName.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        boolean stripped;
        do {
            stripped = false;
            for (String suffix : List.of(".lz", ".txt", ".bin", ".nclr", ".rlcn", ".ncgr", ".ncbr", ".rgcn", ".ncer", ".recn", ".cac")) {
                if (name.endsWith(suffix)) {
                    name = name.substring(0, name.length() - suffix.length());
                    stripped = true;
                    break;
                }
            }
        } while (stripped);
        return name.replaceAll("(?i)(?:[_-](?:char|cell|anim|gfx|oam|palette|pal))$", "");
    }

    /**
     * Returns the trailing number of the stem, or -1 when there is none or it does not fit in an
     * int.
     */
    private static int groupId(String stem) {
        Matcher m = TRAILING_NUMBER.matcher(stem == null ? "" : stem);
        if (!m.matches()) return -1;
        try {
            return Integer.parseInt(m.group(2));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Returns the stem without its trailing number and any trailing separators, or the whole stem
     * when it has no number. For "mon__07" the lazy prefix is "mon_", which trims to "mon".
     */
    private static String groupPrefix(String stem) {
        Matcher m = TRAILING_NUMBER.matcher(stem == null ? "" : stem);
        if (!m.matches()) return stem == null ? "" : stem;
        return m.group(1).replaceAll("[_\\- ]+$", "");
    }

    /**
     * Same header checks as cacBlockCount, applied to already decompressed data; the data passes
     * when at least the first block fits.
     */
    private static boolean looksLikeCac(byte[] data) {
        if (data == null || data.length < 12) return false;
        int header = BinaryUtil.u16(data, 4);
        int blocks = BinaryUtil.u8(data, 6);
        long perBlock = BinaryUtil.u32l(data, 8);
        if (header < 8 || header > data.length || blocks <= 0 || perBlock < 4) return false;
        return header + perBlock <= data.length || header + perBlock * blocks <= data.length;
    }

    /**
     * Finds the palette block and reads its section size (+4), depth (+8), byte count (+16) and
     * the word at +20. That word is an offset from ttlp+8, replaced by ttlp+24 when it is not
     * positive or lies out of range. Colors run to the declared byte count, or to the section end.
     * Each color is a 16-bit value converted by TileDecoder.bgr555.
     */
    private static int[] parsePalette(byte[] pltRaw) {
        byte[] plt = Lz.decompressMaybe(pltRaw);
        int ttlp = TileDecoder.findBlock(plt, "TTLP", "PLTT");
        if (ttlp < 0 || ttlp + 24 > plt.length) return new int[0];
        int sectionSize = BinaryUtil.u32(plt, ttlp + 4);
        int depth = BinaryUtil.u32(plt, ttlp + 8);
        int bytes = BinaryUtil.u32(plt, ttlp + 16);
        int dataSize = BinaryUtil.u32(plt, ttlp + 20);
        int pos = ttlp + 8 + dataSize;
        if (dataSize <= 0 || pos < ttlp || pos >= plt.length) pos = ttlp + 24;
        int sectionEnd = sectionSize >= 24 ? Math.min(plt.length, ttlp + sectionSize) : plt.length;
        int end = bytes > 0 ? Math.min(plt.length, pos + bytes) : sectionEnd;
        if (end <= pos) return new int[0];
        // The first color of every row is transparent; rows hold 16 colors when depth is 3 and 256
        // otherwise. With depth 3, entries 0, 16, 32 and so on get alpha 0.
        int colorsPerRow = depth == 3 ? 16 : 256;
        int n = Math.max(0, (end - pos) / 2);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int alpha = (i % colorsPerRow == 0) ? 0 : 255;
            out[i] = TileDecoder.bgr555(BinaryUtil.u16(plt, pos + i * 2), alpha);
        }
        return out;
    }

    /**
     * Reads the character block header: a row count at +8, a column count at +10, a depth code at
     * +12, a mode word at +20, a data size at +24 and a data offset at +28. Returns null when the
     * block is missing or holds no tile data.
     */
    private static CharData parseCharData(byte[] chrRaw, List<List<Oam>> cells) {
        byte[] chr = Lz.decompressMaybe(chrRaw);
        int rahc = TileDecoder.findBlock(chr, "RAHC", "CHAR");
        if (rahc < 0 || rahc + 32 > chr.length) return null;
        int tileHeight = BinaryUtil.u16(chr, rahc + 8);
        int tileWidth = BinaryUtil.u16(chr, rahc + 10);
        int bpp = BinaryUtil.u32(chr, rahc + 12);
        int packedMode = BinaryUtil.u32(chr, rahc + 20);
        int declaredDataSize = BinaryUtil.u32(chr, rahc + 24);
        int tileDataOffset = BinaryUtil.u32(chr, rahc + 28);
        // A depth code of 4 selects 8 bits per pixel; every other value selects 4.
        int bitsPerPixel = bpp == 4 ? 8 : 4;
        // A nonzero offset counts from rahc+8; zero or out-of-range offsets fall back to rahc+32.
        int dataOffset = tileDataOffset != 0 ? rahc + 8 + tileDataOffset : rahc + 32;
        if (dataOffset < rahc || dataOffset >= chr.length) dataOffset = rahc + 32;
        // The declared size is used only when it fits the buffer; otherwise all remaining bytes
        // are taken.
        int dataSize = declaredDataSize > 0 && dataOffset + declaredDataSize <= chr.length
                ? declaredDataSize : Math.max(0, chr.length - dataOffset);
        byte[] tileData = BinaryUtil.slice(chr, dataOffset, dataOffset + dataSize);
        if (tileData.length == 0) return null;
        int tileSize = bitsPerPixel == 8 ? 64 : 32;
        // Rounds up, so 100 bytes at 4 bits per pixel give ceil(100/32) = 4 tiles, and the result
        // is at least 1.
        int tileCount = Math.max(1, (tileData.length + tileSize - 1) / tileSize);
        int widthTiles = chooseWidthTiles(tileWidth, tileHeight, tileCount, cells, bitsPerPixel);
        int heightTiles = Math.max(1, (tileCount + widthTiles - 1) / widthTiles);
        // The declared row count replaces the derived height only when the declared column count
        // was chosen and the declared area covers every tile.
        if (validDimension(tileHeight)
                && validDimension(tileWidth)
                && tileWidth == widthTiles
                && (long) tileWidth * tileHeight >= tileCount) {
            heightTiles = tileHeight;
        }
        return new CharData(tileData, bitsPerPixel, widthTiles, heightTiles,
                (packedMode & 0xff) != 0, tileCount);
    }

    /**
     * Accepts declared columns when the rows are valid and the declared area covers tileCount with
     * at most max(columns, 16) spare tiles; e.g. 32x4 = 128 for 120 tiles passes. Declared columns
     * also win when the rows are invalid and the columns do not exceed tileCount. Otherwise
     * candidates are ceil(sqrt), powers of two, exact divisors up to 256 and each object width in
     * tiles. The highest widthScore wins, and ties keep the earliest candidate.
     */
    private static int chooseWidthTiles(int declaredColumns, int declaredRows, int tileCount,
                                        List<List<Oam>> cells, int bpp) {
        if (validDimension(declaredColumns) && validDimension(declaredRows)
                && (long) declaredColumns * declaredRows >= tileCount
                && (long) declaredColumns * declaredRows <= tileCount + Math.max(declaredColumns, 16)) {
            return declaredColumns;
        }
        if (validDimension(declaredColumns) && !validDimension(declaredRows) && declaredColumns <= tileCount) {
            return declaredColumns;
        }
        LinkedHashSet<Integer> widths = new LinkedHashSet<>();
        int sqrt = Math.max(1, (int) Math.ceil(Math.sqrt(tileCount)));
        widths.add(sqrt);
        for (int width : new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256}) {
            if (width <= tileCount) widths.add(width);
        }
        for (int width = 1; width <= Math.min(tileCount, 256); width++) {
            if (tileCount % width == 0) widths.add(width);
        }
        for (List<Oam> cell : cells) {
            for (Oam oam : cell) {
                widths.add(Math.max(1, oam.width() / 8));
            }
        }
        int best = Math.min(tileCount, sqrt);
        int bestScore = Integer.MIN_VALUE;
        for (Integer width : widths) {
            if (width <= 0 || width > tileCount) continue;
            int score = widthScore(width, tileCount, cells, bpp, sqrt);
            if (score > bestScore) {
                bestScore = score;
                best = width;
            }
        }
        return Math.max(1, best);
    }

    /**
     * Starts from minus twice the distance from sqrt and minus the padding tiles in the last row,
     * plus 4 for a power of two. Per object: -200 for an out-of-range tile; +30 or -100 for the
     * bottom-right tile fitting; +10 or -20 for not wrapping past the right edge; +2 when the
     * width is at least the object width. With 64 tiles and no cells, width 8 scores 4 and width
     * 16 scores -12.
     */
    private static int widthScore(int width, int tileCount, List<List<Oam>> cells,
                                  int bpp, int sqrt) {
        int rows = (tileCount + width - 1) / width;
        int score = -Math.abs(width - sqrt) * 2 - (rows * width - tileCount);
        if ((width & (width - 1)) == 0) score += 4;
        for (List<Oam> cell : cells) {
            for (Oam oam : cell) {
                // At 8 bits per pixel the object's tile number is halved to index 64-byte tiles.
                int tileId = bpp == 8 ? oam.tileId() / 2 : oam.tileId();
                int w = Math.max(1, oam.width() / 8);
                int h = Math.max(1, oam.height() / 8);
                if (tileId < 0 || tileId >= tileCount) {
                    score -= 200;
                    continue;
                }
                int bottomRight = tileId + (h - 1) * width + (w - 1);
                score += bottomRight < tileCount ? 30 : -100;
                score += Math.floorMod(tileId, width) + w <= width ? 10 : -20;
                if (width >= w) score += 2;
            }
        }
        return score;
    }

    /**
     * A usable tile dimension is 1..512 and not 0xffff.
     */
    private static boolean validDimension(int tiles) {
        return tiles > 0 && tiles != 0xffff && tiles <= 512;
    }

    /**
     * Reads the cell count (+8, accepted when 1..4096), flags (+10) and cell-table offset (+12)
     * from the cell block. The layout is not trusted, so every combination of table start, entry
     * size and OAM base is parsed. The highest-scoring combination wins, and ties keep the first
     * tried.
     */
    private static List<List<Oam>> parseCells(byte[] cellRaw) {
        if (cellRaw == null || cellRaw.length < 32) return List.of();
        byte[] cell = Lz.decompressMaybe(cellRaw);
        int kbec = TileDecoder.findBlock(cell, "KBEC", "CEBK");
        if (kbec < 0 || kbec + 24 > cell.length) return List.of();
        int cellCount = BinaryUtil.u16(cell, kbec + 8);
        if (cellCount <= 0 || cellCount > 4096) return List.of();
        int attrFlags = BinaryUtil.u16(cell, kbec + 10);
        long cebkRelativeCellOffset = BinaryUtil.u32l(cell, kbec + 12);
        LinkedHashSet<Integer> cellOffsets = new LinkedHashSet<>();
        // Table start guesses: the offset relative to kbec+8, the same offset relative to kbec,
        // and the fixed kbec+32; the set drops duplicates.
        addOffset(cellOffsets, kbec + 8L + cebkRelativeCellOffset, cell.length);
        addOffset(cellOffsets, kbec + cebkRelativeCellOffset, cell.length);
        addOffset(cellOffsets, kbec + 32L, cell.length);

        // Flag bit 0 makes 16-byte entries the preferred size, and that size is tried first.
        int flaggedEntrySize = (attrFlags & 1) != 0 ? 16 : 8;
        CellCandidate best = null;
        for (int cellOffset : cellOffsets) {
            int[] entrySizes = flaggedEntrySize == 16 ? new int[]{16, 8} : new int[]{8, 16};
            for (int entrySize : entrySizes) {
                long tableSpan = (long) cellCount * entrySize;
                // Skips combinations whose cell table would run past the buffer.
                if (cellOffset + tableSpan > cell.length) continue;
                LinkedHashSet<Integer> oamOffsets = new LinkedHashSet<>();
                // OAM base guesses: just after the table, the table start, kbec+8 and kbec.
                addOffset(oamOffsets, cellOffset + tableSpan, cell.length);
                addOffset(oamOffsets, cellOffset, cell.length);
                addOffset(oamOffsets, kbec + 8L, cell.length);
                addOffset(oamOffsets, kbec, cell.length);
                for (int oamOffset : oamOffsets) {
                    CellCandidate candidate = parseCellCandidate(cell, cellOffset, cellCount, entrySize,
                            oamOffset, cellOffset == kbec + 8L + cebkRelativeCellOffset,
                            entrySize == flaggedEntrySize, oamOffset == cellOffset + tableSpan);
                    if (candidate != null && (best == null || candidate.score() > best.score())) {
                        best = candidate;
                    }
                }
            }
        }
        return best == null ? List.of() : best.cells();
    }

    /**
     * Each entry holds an OAM count (u16) and, at +4, an OAM offset relative to oamOffset; OAM
     * records are 6 bytes. Any out-of-range value discards the whole candidate. The score adds 50,
     * 30 and 50 for the expected layout, plus 100 per cell and 2 per counted OAM. Two cells with 3
     * and 0 OAMs and all bonuses score 130+106+100 = 336.
     */
    private static CellCandidate parseCellCandidate(byte[] cell, int cellOffset, int cellCount,
                                                    int entrySize, int oamOffset, boolean expectedCellOffset,
                                                    boolean defaultEntrySize, boolean adjacentOam) {
        List<List<Oam>> cells = new ArrayList<>(cellCount);
        int score = (expectedCellOffset ? 50 : 0)
                + (defaultEntrySize ? 30 : 0)
                + (adjacentOam ? 50 : 0);
        for (int i = 0; i < cellCount; i++) {
            int e = cellOffset + i * entrySize;
            if (e < 0 || e + 8 > cell.length) return null;
            int cellOamCount = BinaryUtil.u16(cell, e);
            if (cellOamCount > 1024) return null;
            if (cellOamCount == 0) {
                // Empty cells stay in the list so cell indexes keep their positions.
                cells.add(List.of());
                score += 100;
                continue;
            }
            long oamRel = BinaryUtil.u32l(cell, e + 4);
            if (oamRel > Integer.MAX_VALUE) return null;
            long oamOff = oamOffset + oamRel;
            if (oamOff < 0 || oamOff + (long) cellOamCount * 6 > cell.length) return null;
            List<Oam> oams = new ArrayList<>(cellOamCount);
            int oamPos = (int) oamOff;
            for (int j = 0; j < cellOamCount; j++) {
                Oam oam = parseOam(cell, oamPos + j * 6);
                // Rejected objects are dropped, but the score still counts the declared OAM total.
                if (oam != null) oams.add(oam);
            }
            cells.add(List.copyOf(oams));
            score += 100 + cellOamCount * 2;
        }
        return new CellCandidate(List.copyOf(cells), score);
    }

    /**
     * Reads three 16-bit attributes. Double size without the affine bit, and shape 3, are
     * rejected. The affine flag only suppresses the flip bits; renderObject draws affine objects
     * untransformed. Tile is the low 10 bits of the third word, and the palette bank its top 4
     * bits.
     */
    private static Oam parseOam(byte[] data, int pos) {
        if (pos < 0 || pos + 6 > data.length) return null;
        int a0 = BinaryUtil.u16(data, pos);
        int a1 = BinaryUtil.u16(data, pos + 2);
        int a2 = BinaryUtil.u16(data, pos + 4);
        boolean affine = (a0 & 0x0100) != 0;
        boolean doubleSize = (a0 & 0x0200) != 0;
        if (!affine && doubleSize) return null;
        int shape = (a0 >>> 14) & 3;
        int size = (a1 >>> 14) & 3;
        if (shape == 3) return null;
        int[] dims = oamDims(shape, size);
        return new Oam(BinaryUtil.sx9(a1), BinaryUtil.sx8(a0), dims[0], dims[1], a2 & 0x03ff,
                (a2 >>> 12) & 0xf, !affine && (a1 & 0x1000) != 0, !affine && (a1 & 0x2000) != 0, affine);
    }

    /**
     * Keeps offsets in 0..length inclusive; reads at the end offset are rejected later by bounds
     * checks.
     */
    private static void addOffset(Set<Integer> dst, long value, int length) {
        if (value < 0 || value > length || value > Integer.MAX_VALUE) return;
        dst.add((int) value);
    }

    /**
     * A positive index is used directly. Zero or negative asks the CAC for animation 0's first
     * cell, with 0 as fallback. Any result outside the cell list becomes 0, so cellIndex 7 with 5
     * cells gives 0.
     */
    private static int selectCell(List<List<Oam>> cells, byte[] cac, int cellIndex) {
        int requested = cellIndex > 0 ? cellIndex
                : firstCacCell(cac, cells.size(), 0).orElse(0);
        return requested >= 0 && requested < cells.size() ? requested : 0;
    }

    /**
     * Header size falls back to min(12, length) and the block count is at least 1. The block size
     * is the u32 at 8, or the rest of the data when that is zero or too large. Blocks are searched
     * with the requested one first, then 0, then the rest: with 3 blocks and animIndex 2 the order
     * is 2, 0, 1, and with animIndex 5 it is 0, 1, 2.
     */
    private static Optional<Integer> firstCacCell(byte[] cac, int maxCells, int animIndex) {
        if (cac == null || cac.length < 8 || maxCells <= 0) return Optional.empty();
        byte[] data = Lz.decompressMaybe(cac);
        int header = BinaryUtil.u16(data, 4);
        if (header < 8 || header > data.length) header = Math.min(12, data.length);
        int blocks = Math.max(1, BinaryUtil.u8(data, 6));
        long blockSizeLong = BinaryUtil.u32l(data, 8);
        int blockSize = blockSizeLong > 0 && blockSizeLong <= Integer.MAX_VALUE
                ? (int) blockSizeLong : Math.max(0, data.length - header);

        List<Integer> order = new ArrayList<>();
        if (animIndex >= 0 && animIndex < blocks) order.add(animIndex);
        if (!order.contains(0)) order.add(0);
        for (int a = 0; a < blocks; a++) if (!order.contains(a)) order.add(a);
        for (int anim : order) {
            long start = header + (long) anim * blockSize;
            if (start >= data.length) continue;
            int s = (int) start;
            int e = blockSize > 0 ? Math.min(data.length, s + blockSize) : data.length;
            Optional<Integer> cell = firstCellInBlock(data, s, e, maxCells);
            if (cell.isPresent()) return cell;
        }
        // If no block yields a cell, any 16-bit 1 at an even offset with an in-range byte two
        // bytes later is taken.
        for (int offset = header; offset + 8 <= data.length; offset += 2) {
            if (BinaryUtil.u16(data, offset) == 1) {
                int cell = BinaryUtil.u8(data, offset + 2);
                if (cell < maxCells) return Optional.of(cell);
            }
        }
        return Optional.empty();
    }

    /**
     * Walks 16-bit opcodes. An opcode of 1 starts an 8-byte record with the cell index in the byte
     * at +2, and an out-of-range index skips that record. Opcodes 2..9 take 4 bytes. A 0 followed
     * only by zeros ends the block. Anything else, including a 1 too close to the end, advances 2
     * bytes.
     */
    private static Optional<Integer> firstCellInBlock(byte[] data, int start, int end, int maxCells) {
        int pos = start;
        while (pos + 2 <= end) {
            int op = BinaryUtil.u16(data, pos);
            if (op == 1 && pos + 8 <= end) {
                int cell = BinaryUtil.u8(data, pos + 2);
                if (cell < maxCells) return Optional.of(cell);
                pos += 8;
                continue;
            }
            if (op >= 2 && op <= 9 && pos + 4 <= end) {
                pos += 4;
                continue;
            }
            if (op == 0 && BinaryUtil.allZero(data, pos, end)) return Optional.empty();
            pos += 2;
        }
        return Optional.empty();
    }

    /**
     * Tries the preferred cell, then cell 0, then the rest, and returns the first with an object
     * whose starting tile is inside the sheet; empty cells are never chosen.
     */
    private static Optional<Integer> firstRenderableCell(CharData graphics, List<List<Oam>> cells, int preferred) {
        List<Integer> order = new ArrayList<>();
        if (preferred >= 0 && preferred < cells.size()) order.add(preferred);
        if (!order.contains(0)) order.add(0);
        for (int i = 0; i < cells.size(); i++) if (!order.contains(i)) order.add(i);
        for (int index : order) {
            for (Oam oam : cells.get(index)) {
                if (oamUsesValidTile(graphics, oam)) return Optional.of(index);
            }
        }
        return Optional.empty();
    }

    /**
     * Draws only objects whose starting tile is in range, in list order so later objects cover
     * earlier ones, and crops to opaque pixels. The hotspot is where the cell origin lands in the
     * crop: with minX -16 and a crop starting at x 2, hotX is 16-2 = 14.
     */
    private static Optional<Sprite> renderCell(CharData graphics, int[] palette, List<Oam> oams,
                                               String group, int cellIndex) {
        List<Oam> usable = oams.stream().filter(oam -> oamUsesValidTile(graphics, oam)).toList();
        if (usable.isEmpty()) return Optional.empty();
        int minX = usable.stream().mapToInt(Oam::x).min().orElse(0);
        int minY = usable.stream().mapToInt(Oam::y).min().orElse(0);
        int maxX = usable.stream().mapToInt(oam -> oam.x() + oam.width()).max().orElse(0);
        int maxY = usable.stream().mapToInt(oam -> oam.y() + oam.height()).max().orElse(0);
        // Rejects empty or inverted bounds and canvases wider or taller than 2048 pixels.
        if (maxX <= minX || maxY <= minY || maxX - minX > 2048 || maxY - minY > 2048) return Optional.empty();
        BufferedImage out = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        for (Oam oam : usable) {
            g.drawImage(renderObject(graphics, palette, oam), oam.x() - minX, oam.y() - minY, null);
        }
        g.dispose();
        Rectangle bounds = alphaBounds(out);
        // A fully transparent cell returns empty so renderGroup falls back to the sheet.
        if (bounds == null) return Optional.empty();
        BufferedImage cropped = copy(out, bounds);
        int hotX = -minX - bounds.x;
        int hotY = -minY - bounds.y;
        return Optional.of(new Sprite(cropped, hotX, hotY, group, cellIndex));
    }

    /**
     * Draws the whole sheet with palette bank 0, up to 1024 pixels per side. The hotspot is the
     * bottom center of the cropped image, and the cell index is reported as 0.
     */
    private static Optional<Sprite> renderSheet(CharData graphics, int[] palette, String group) {
        if (graphics.widthPx() > 1024 || graphics.heightPx() > 1024) return Optional.empty();
        BufferedImage out = new BufferedImage(graphics.widthPx(), graphics.heightPx(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < graphics.heightPx(); y++) {
            for (int x = 0; x < graphics.widthPx(); x++) {
                int index;
                if (graphics.linear()) {
                    index = linearPixel(graphics, x, y);
                } else {
                    int tileIndex = (y / 8) * graphics.widthTiles() + x / 8;
                    index = tiledPixel(graphics, tileIndex, x & 7, y & 7);
                }
                int color = paletteColor(graphics, palette, index, 0);
                // Transparent pixels are skipped so the canvas keeps alpha 0 there.
                if (color >>> 24 != 0) out.setRGB(x, y, color);
            }
        }
        Rectangle bounds = alphaBounds(out);
        if (bounds == null) return Optional.empty();
        BufferedImage cropped = copy(out, bounds);
        return Optional.of(new Sprite(cropped, cropped.getWidth() / 2, cropped.getHeight(), group, 0));
    }

    /**
     * Tiles are addressed in two dimensions: the next tile row of the object is widthTiles further
     * on, so the width from chooseWidthTiles decides which tiles form the object. Tiles past the
     * sheet come out blank.
     */
    private static BufferedImage renderObject(CharData graphics, int[] palette, Oam oam) {
        int wTiles = Math.max(1, oam.width() / 8);
        int hTiles = Math.max(1, oam.height() / 8);
        int tileBase = graphics.bpp() == 8 ? oam.tileId() / 2 : oam.tileId();
        BufferedImage out = new BufferedImage(oam.width(), oam.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        for (int ty = 0; ty < hTiles; ty++) {
            for (int tx = 0; tx < wTiles; tx++) {
                int tile = tileBase + ty * graphics.widthTiles() + tx;
                BufferedImage tileImg = tileImage(graphics, palette, tile, oam.paletteBank());
                g.drawImage(tileImg, tx * 8, ty * 8, null);
            }
        }
        g.dispose();
        if (!oam.flipH() && !oam.flipV()) return out;
        BufferedImage flipped = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D fg = flipped.createGraphics();
        // Swapping the destination corners mirrors the image on the flipped axes.
        int dx1 = oam.flipH() ? out.getWidth() : 0;
        int dy1 = oam.flipV() ? out.getHeight() : 0;
        int dx2 = oam.flipH() ? 0 : out.getWidth();
        int dy2 = oam.flipV() ? 0 : out.getHeight();
        fg.drawImage(out, dx1, dy1, dx2, dy2, 0, 0, out.getWidth(), out.getHeight(), null);
        fg.dispose();
        return flipped;
    }

    /**
     * In linear mode pixels are read from the tile's position in the sheet bitmap; in tiled mode
     * they are read from the tile's own bytes. An out-of-range tile gives a fully transparent 8x8
     * image.
     */
    private static BufferedImage tileImage(CharData graphics, int[] palette, int tileIndex, int paletteBank) {
        BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        if (tileIndex < 0 || tileIndex >= graphics.tileCount()) return tile;
        int tx = Math.floorMod(tileIndex, graphics.widthTiles());
        int ty = Math.floorDiv(tileIndex, graphics.widthTiles());
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int index = graphics.linear()
                        ? linearPixel(graphics, tx * 8 + x, ty * 8 + y)
                        : tiledPixel(graphics, tileIndex, x, y);
                int color = paletteColor(graphics, palette, index, paletteBank);
                if (color >>> 24 != 0) tile.setRGB(x, y, color);
            }
        }
        return tile;
    }

    /**
     * Row-major bitmap lookup; at 4 bits per pixel the low nibble holds the even pixel. For (3, 0)
     * that is the high nibble of byte 1. Out-of-range coordinates or bytes give index 0.
     */
    private static int linearPixel(CharData graphics, int x, int y) {
        if (x < 0 || y < 0 || x >= graphics.widthPx() || y >= graphics.heightPx()) return 0;
        int pixelIndex = y * graphics.widthPx() + x;
        if (graphics.bpp() == 8) return pixelIndex < graphics.tileData().length ? graphics.tileData()[pixelIndex] & 0xff : 0;
        int byteIndex = pixelIndex >>> 1;
        if (byteIndex >= graphics.tileData().length) return 0;
        int value = graphics.tileData()[byteIndex] & 0xff;
        return (pixelIndex & 1) == 0 ? value & 0xf : (value >>> 4) & 0xf;
    }

    /**
     * At 4 bits per pixel each tile row takes 4 bytes, low nibble first. For tile 2 and pixel (5,
     * 1) that is byte 64+4+2 = 70, high nibble.
     */
    private static int tiledPixel(CharData graphics, int tileIndex, int x, int y) {
        int tileStart = tileIndex * graphics.tileSizeBytes();
        if (tileStart < 0 || tileStart >= graphics.tileData().length) return 0;
        if (graphics.bpp() == 8) {
            int index = tileStart + y * 8 + x;
            return index < graphics.tileData().length ? graphics.tileData()[index] & 0xff : 0;
        }
        int index = tileStart + y * 4 + (x >>> 1);
        if (index >= graphics.tileData().length) return 0;
        int value = graphics.tileData()[index] & 0xff;
        return (x & 1) == 0 ? value & 0xf : (value >>> 4) & 0xf;
    }

    /**
     * Pixel value 0 is always transparent. At 4 bits per pixel the index is bank*16 + pixel,
     * falling back to bank 0 when past the palette: bank 3 and pixel 5 give 53, or 5 with a
     * 32-color palette. At 8 bits per pixel the bank is ignored.
     */
    private static int paletteColor(CharData graphics, int[] palette, int pixel, int paletteBank) {
        if (pixel == 0 || palette.length == 0) return 0;
        int index = graphics.bpp() == 8 ? pixel : (paletteBank & 0xf) * 16 + (pixel & 0xf);
        if (index >= palette.length && graphics.bpp() == 4) index = pixel & 0xf;
        return index >= 0 && index < palette.length ? palette[index] : 0;
    }

    /**
     * Checks only the object's first tile; later tiles may still fall outside and render blank.
     */
    private static boolean oamUsesValidTile(CharData graphics, Oam oam) {
        int tile = graphics.bpp() == 8 ? oam.tileId() / 2 : oam.tileId();
        return tile >= 0 && tile < graphics.tileCount();
    }

    /**
     * Returns the tight box of pixels with nonzero alpha, or null when none are opaque.
     */
    private static Rectangle alphaBounds(BufferedImage img) {
        int minX = img.getWidth(), minY = img.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) >>> 24 != 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < minX || maxY < minY) return null;
        return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Copies the bounded region into a new image of exactly that size.
     */
    private static BufferedImage copy(BufferedImage src, Rectangle bounds) {
        BufferedImage out = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, bounds.width, bounds.height,
                bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, null);
        g.dispose();
        return out;
    }

    /**
     * Looks up shape<<2 | size: shape 0 is square, 1 wide and 2 tall. Shape 1 with size 2 is case
     * 6, giving 32x16. Shape 3 is rejected before this call; default gives 8x8.
     */
    private static int[] oamDims(int shape, int size) {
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
            default -> new int[]{8, 8};
        };
    }

    /**
     * Adds file size and modification time to the normalized absolute path, so a changed file
     * misses the cache. When those cannot be read, the key uses the path and mode only.
     */
    private static String cacheKey(Path path, String mode) {
        Path normal = path.toAbsolutePath().normalize();
        try {
            return normal + ":" + Files.size(normal) + ":" + Files.getLastModifiedTime(normal).toMillis() + ":" + mode;
        } catch (IOException ignored) {
            return normal + ":" + mode;
        }
    }
}
