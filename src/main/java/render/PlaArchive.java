/*
 * Decodes palette-animation entries from a NARC container (outer data and each entry may be
 * LZ-compressed) and applies them to TileSet palettes for a given animation tick. parse turns each
 * entry into an Animation whose 3-byte frames carry a palette resource, a source index and a
 * duration. Animation precomputes frame start offsets and a cycle length so any tick can be mapped
 * to a frame or rotation phase. apply looks up the TileSet for each animation's bundle, dispatches
 * by mode 1, 2 or 3, reads base palette banks and writes changed banks back. combinedCycleLength
 * and affectedBundles report how long the whole set takes to loop and which bundles it touches.
 */
package render;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlaArchive {
    private PlaArchive() {
    }

    public record Frame(int paletteResourceIndex, int sourceIndex, int duration) {
        public Frame {
            // Each field is masked to its low 8 bits so it stays in the byte range it was read
            // from.
            paletteResourceIndex &= 0xff;
            sourceIndex &= 0xff;
            duration &= 0xff;
        }

        /**
         * A zero duration counts as one tick, so every frame occupies at least one slot and starts
         * stays strictly ascending.
         */
        int safeDuration() {
            return Math.max(1, duration);
        }
    }

    /**
     * One decoded entry: header bytes, an immutable frame list, the raw decompressed entry, and
     * the derived frame timeline.
     */
    public static final class Animation {
        private final int index;
        private final int texBundleIndex;
        private final int mode;
        private final int baselinePaletteResourceIndex;
        private final int destinationIndex;
        private final int spanCount;
        private final List<Frame> frames;
        private final byte[] raw;
        /**
         * starts[i] is the tick within a cycle at which frame i begins.
         */
        private final int[] starts;
        /**
         * Ticks per loop, always at least 1, so it is a safe divisor for floorMod in frameIndexAt.
         */
        private final int cycleLength;

        public Animation(
                int index,
                int texBundleIndex,
                int mode,
                int baselinePaletteResourceIndex,
                int destinationIndex,
                int spanCount,
                List<Frame> frames,
                byte[] raw) {
            // A negative entry position is clamped to 0.
            this.index = Math.max(0, index);
            this.texBundleIndex = texBundleIndex & 0xff;
            this.mode = mode & 0xff;
            this.baselinePaletteResourceIndex = baselinePaletteResourceIndex & 0xff;
            this.destinationIndex = destinationIndex & 0xff;
            this.spanCount = spanCount & 0xff;
            // A null list becomes empty, and the copy keeps later changes to the caller's list
            // from shifting the precomputed starts.
            this.frames = frames == null ? List.of() : List.copyOf(frames);
            this.raw = raw == null ? new byte[0] : raw;
            this.starts = new int[this.frames.size()];
            int total = 0;
            // Example: durations 2, 0, 3 give starts 0, 2, 3 and a total of 6, because the zero
            // counts as 1.
            for (int i = 0; i < this.frames.size(); i++) {
                starts[i] = total;
                total += this.frames.get(i).safeDuration();
            }
            // In mode 3 the loop is the first frame's duration times spanCount, matching phaseAt,
            // which steps once per first-frame duration and wraps after spanCount steps; duration
            // 4 and spanCount 5 give 20.
            if (this.mode == 3 && !this.frames.isEmpty() && this.spanCount > 0) {
                total = this.frames.get(0).safeDuration() * this.spanCount;
            }
            this.cycleLength = Math.max(1, total);
        }

        public int index() {
            return index;
        }

        public int texBundleIndex() {
            return texBundleIndex;
        }

        public int mode() {
            return mode;
        }

        public int baselinePaletteResourceIndex() {
            return baselinePaletteResourceIndex;
        }

        public int destinationIndex() {
            return destinationIndex;
        }

        public int spanCount() {
            return spanCount;
        }

        public List<Frame> frames() {
            return frames;
        }

        public byte[] raw() {
            return raw;
        }

        public int cycleLength() {
            return cycleLength;
        }

        /**
         * Returns -1 when there are no frames; otherwise folds the tick into one cycle and
         * binary-searches for the frame whose [start, start + duration) range holds that phase.
         */
        public int frameIndexAt(int animationTick) {
            if (frames.isEmpty()) {
                return -1;
            }
            // floorMod keeps negative ticks in range: tick -1 with a cycle of 6 gives phase 5.
            int phase = Math.floorMod(animationTick, cycleLength);
            int low = 0;
            int high = frames.size() - 1;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                int start = starts[middle];
                int end = start + frames.get(middle).safeDuration();
                if (phase < start) {
                    high = middle - 1;
                } else if (phase >= end) {
                    low = middle + 1;
                } else {
                    return middle;
                }
            }
            // Reached when the phase lies past the last frame's end, as happens in mode 3 when the
            // span-based cycle exceeds the summed durations; one frame of duration 4 with
            // spanCount 5 gives a cycle of 20, so phase 10 lands here and the last frame is used.
            return frames.size() - 1;
        }

        /**
         * Null when the animation has no frames.
         */
        public Frame frameAt(int animationTick) {
            int frameIndex = frameIndexAt(animationTick);
            return frameIndex < 0 ? null : frames.get(frameIndex);
        }

        /**
         * Counts whole first-frame durations and wraps them by spanCount: duration 4 and spanCount
         * 5 give phase 3 at tick 13 and phase 0 at tick 22. Returns 0 with no span or no frames.
         */
        public int phaseAt(int animationTick) {
            if (spanCount <= 0 || frames.isEmpty()) {
                return 0;
            }
            int frameDuration = frames.get(0).safeDuration();
            return Math.floorMod(Math.floorDiv(animationTick, frameDuration), spanCount);
        }

        /**
         * Mode 3 reports its rotation phase; other modes pack the palette resource into bits 8 to
         * 15 and the source index into bits 0 to 7, so resource 2 and source 7 give 0x207. Returns
         * -1 with no frames.
         */
        public int stateAt(int animationTick) {
            if (mode == 3) {
                return phaseAt(animationTick);
            }
            Frame frame = frameAt(animationTick);
            return frame == null ? -1 : (frame.paletteResourceIndex() << 8) | frame.sourceIndex();
        }
    }

    /**
     * Returns an empty list for null or empty data or a container with no entries.
     */
    public static List<Animation> parse(byte[] data, StringBuilder log) {
        if (data == null || data.length == 0) {
            return List.of();
        }
        byte[] stripped = NarcArchive.stripContainerMagic(Lz.decompressMaybe(data));
        List<byte[]> entries = NarcArchive.parse(stripped);
        if (entries.isEmpty()) {
            return List.of();
        }
        List<Animation> animations = new ArrayList<>();
        for (int index = 0; index < entries.size(); index++) {
            byte[] entry = Lz.decompressMaybe(entries.get(index));
            // Entries shorter than the 6-byte header are skipped; later Animations still receive
            // their own container position as index.
            if (entry.length < 6) {
                continue;
            }
            // Header bytes 0 to 5: bundle, mode, baseline palette resource, destination, span
            // count and declared frame count.
            int texBundleIndex = BinaryUtil.u8(entry, 0);
            int mode = BinaryUtil.u8(entry, 1);
            int baselinePaletteResourceIndex = BinaryUtil.u8(entry, 2);
            int destinationIndex = BinaryUtil.u8(entry, 3);
            int spanCount = BinaryUtil.u8(entry, 4);
            // The declared count is capped by the complete 3-byte records after the header: a
            // 14-byte entry declaring 5 frames yields (14 - 6) / 3 = 2.
            int frameCount = Math.min(BinaryUtil.u8(entry, 5), Math.max(0, (entry.length - 6) / 3));
            List<Frame> frames = new ArrayList<>(frameCount);
            int cursor = 6;
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                frames.add(new Frame(
                        BinaryUtil.u8(entry, cursor),
                        BinaryUtil.u8(entry, cursor + 1),
                        BinaryUtil.u8(entry, cursor + 2)));
                cursor += 3;
            }
            // raw keeps the decompressed entry, including the header.
            animations.add(new Animation(
                    index,
                    texBundleIndex,
                    mode,
                    baselinePaletteResourceIndex,
                    destinationIndex,
                    spanCount,
                    frames,
                    entry));
        }
        if (log != null && !animations.isEmpty()) {
            log.append("PLA animations: ").append(animations.size()).append('\n');
        }
        // The result is immutable.
        return List.copyOf(animations);
    }

    /**
     * Animations whose bundle has no TileSet are skipped, and unknown modes count as not applied;
     * the log line reports applied versus total.
     */
    public static void apply(List<Animation> animations, Map<Integer, TileSet> tileSets, int animationTick, StringBuilder log) {
        if (animations == null || animations.isEmpty() || tileSets == null || tileSets.isEmpty()) {
            return;
        }
        int applied = 0;
        for (Animation animation : animations) {
            TileSet tileSet = tileSets.get(animation.texBundleIndex());
            if (tileSet == null) {
                continue;
            }
            boolean didApply = switch (animation.mode()) {
                case 1 -> applyMode1(animation, tileSet, animationTick);
                case 2 -> applyMode2(animation, tileSet, animationTick);
                case 3 -> applyMode3(animation, tileSet, animationTick);
                default -> false;
            };
            if (didApply) {
                applied++;
            }
        }
        if (log != null && applied > 0) {
            log.append("PLA applied: ").append(applied).append('/').append(animations.size()).append('\n');
        }
    }

    /**
     * True when at least one entry has mode 1 to 3 and at least one frame, the same filter
     * affectedBundles uses; the data is fully parsed with no logging.
     */
    public static boolean hasPlayableArchive(byte[] data) {
        List<Animation> animations = parse(data, null);
        for (Animation animation : animations) {
            if (animation.mode() < 1 || animation.mode() > 3 || animation.frames().isEmpty()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Folds the least common multiple of every cycle length, capped at cap (at least 1): cycles 6
     * and 4 give 12, or 10 with cap 10. Once capped, later steps start from the capped value.
     */
    public static int combinedCycleLength(List<Animation> animations, int cap) {
        int cycle = 1;
        if (animations != null) {
            for (Animation animation : animations) {
                cycle = lcmCapped(cycle, animation.cycleLength(), cap);
            }
        }
        return Math.max(1, cycle);
    }

    public static Set<Integer> affectedBundles(List<Animation> animations) {
        if (animations == null || animations.isEmpty()) {
            return Set.of();
        }
        // The set removes duplicate bundles when several animations share one TileSet.
        LinkedHashSet<Integer> bundles = new LinkedHashSet<>();
        for (Animation animation : animations) {
            if (animation.mode() >= 1 && animation.mode() <= 3 && !animation.frames().isEmpty()) {
                bundles.add(animation.texBundleIndex());
            }
        }
        return Set.copyOf(bundles);
    }

    /**
     * destinationIndex splits into a 16-color bank and a slot within it: 35 gives bank 2, slot 3.
     * The baseline resource's bank is copied, only that slot takes the base color at sourceIndex
     * of the frame's resource, and the bank is written to the frame's resource. False when the
     * bank is empty or too short.
     */
    private static boolean applyMode1(Animation animation, TileSet tileSet, int animationTick) {
        Frame frame = animation.frameAt(animationTick);
        if (frame == null) {
            return false;
        }
        int localPaletteIndex = animation.destinationIndex() / 16;
        int colorIndex = animation.destinationIndex() % 16;
        int[] colors = tileSet.copyBaseBank(animation.baselinePaletteResourceIndex(), localPaletteIndex);
        if (colors.length == 0 || colorIndex >= colors.length) {
            return false;
        }
        colors[colorIndex] = tileSet.baseColor(frame.paletteResourceIndex(), frame.sourceIndex());
        tileSet.writeBank(frame.paletteResourceIndex(), localPaletteIndex, colors);
        return true;
    }

    /**
     * Copies the whole bank numbered sourceIndex from the frame's resource and writes it over bank
     * destinationIndex of the same resource.
     */
    private static boolean applyMode2(Animation animation, TileSet tileSet, int animationTick) {
        Frame frame = animation.frameAt(animationTick);
        if (frame == null) {
            return false;
        }
        int[] colors = tileSet.copyBaseBank(frame.paletteResourceIndex(), frame.sourceIndex());
        if (colors.length == 0) {
            return false;
        }
        tileSet.writeBank(frame.paletteResourceIndex(), animation.destinationIndex(), colors);
        return true;
    }

    /**
     * Rotates spanCount consecutive colors starting at the destination slot, using the first
     * frame's resource; a span that would cross a 16-color bank boundary, such as slot 14 with
     * span 3, is refused.
     */
    private static boolean applyMode3(Animation animation, TileSet tileSet, int animationTick) {
        if (animation.frames().isEmpty() || animation.spanCount() <= 0) {
            return false;
        }
        int localPaletteIndex = animation.destinationIndex() / 16;
        int colorIndex = animation.destinationIndex() % 16;
        if (colorIndex + animation.spanCount() > 16) {
            return false;
        }
        int[] colors = tileSet.copyBaseBank(animation.baselinePaletteResourceIndex(), localPaletteIndex);
        if (colors.length < colorIndex + animation.spanCount()) {
            return false;
        }
        Frame frame = animation.frames().get(0);
        int phase = animation.phaseAt(animationTick);
        for (int offset = 0; offset < animation.spanCount(); offset++) {
            // The source is the absolute destinationIndex plus a rotated offset: destination 35,
            // span 4 and phase 1 read colors 36, 37, 38, 35 into slots 3 to 6.
            int sourceColorIndex = animation.destinationIndex() + ((phase + offset) % animation.spanCount());
            colors[colorIndex + offset] = tileSet.baseColor(frame.paletteResourceIndex(), sourceColorIndex);
        }
        tileSet.writeBank(frame.paletteResourceIndex(), localPaletteIndex, colors);
        return true;
    }

    /**
     * Inputs are raised to at least 1; dividing before multiplying and multiplying in long keeps
     * the product from overflowing before the cap applies.
     */
    private static int lcmCapped(int a, int b, int cap) {
        int left = Math.max(1, a);
        int right = Math.max(1, b);
        long lcm = (left / gcd(left, right)) * (long) right;
        return (int) Math.min(Math.max(1, cap), Math.max(1L, lcm));
    }

    /**
     * Euclid's algorithm on absolute values; the result is at least 1, so lcmCapped never divides
     * by zero.
     */
    private static int gcd(int a, int b) {
        int left = Math.abs(a);
        int right = Math.abs(b);
        while (right != 0) {
            int next = left % right;
            left = right;
            right = next;
        }
        return Math.max(1, left);
    }
}
