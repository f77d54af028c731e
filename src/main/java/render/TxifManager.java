package render;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

/**
 * Parses the TXIF block and exposes per-entry render directives.
 *
 * <p>The on-disk TXIF entry is a tagged tuple:</p>
 * <pre>
 *   u16 flags       bit 0 = split-16 subsectioning mode
 *   u16 extraCount  asset-specific additional word count
 *   u16 value[extraCount + 1]
 * </pre>
 */
public final class TxifManager {

    public record Entry(int index, int modeFlags, int additionalValueCount,
                        List<Integer> values) {
        public Entry {
            // Masks keep both header fields within the unsigned 16-bit range the format allows.
            modeFlags &= 0xffff;
            additionalValueCount &= 0xffff;
            // Copied into an immutable list so callers cannot change parsed values afterwards; a
            // null list becomes empty.
            values = values == null ? List.of() : List.copyOf(values);
        }

        /** Bit 0 selects split-16 subsectioning. */
        public boolean split16Mode() { return (modeFlags & 0x0001) != 0; }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<String> debugLog = new ArrayList<>();

    // Raw shadow table, read from the same TXIF chunk.
    // Layout:
    //   u16 entryCount
    //   u16 overrideFlag
    //   { u16 type, u16 id, u16 slotIdx, u16 runtimeTextureIndex }  × count
    private final List<ShadowEntry> shadowEntries = new ArrayList<>();
    private int shadowOverrideFlag;
    private boolean shadowLayoutPresent;

    private record ShadowEntry(int type, int id, int slot, int textureIndex) {
        /** Bit 0 of the type selects the rectangular path. */
        boolean rectMode() { return (type & 0x0001) != 0; }
    }

    public TxifManager(byte[] txifChunk) {
        parse(txifChunk);
        parseShadowLayout(txifChunk);
    }

    /**
     * Copies are returned so callers cannot modify the parsed state.
     */
    public List<Entry>  entries()   { return List.copyOf(entries); }
    public List<String> debugLog() { return List.copyOf(debugLog); }

    public Entry entry(int index) {
        if (index < 0 || index >= entries.size()) return null;
        return entries.get(index);
    }

    /** True when the asset should use 16x16 subsectioned mode. */
    public boolean split16Mode(int index) {
        Entry e = entry(index);
        return e != null && e.split16Mode();
    }

    /** Inverse of {@link #split16Mode(int)}. */
    public boolean getRectMode(int index) { return !split16Mode(index); }

    /** 0 when any entry exists, otherwise -1. */
    public int primaryTextureId() { return entries.isEmpty() ? -1 : 0; }
    public int getPrimaryTilesetId() { return primaryTextureId(); }

    /** The classic layout has no override flag. */
    public int overrideFlag() { return 0; }

    public boolean isExplicitStamp(int index) { return split16Mode(index); }

    /** Maps an in-range table index to itself as a texture slot. */
    public OptionalInt textureIdForPhysicalIndex(int physicalIndex) {
        return physicalIndex >= 0 && physicalIndex < entries.size()
                ? OptionalInt.of(physicalIndex)
                : OptionalInt.empty();
    }

    /** True when the shadow table has been parsed and populated. */
    public boolean hasShadowLayout() { return shadowLayoutPresent; }

    /**
     * Returns the rect-mode bit of the shadow entry registered for
     * tilemapId. An absent entry yields {@code false}, as does id 0 when
     * the override flag is 0x0001, 0x0100 or 0x0300.
     */
    public boolean shadowRectMode(int tilemapId) {
        // For these three override values id 0 is reported as non-rect even when an entry for id 0
        // exists.
        if (shadowOverrideFlag == 1 || shadowOverrideFlag == 0x0100 ||
                shadowOverrideFlag == 0x0300) {
            if ((tilemapId & 0xffff) == 0) return false;
        }
        // The first entry with a matching id wins; later duplicates are ignored.
        for (ShadowEntry e : shadowEntries)
            if (e.id == (tilemapId & 0xffff)) return e.rectMode();
        return false;
    }

    /** Id of the shadow entry at texture index 1, or -1 if none. */
    public int shadowPrimaryTilesetId() {
        // Returns the first entry at texture index 1; -1 also means no shadow table was parsed.
        for (ShadowEntry e : shadowEntries)
            if (e.textureIndex == 1) return e.id;
        return -1;
    }

    /** Raw 16-bit override flag, or 0 when no shadow table was parsed. */
    public int shadowOverrideFlag() { return shadowOverrideFlag; }

    /**
     * True when a shadow entry with this tilemapId is registered at
     * texture index 3.
     */
    public boolean shadowExplicitStamp(int tilemapId) {
        int id = tilemapId & 0xffff;
        for (ShadowEntry e : shadowEntries)
            if (e.id == id && e.textureIndex == 3) return true;
        return false;
    }

    /** Resolve a physicalIndex to the tileset id registered for that slot. */
    public OptionalInt shadowTextureIdForPhysicalIndex(int physicalIndex) {
        // Masking lets negative or wide indexes compare against the unsigned 16-bit field.
        int target = physicalIndex & 0xffff;
        for (ShadowEntry e : shadowEntries)
            if (e.textureIndex == target) return OptionalInt.of(e.id);
        return OptionalInt.empty();
    }

    private void parse(byte[] txifChunk) {
        // Six bytes cover the magic and entry count; shorter or untagged input leaves no entries,
        // so split16Mode reports false for every index.
        if (txifChunk == null || txifChunk.length < 6 ||
                !BinaryUtil.magic(txifChunk, 0, "TXIF")) {
            debugLog.add("TXIF: missing; using whole-sheet mode");
            return;
        }

        int entryCount = BinaryUtil.u16(txifChunk, 4);
        int offset = 6;
        debugLog.add("TXIF: entries=" + entryCount + " variable layout");
        for (int index = 0; index < entryCount; index++) {
            // Each entry needs at least its two header words plus one value, six bytes, before the
            // extra count is trusted.
            if (offset + 6 > txifChunk.length) {
                debugLog.add("TXIF: truncated at entry " + index);
                break;
            }
            int modeFlags = BinaryUtil.u16(txifChunk, offset);
            int extraCount = BinaryUtil.u16(txifChunk, offset + 2);
            // Widened to long so extraCount 0xFFFF cannot overflow before the bounds check; the
            // value list always holds one more word than extraCount.
            long valueCount = extraCount + 1L;
            long required = 4L + valueCount * 2L;
            if (required > Integer.MAX_VALUE ||
                    offset + required > txifChunk.length) {
                debugLog.add("TXIF: invalid value count at entry " + index);
                break;
            }
            List<Integer> values = new ArrayList<>((int) valueCount);
            int valueOffset = offset + 4;
            for (int value = 0; value < valueCount; value++) {
                values.add(BinaryUtil.u16(txifChunk, valueOffset));
                valueOffset += 2;
            }
            Entry entry = new Entry(index, modeFlags, extraCount, values);
            entries.add(entry);
            debugLog.add("TXIF[" + index + "]: flags=0x" +
                    String.format("%04X", modeFlags) + " mode=" +
                    (entry.split16Mode() ? "split16" : "sheet") +
                    " values=" + values.size());
            // The cast is safe because required was checked against Integer.MAX_VALUE and the
            // chunk length.
            offset += (int) required;
        }
        // Non-zero bytes after the last parsed entry are only logged; zero padding is silently
        // ignored.
        if (offset < txifChunk.length &&
                !BinaryUtil.allZero(txifChunk, offset, txifChunk.length))
            debugLog.add("TXIF: " + (txifChunk.length - offset) +
                    " trailing byte(s) preserved");
    }

    /**
     * Read the TXIF body as the shadow layout
     * ({@code u16 entryCount, u16 overrideFlag,
     * then entryCount × {u16 type, u16 id, u16 slot, u16 idx}}).
     */
    private void parseShadowLayout(byte[] txifChunk) {
        if (txifChunk == null || txifChunk.length < 8 ||
                !BinaryUtil.magic(txifChunk, 0, "TXIF")) return;
        // This is the same word parse() reads as its entry count; here it counts fixed 8-byte
        // records.
        int count = BinaryUtil.u16(txifChunk, 4);
        // Only treat this as shadow if the count is at most 4096 and
        // count × 8 + 8 bytes fit in the chunk.
        if (count > 4096 || 8L + count * 8L > txifChunk.length) return;
        shadowOverrideFlag = BinaryUtil.u16(txifChunk, 6);
        int o = 8;
        for (int i = 0; i < count; i++) {
            int type = BinaryUtil.u16(txifChunk, o);
            int id   = BinaryUtil.u16(txifChunk, o + 2);
            int slot = BinaryUtil.u16(txifChunk, o + 4);
            int idx  = BinaryUtil.u16(txifChunk, o + 6);
            shadowEntries.add(new ShadowEntry(type, id, slot, idx));
            o += 8;
        }
        // Set only after every record is read, so a rejected body leaves the table empty and the
        // flag false.
        shadowLayoutPresent = true;
        debugLog.add("TXIF: shadow table entries=" + count +
                " override=0x" + String.format("%04X", shadowOverrideFlag));
    }
}
