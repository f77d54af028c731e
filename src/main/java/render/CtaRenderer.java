/*
 * Decodes CTA animation archives and placement sections from byte arrays, then draws animated tile
 * blocks into an image. parseArchive turns each archive file into a CtaAnimation, whose frame
 * start and duration tables map an update tick to a frame. parseSection turns a section whose type
 * value is 0x0E into placements, and caches the result per array; extractCharaTrans finds such a
 * section inside a larger layer chunk. In renderSection, each placement picks an animation by
 * index, and that animation's frame for the tick chooses the tileset, tile, palette and bank for
 * the block drawn. The cycle helpers report how many ticks a full loop needs, bounded by
 * MAX_CYCLE.
 */
package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class CtaRenderer {
    /**
     * Pixel edge of one tile unit; the widthPixels and heightPixels getters of CtaAnimation
     * multiply by it.
     */
    private static final int TILE_SIZE = 16;
    /**
     * Upper bound on every cycle length reported here; an animation that ends on a held frame
     * reports exactly this value.
     */
    private static final int MAX_CYCLE = 8192;
    /**
     * byte[] uses identity equality, so arrays with equal contents each get their own entry. An
     * entry is dropped once its array is no longer strongly reachable, and the synchronized
     * wrapper lets renders on several threads share the cache.
     */
    private static final Map<byte[], CtaSection> SECTION_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private CtaRenderer() {
    }

    /**
     * One CTA animation frame, read from a 7-byte record: a raw byte, a texture bundle index,
     * a palette resource index, a palette bank, a duration byte, and a u16 local tile id.
     */
    public record CtaFrame(int raw0, int texBundleIndex, int paletteResourceIndex, int paletteBank, int holdValue, int tileIndex) {
        public CtaFrame {
            // Masking keeps each field in its unsigned range whatever the caller passes; for
            // example, tileIndex 0x12345 is stored as 0x2345.
            raw0 &= 0xFF;
            texBundleIndex &= 0xFF;
            paletteResourceIndex &= 0xFF;
            paletteBank &= 0xFF;
            holdValue &= 0xFF;
            tileIndex &= 0xFFFF;
        }

        /**
         * Values up to 0x7f are finite holds of (2 * value + 1) updates; larger values hold
         * forever and make this a terminal frame.
         */
        public int durationUpdates() {
            // A hold value of 3 gives 7 updates and 0 gives 1, so a finite frame always lasts at
            // least one update. A value of 0x80 returns Integer.MAX_VALUE, which the CtaAnimation
            // constructor treats as the terminal marker.
            return holdValue <= 0x7F ? (holdValue * 2) + 1 : Integer.MAX_VALUE;
        }
    }

    public static final class CtaAnimation {
        private final int widthUnits;
        private final int heightUnits;
        private final List<CtaFrame> frames;
        /**
         * Tick at which each frame begins; only entries up to and including the terminal frame are
         * filled, and later entries stay 0.
         */
        private final int[] starts;
        private final int[] durations;
        /**
         * Total updates before the terminal frame, or the whole loop length when no frame holds
         * forever; it is never below 1, even with no frames.
         */
        private final int finiteCycle;
        /**
         * Index of the first frame that holds forever, or -1 when every frame is finite.
         */
        private final int terminalFrame;
        private final int terminalStart;
        private final boolean animated;

        public CtaAnimation(int width, int height, List<CtaFrame> frames) {
            this.widthUnits = Math.max(1, width);
            this.heightUnits = Math.max(1, height);
            // The copy makes the frame list immutable, so the start and duration tables built
            // below stay in step with it.
            this.frames = frames == null ? List.of() : List.copyOf(frames);
            this.starts = new int[this.frames.size()];
            this.durations = new int[this.frames.size()];

            // A long cursor avoids int overflow while durations are summed; each start is then
            // clamped to Integer.MAX_VALUE.
            long cursor = 0;
            int terminal = -1;
            int terminalStart = 0;
            // Example: hold values 0, 1, 0x80 give durations 1, 3, MAX and starts 0, 1, 4, so the
            // terminal frame is index 2, terminalStart is 4 and finiteCycle is 4. Frames after the
            // first terminal one are never scheduled.
            for (int i = 0; i < this.frames.size(); i++) {
                this.starts[i] = (int) Math.min(Integer.MAX_VALUE, cursor);
                int duration = this.frames.get(i).durationUpdates();
                this.durations[i] = duration;
                if (duration == Integer.MAX_VALUE) {
                    terminal = i;
                    terminalStart = this.starts[i];
                    break;
                }
                cursor += duration;
            }

            this.terminalFrame = terminal;
            this.terminalStart = terminalStart;
            this.finiteCycle = Math.max(1, (int) Math.min(Integer.MAX_VALUE, cursor));
            boolean visualDifference = false;
            if (!this.frames.isEmpty()) {
                CtaFrame first = this.frames.get(0);
                // Only texture bundle, palette resource, palette bank and tile are compared;
                // frames that differ only in raw0 or hold value still count as static, and so does
                // a single frame.
                for (CtaFrame frame : this.frames) {
                    if (frame.tileIndex() != first.tileIndex()
                        || frame.texBundleIndex() != first.texBundleIndex()
                        || frame.paletteResourceIndex() != first.paletteResourceIndex()
                        || frame.paletteBank() != first.paletteBank()) {
                        visualDifference = true;
                        break;
                    }
                }
            }
            this.animated = visualDifference;
        }

        public int widthUnits() { return widthUnits; }
        public int heightUnits() { return heightUnits; }
        public List<CtaFrame> frames() { return frames; }

        /** Aliases of the unit spans. */
        public int widthTiles() { return widthUnits; }
        public int heightTiles() { return heightUnits; }
        public int widthPixels() { return widthUnits * TILE_SIZE; }
        public int heightPixels() { return heightUnits * TILE_SIZE; }

        /** True only when the decoded frames contain an actual visual-state change. */
        public boolean animated() { return animated; }

        public int cycleLength() {
            // Any terminal frame makes the animation report MAX_CYCLE, so combined cycles that
            // include it also reach the cap.
            return terminalFrame >= 0 ? MAX_CYCLE : Math.max(1, Math.min(MAX_CYCLE, this.finiteCycle));
        }

        public int frameIndexAtTick(int tick) {
            if (frames.isEmpty()) return -1;
            int safeTick = Math.max(0, tick);
            // From terminalStart onward the held frame is returned for every later tick, so the
            // animation does not loop.
            if (terminalFrame >= 0 && safeTick >= terminalStart) return terminalFrame;
            // Without a terminal frame the tick wraps around the loop. For example, durations 1
            // and 3 give a cycle of 4, so tick 9 maps to 1, which falls inside frame 1's span of 1
            // to 4.
            int cycleTick = terminalFrame >= 0 ? safeTick : Math.floorMod(safeTick, finiteCycle);
            int low = 0;
            // The search covers only the frames before the terminal one, because their starts are
            // ascending and their spans are contiguous.
            int high = terminalFrame >= 0 ? terminalFrame - 1 : frames.size() - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int start = starts[mid];
                // The end is widened to long so that a start near Integer.MAX_VALUE plus a
                // duration cannot wrap to a negative value.
                long end = (long) start + durations[mid];
                if (cycleTick < start) {
                    high = mid - 1;
                } else if (cycleTick < end) {
                    return mid;
                } else {
                    low = mid + 1;
                }
            }
            // Fallback when no span contains the tick, for example after clamped starts; it
            // returns the last scheduled frame before the terminal one.
            return terminalFrame >= 0 ? Math.max(0, terminalFrame - 1) : frames.size() - 1;
        }

        public CtaFrame frameAtTick(int tick) {
            int index = frameIndexAtTick(tick);
            return index < 0 ? null : frames.get(index);
        }

        /** Packs texture bundle, palette resource, palette bank and tile index into one value; -1 without a frame. */
        public long visualStateAtTick(int tick) {
            CtaFrame frame = frameAtTick(tick);
            if (frame == null) return -1L;
            // The fields sit in separate bytes: bundle in bits 32 to 39, palette resource in 24 to
            // 31, bank in 16 to 23, and tile in 0 to 15. Two ticks therefore give equal values
            // exactly when their visual fields match.
            return ((long) frame.texBundleIndex() << 32)
                | ((long) frame.paletteResourceIndex() << 24)
                | ((long) frame.paletteBank() << 16)
                | frame.tileIndex();
        }
    }

    public record CtaPlacement(int x, int y, int animationIndex, int flipFlags) {
        public CtaPlacement {
            // The index and flags are kept to one byte; x and y stay as passed, and the parser
            // reads them as signed 16-bit values.
            animationIndex &= 0xFF;
            flipFlags &= 0xFF;
        }
    }

    public record CtaSection(
        int extentScale,
        int originX,
        int originY,
        int widthUnits,
        int heightUnits,
        List<CtaPlacement> placements,
        List<String> anomalies
    ) {
        public CtaSection {
            // A zero or negative scale, which the parser records as an anomaly, becomes 1 so that
            // the pixel sizes are never zero from the scale alone.
            extentScale = Math.max(1, extentScale);
            widthUnits &= 0xFFFF;
            heightUnits &= 0xFFFF;
            placements = placements == null ? List.of() : List.copyOf(placements);
            anomalies = anomalies == null ? List.of() : List.copyOf(anomalies);
        }

        /**
         * Example: 32 units at scale 8 give 256 pixels, which renderSection uses as the wrap span.
         */
        public int widthPixels() { return widthUnits * extentScale; }
        public int heightPixels() { return heightUnits * extentScale; }
    }

    public static List<CtaAnimation> parseArchive(byte[] bytes) {
        // A null or empty input yields no animations, so hasPlayableArchive reports false for it.
        if (bytes == null || bytes.length == 0) return List.of();
        byte[] logical = NarcArchive.stripContainerMagic(Lz.decompressMaybe(bytes));
        List<byte[]> files = NarcArchive.parse(logical);
        if (files.isEmpty()) return List.of();

        List<CtaAnimation> result = new ArrayList<>(files.size());
        // Every file adds exactly one entry, so a placement's animationIndex matches the file's
        // position in the archive.
        for (byte[] rawFile : files) {
            byte[] file = Lz.decompressMaybe(rawFile);
            // A file too short for the 12-byte header becomes an empty 1x1 animation rather than
            // being skipped, which keeps later indices aligned.
            if (file.length < 12) {
                result.add(new CtaAnimation(1, 1, List.of()));
                continue;
            }
            // Header layout: width, height and declared frame count as u32 values, followed by
            // 7-byte frame records.
            int width = BinaryUtil.u32(file, 0);
            int height = BinaryUtil.u32(file, 4);
            int declaredFrames = BinaryUtil.u32(file, 8);
            // Example: a 40-byte file has room for (40 - 12) / 7 = 4 records, so a larger declared
            // count is cut to 4.
            int maxFrames = Math.max(0, (file.length - 12) / 7);
            // A declared count that reads as negative gives no frames.
            int frameCount = Math.max(0, Math.min(declaredFrames, maxFrames));

            List<CtaFrame> frames = new ArrayList<>(frameCount);
            int pos = 12;
            for (int i = 0; i < frameCount; i++) {
                frames.add(new CtaFrame(
                    BinaryUtil.u8(file, pos),
                    BinaryUtil.u8(file, pos + 1),
                    BinaryUtil.u8(file, pos + 2),
                    BinaryUtil.u8(file, pos + 3),
                    BinaryUtil.u8(file, pos + 4),
                    BinaryUtil.u16(file, pos + 5)
                ));
                pos += 7;
            }
            result.add(new CtaAnimation(width, height, frames));
        }
        return List.copyOf(result);
    }

    public static CtaSection parseSection(byte[] section) {
        // A null section is not cached and gets the same anomaly result as a section shorter than
        // the header.
        if (section == null) return new CtaSection(1, 0, 0, 0, 0, List.of(), List.of("section too small"));
        // Memoize parses, keyed by the byte[] reference.
        CtaSection cached = SECTION_CACHE.get(section);
        if (cached != null) return cached;
        CtaSection parsed = parseSectionNow(section);
        SECTION_CACHE.put(section, parsed);
        return parsed;
    }

    private static CtaSection parseSectionNow(byte[] section) {
        List<String> anomalies = new ArrayList<>();
        // The 20-byte header holds a type value, extent scale and placement count as u32 values,
        // then origin x and y as s16 and width and height as u16; 6-byte placement records follow.
        if (section.length < 20) return new CtaSection(1, 0, 0, 0, 0, List.of(), List.of("section too small"));

        int typeValue = BinaryUtil.u32(section, 0);
        int extentScale = BinaryUtil.u32(section, 4);
        int placementCount = BinaryUtil.u32(section, 8);
        int originX = BinaryUtil.s16(section, 12);
        int originY = BinaryUtil.s16(section, 14);
        int widthUnits = BinaryUtil.u16(section, 16);
        int heightUnits = BinaryUtil.u16(section, 18);
        // A type other than 0x0E or a bad scale is only recorded as an anomaly, and parsing
        // continues.
        if (typeValue != 0x0E) anomalies.add(String.format("type is 0x%08X", typeValue));
        if (extentScale <= 0) anomalies.add("zero extent scale");

        // Example: a 50-byte section has room for (50 - 20) / 6 = 5 placements; if more are
        // declared, the list is cut and flagged.
        int maxPlacements = Math.max(0, (section.length - 20) / 6);
        int count = Math.max(0, Math.min(placementCount, maxPlacements));
        if (count != placementCount) anomalies.add("truncated placement list");

        List<CtaPlacement> placements = new ArrayList<>(count);
        int pos = 20;
        for (int i = 0; i < count; i++) {
            placements.add(new CtaPlacement(
                BinaryUtil.s16(section, pos),
                BinaryUtil.s16(section, pos + 2),
                BinaryUtil.u8(section, pos + 4),
                BinaryUtil.u8(section, pos + 5)
            ));
            pos += 6;
        }
        return new CtaSection(extentScale, originX, originY, widthUnits, heightUnits, placements, anomalies);
    }

    public static int renderSection(
        BufferedImage img,
        Map<Integer, TileSet> tilesets,
        CtaSection section,
        List<CtaAnimation> animations,
        int animationTick,
        int drawX,
        int drawY,
        boolean wrapForPanXY,
        int wrapStartX,
        int wrapStartY,
        StringBuilder debugOut
    ) {
        if (img == null || tilesets == null || section == null || animations == null || animations.isEmpty()) return 0;
        // Wrapping applies only when requested and the section has a positive pixel size along
        // that axis; otherwise only offset 0 is used on that axis.
        int wrapW = wrapForPanXY && section.widthPixels() > 0 ? section.widthPixels() : 0;
        int wrapH = wrapForPanXY && section.heightPixels() > 0 ? section.heightPixels() : 0;
        // Each block is tried at offsets of minus one span, zero and plus one span on each wrapped
        // axis, up to 9 copies. For example, with a 256-pixel width, a block at x = -10 is also
        // drawn at 246.
        int[] wrapXs = wrapW > 0 ? new int[]{-wrapW, 0, wrapW} : new int[]{0};
        int[] wrapYs = wrapH > 0 ? new int[]{-wrapH, 0, wrapH} : new int[]{0};
        Graphics2D g = img.createGraphics();
        int tilesDrawn = 0;
        for (CtaPlacement placement : section.placements()) {
            // A placement is skipped when its animation index is out of range, the animation has
            // no frames, no tileset exists for the bundle, or no block image is returned.
            if (placement.animationIndex() >= animations.size()) continue;
            CtaAnimation animation = animations.get(placement.animationIndex());
            CtaFrame frame = animation.frameAtTick(animationTick);
            if (frame == null) continue;
            TileSet tileset = tilesets.get(frame.texBundleIndex());
            if (tileset == null) continue;

            // Bit 0 of the flip flags requests a horizontal flip and bit 1 a vertical flip; other
            // bits are ignored here.
            boolean hFlip = (placement.flipFlags() & 0x01) != 0;
            boolean vFlip = (placement.flipFlags() & 0x02) != 0;
            BufferedImage block = tileset.getPrimaryRectImage(
                frame.tileIndex(),
                animation.widthTiles(), animation.heightTiles(),
                frame.paletteResourceIndex(), frame.paletteBank(),
                hFlip, vFlip,
                wrapStartX, wrapStartY
            );
            if (block == null) continue;

            int x0 = section.originX() + placement.x() + drawX;
            int y0 = section.originY() + placement.y() + drawY;
            for (int wy : wrapYs) {
                for (int wx : wrapXs) {
                    int drawXX = x0 + wx;
                    int drawYY = y0 + wy;
                    // Copies lying entirely outside the image are culled and not counted.
                    if (drawXX >= img.getWidth() || drawYY >= img.getHeight()
                        || drawXX + block.getWidth() <= 0 || drawYY + block.getHeight() <= 0) continue;
                    g.drawImage(block, drawXX, drawYY, null);
                    // The count is per drawn copy; a 2x3 animation drawn at two wrap offsets adds
                    // 12.
                    tilesDrawn += animation.widthTiles() * animation.heightTiles();
                }
            }
        }
        g.dispose();
        if (debugOut != null && tilesDrawn > 0) {
            debugOut.append("  CharaTrans: ").append(tilesDrawn).append(" tiles\n");
        }
        return tilesDrawn;
    }

    public static byte[] embedded0EFromLayer02(byte[] layer02) {
        // Convenience form of extractCharaTrans for a layer chunk whose leading u32 is 0x02.
        return extractCharaTrans(layer02, 0x02);
    }

    public static byte[] extractCharaTrans(byte[] layer, int chunkId) {
        if (layer == null || layer.length < 12) return new byte[0];
        // The layer must begin with the requested chunk id as a u32; any failure below also yields
        // an empty array instead of an exception.
        if (BinaryUtil.u32(layer, 0) != chunkId) return new byte[0];
        // The header position depends on the chunk: offset 4 for 0x02, offset 28 for 0x0A, and for
        // 0x0C, 8 plus the u32 stored at offset 4.
        int sectionPos = switch (chunkId) {
            case 0x02 -> 4;
            case 0x0A -> 28;
            case 0x0C -> layer.length < 12 ? -1 : 8 + BinaryUtil.u32(layer, 4);
            default -> -1;
        };
        if (sectionPos < 0 || sectionPos + 8 > layer.length) return new byte[0];
        int cta0Size = BinaryUtil.u32(layer, sectionPos);
        int size = BinaryUtil.u32(layer, sectionPos + 4);
        // Two u32 sizes are at the header: the first block is skipped, and the second gives the
        // section length. Example: at position 4, with sizes 100 and 60, the section spans 112 to
        // 172 and must begin with 0x0E.
        int start = sectionPos + 8 + Math.max(0, cta0Size);
        int end = start + Math.max(0, size);
        if (size < 4 || start < 0 || size > layer.length - start || BinaryUtil.u32(layer, start) != 0x0E) return new byte[0];
        return BinaryUtil.slice(layer, start, end);
    }

    public static boolean containsPlacements(byte[] layer, int chunkId) {
        // Chunk id 0x0E means the layer is already a section. The parse goes through parseSection,
        // so repeated checks on the same array reuse the cached result.
        byte[] section = chunkId == 0x0E ? layer : extractCharaTrans(layer, chunkId);
        return section != null && section.length > 0 && !parseSection(section).placements().isEmpty();
    }

    public static int animatedCount(List<CtaAnimation> animations) {
        int count = 0;
        if (animations != null) {
            for (CtaAnimation a : animations) if (a.animated()) count++;
        }
        return count;
    }

    public static int maxCycleLength(List<CtaAnimation> animations) {
        // The result starts at 1, so a null or empty list reports 1.
        int max = 1;
        if (animations != null) {
            for (CtaAnimation a : animations) max = Math.max(max, a.cycleLength());
        }
        return max;
    }

    /** Least common multiple of all CTA and palette animation cycles, capped at MAX_CYCLE. */
    public static int combinedCycleLength(List<CtaAnimation> animations, List<PlaArchive.Animation> paletteAnimations) {
        int cycle = 1;
        if (animations != null) {
            // The LCM is folded over all cycles. For example, cycles 4 and 6 give 12; once a step
            // reaches MAX_CYCLE, every later step stays at the cap.
            for (CtaAnimation animation : animations) cycle = lcmCapped(cycle, animation.cycleLength(), MAX_CYCLE);
        }
        if (paletteAnimations != null) {
            for (PlaArchive.Animation animation : paletteAnimations) {
                cycle = lcmCapped(cycle, animation.cycleLength(), MAX_CYCLE);
            }
        }
        return Math.max(1, cycle);
    }

    public static boolean hasPlayableArchive(byte[] rawArchive) {
        // Any file in the archive counts, even one that decoded to an empty animation.
        return !parseArchive(rawArchive).isEmpty();
    }

    private static int lcmCapped(int a, int b, int cap) {
        int g = gcd(a, b);
        // Dividing by the gcd before multiplying, and using long, keeps the product from
        // overflowing; for example, a = 4 and b = 6 give 4 / 2 * 6 = 12.
        long value = (long) (Math.max(1, a) / g) * Math.max(1, b);
        return (int) Math.min(cap, Math.max(1L, value));
    }

    private static int gcd(int a, int b) {
        int x = Math.abs(a);
        int y = Math.abs(b);
        while (y != 0) {
            int t = x % y;
            x = y;
            y = t;
        }
        // The result is at least 1, so gcd(0, 0) gives 1 and lcmCapped never divides by zero.
        return Math.max(1, x);
    }
}
