/*
 * Reads a little-endian binary table file, or a hex-text dump of one, and splits it into tagged
 * sections (ENMY, TOBJ, NPC, MAP) of fixed-size records that the public methods read and, for NPC
 * and TOBJ, edit. Sections are located from the offset table after a "FLID" magic, with a byte
 * search for any tag the header did not yield. Instances are cached per path, size and
 * modification time, so every caller loading the same unchanged file shares one instance and sees
 * its in-memory edits. Each successful edit sets dirty and bumps the revision, so a saver can take
 * bytes(), write them, then call clearDirty(revision) and leave the flag set if another edit
 * arrived meanwhile.
 */
package render;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FieldDataTables {
    /**
     * Matches names such as "m012_034b" case-insensitively: three-digit group, three-digit number
     * and an optional variant letter.
     */
    private static final Pattern MAP_NAME = Pattern.compile("(?i)^m(\\d{3})_(\\d{3})([a-z])?$");
    /**
     * On reaching this many entries the whole cache is dropped rather than evicting a single
     * entry.
     */
    private static final int MAX_CACHE = 8;
    private static final ConcurrentHashMap<String, FieldDataTables> CACHE = new ConcurrentHashMap<>();
    /**
     * Shared result for a missing or unreadable file; it has no sections, so every lookup is empty
     * and every edit returns false or -1.
     */
    private static final FieldDataTables EMPTY = new FieldDataTables(null, new byte[0]);
    private final Path sourcePath;
    /**
     * Replaced wholesale when an object definition is inserted; read and written only under the
     * instance lock.
     */
    private byte[] data;
    /**
     * Immutable map from tag to section bounds, rebuilt whenever data is replaced because
     * inserting shifts every later offset.
     */
    private Map<String, Section> sections;
    /**
     * Volatile so dirty() can be read without taking the lock.
     */
    private volatile boolean dirty;
    private long editVersion;

    private FieldDataTables(Path sourcePath, byte[] data) {
        this.sourcePath = sourcePath;
        // A null array becomes empty so the readers below never dereference null.
        this.data = data == null ? new byte[0] : data;
        this.sections = sections(this.data);
    }

    public static FieldDataTables load(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return EMPTY;
        }
        Path normalized = path.toAbsolutePath().normalize();
        String key;
        try {
            // Size and modification time in the key make a changed file load as a new instance,
            // e.g. "/maps/fld.bin|4096|1700000000000".
            key = normalized + "|" + Files.size(normalized) + "|" + Files.getLastModifiedTime(normalized).toMillis();
        } catch (IOException e) {
            // Without size and time the key is only the path, so a later change to the file keeps
            // returning the cached instance until the cache is cleared.
            key = normalized.toString();
        }
        FieldDataTables cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            FieldDataTables loaded = new FieldDataTables(normalized, readMaybeHex(normalized));
            if (CACHE.size() >= MAX_CACHE) {
                CACHE.clear();
            }
            // If two threads load the same key at once, both get whichever instance was stored
            // first.
            FieldDataTables existing = CACHE.putIfAbsent(key, loaded);
            return existing != null ? existing : loaded;
        } catch (Exception ignored) {
            return EMPTY;
        }
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public Path sourcePath() {
        return sourcePath;
    }

    public synchronized boolean hasData() {
        // Bytes alone are not enough; at least one recognised section must have been found.
        return data.length > 0 && !sections.isEmpty();
    }

    public boolean dirty() {
        return dirty;
    }

    public synchronized long revision() {
        return editVersion;
    }

    public synchronized void clearDirty() {
        dirty = false;
    }

    /**
     * Succeeds only if no edit happened since the caller read revision(), so an edit made during a
     * save keeps the file marked dirty.
     */
    public synchronized boolean clearDirty(long expectedRevision) {
        if (editVersion != expectedRevision) {
            return false;
        }
        dirty = false;
        return true;
    }

    public synchronized byte[] bytes() {
        // Returns a copy, so callers cannot change the table behind the lock.
        return data.clone();
    }

    public OptionalInt npcArchiveId(int npcId) {
        return npcInfo(npcId).map(info -> OptionalInt.of(info.archiveId())).orElseGet(OptionalInt::empty);
    }

    public synchronized Optional<NpcInfo> npcInfo(int npcId) {
        Section section = sections.get("NPC");
        // NPC records are 4 bytes: u16 archive id, then signed X and Y offsets. The id is cut to
        // 16 bits, so 0x10005 reads record 5.
        int recordOffset = recordOffset(section, npcId & 0xFFFF, 0x04);
        if (recordOffset < 0) {
            return Optional.empty();
        }
        return Optional.of(new NpcInfo(u16(data, recordOffset), s8(data, recordOffset + 2), s8(data, recordOffset + 3)));
    }

    public synchronized int npcCount() {
        Section section = sections.get("NPC");
        return section == null ? 0 : Math.max(0, section.count());
    }

    public synchronized boolean updateNpcInfo(int npcId, int archiveId, int offsetX, int offsetY) {
        Section section = sections.get("NPC");
        int recordOffset = recordOffset(section, npcId & 0xFFFF, 0x04);
        // Offsets must fit a signed byte (-128..127); archiveId is not range-checked and only its
        // low 16 bits are stored.
        if (recordOffset < 0 || offsetX < Byte.MIN_VALUE || offsetX > Byte.MAX_VALUE
                || offsetY < Byte.MIN_VALUE || offsetY > Byte.MAX_VALUE) {
            return false;
        }
        putU16(data, recordOffset, archiveId);
        data[recordOffset + 2] = (byte) offsetX;
        data[recordOffset + 3] = (byte) offsetY;
        dirty = true;
        editVersion++;
        return true;
    }

    public synchronized Optional<EnemyInfo> enemyInfo(int enemyId) {
        Section section = sections.get("ENMY");
        int id = enemyId & 0xFFFF;
        // ENMY records are 64 bytes, read as 32 little-endian u16 values.
        int recordOffset = recordOffset(section, id, 64);
        if (recordOffset < 0) {
            return Optional.empty();
        }
        ArrayList<Integer> values = new ArrayList<>(32);
        for (int i = 0; i < 32; i++) {
            values.add(u16(data, recordOffset + i * 2));
        }
        return Optional.of(new EnemyInfo(id, values));
    }

    public synchronized int enemyCount() {
        Section section = sections.get("ENMY");
        return section == null ? 0 : Math.max(0, section.count());
    }

    public synchronized OptionalInt objectBtId(int objectId) {
        return objectInfo(objectId).map(info -> OptionalInt.of(info.targetId())).orElseGet(OptionalInt::empty);
    }

    public synchronized Optional<ObjectInfo> objectInfo(int objectId) {
        Section section = sections.get("TOBJ");
        // TOBJ records are 0x20 bytes: u16 target id, u8 variant and three more u8 fields, u16 at
        // 6 and u16 at 0x18.
        int recordOffset = recordOffset(section, objectId & 0xFFFF, 0x20);
        if (recordOffset < 0) {
            return Optional.empty();
        }
        return Optional.of(new ObjectInfo(u16(data, recordOffset), u8(data, recordOffset + 2),
                u8(data, recordOffset + 3), u8(data, recordOffset + 4), u8(data, recordOffset + 5),
                u16(data, recordOffset + 6), u16(data, recordOffset + 0x18)));
    }

    public synchronized int objectCount() {
        Section section = sections.get("TOBJ");
        return section == null ? 0 : Math.max(0, section.count());
    }

    public synchronized boolean canAddObjectDefinition() {
        Section section = sections.get("TOBJ");
        // A section with no records, or with 0xFFFF or more, cannot grow.
        if (section == null || section.count() <= 0 || section.count() >= 0xFFFF) {
            return false;
        }
        // Insertion needs the FLID header because its offset table and file-end field must be
        // patched afterwards.
        if (!startsWith(data, "FLID") || data.length < 0x1C) {
            return false;
        }
        // The new record goes right after the last one; long arithmetic keeps the sum from
        // wrapping. Example: body at 0x108 with 3 records gives 0x168, which must not pass the
        // section end or the file length.
        long insert = section.bodyOffset() + (long) section.count() * 0x20L;
        return insert >= section.bodyOffset() && insert <= section.nextOff() && insert <= data.length;
    }

    public synchronized int findObjectDefinition(int targetId, int variant) {
        Section section = sections.get("TOBJ");
        if (section == null) {
            return -1;
        }
        int wantedTarget = targetId & 0xFFFF;
        int wantedVariant = variant & 0xFF;
        // Returns the first index whose target and variant both match; the scan stops at the first
        // record that falls outside the section.
        for (int i = 0; i < section.count(); i++) {
            int recordOffset = recordOffset(section, i, 0x20);
            if (recordOffset < 0) {
                break;
            }
            if (u16(data, recordOffset) == wantedTarget && u8(data, recordOffset + 0x02) == wantedVariant) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int ensureObjectDefinition(int targetId, int variant) {
        // Repeated calls with the same pair return the existing index without touching the data.
        int existing = findObjectDefinition(targetId, variant);
        if (existing >= 0) {
            return existing;
        }
        if (!canAddObjectDefinition()) {
            return -1;
        }
        Section section = sections.get("TOBJ");

        int newIndex = section.count();
        long insertLong = section.bodyOffset() + (long) newIndex * 0x20L;
        int insertAt = (int) insertLong;
        // The new record copies the existing record with the same target and nearest variant, or
        // record 0 when none has that target.
        int templateIndex = closestObjectTemplate(section, targetId, variant);
        byte[] record = new byte[0x20];
        int templateOffset = recordOffset(section, templateIndex, 0x20);
        // If the template lies out of bounds, the new record starts as all zero bytes.
        if (templateOffset >= 0) {
            System.arraycopy(data, templateOffset, record, 0, record.length);
        }
        // Only the target id and variant are overwritten; every other byte comes from the
        // template.
        putU16(record, 0, targetId);
        record[2] = (byte) variant;

        // The buffer grows by one record and everything from insertAt onward shifts up by 0x20
        // bytes.
        byte[] copy = new byte[data.length + record.length];
        System.arraycopy(data, 0, copy, 0, insertAt);
        System.arraycopy(record, 0, copy, insertAt, record.length);
        System.arraycopy(data, insertAt, copy, insertAt + record.length, data.length - insertAt);
        // The record count lives in the u32 just after the section's 4-byte tag.
        putU32(copy, section.off() + 4, newIndex + 1);
        // Header offsets at 0x08, 0x0C, 0x10 and 0x14 move if they point at or past insertAt.
        // Example: NPC starting at 0x168, where the new record goes, becomes 0x188.
        for (int offset = 0x08; offset <= 0x14; offset += 4) {
            int value = u32(copy, offset);
            if (value >= insertAt) {
                putU32(copy, offset, value + record.length);
            }
        }
        int fileEnd = u32(copy, 0x18);
        // A file-end value below insertAt, including 0, is replaced with the new buffer length.
        putU32(copy, 0x18, fileEnd >= insertAt ? fileEnd + record.length : copy.length);

        data = copy;
        // Sections are re-parsed because the stored Section offsets refer to the old buffer.
        sections = sections(data);
        dirty = true;
        editVersion++;
        return newIndex;
    }

    private int closestObjectTemplate(Section section, int targetId, int variant) {
        int wantedTarget = targetId & 0xFFFF;
        int wantedVariant = variant & 0xFF;
        int best = 0;
        int bestDelta = Integer.MAX_VALUE;
        // Record 0 is scored too; it is also the default when no record has the target.
        for (int i = 0; i < section.count(); i++) {
            int recordOffset = recordOffset(section, i, 0x20);
            if (recordOffset < 0 || u16(data, recordOffset) != wantedTarget) {
                continue;
            }
            // Ties keep the earlier record because the comparison is strict: for wanted variant 3,
            // variants 1 and 5 both score 2 and the first one wins.
            int delta = Math.abs(u8(data, recordOffset + 0x02) - wantedVariant);
            if (delta < bestDelta) {
                best = i;
                bestDelta = delta;
            }
        }
        return best;
    }

    public synchronized Optional<MapInfo> mapInfo(int mapIndex) {
        Section section = sections.get("MAP");
        int index = mapIndex & 0xFFFF;
        // MAP records are 0x54 bytes; the first five bytes hold group, number, variant,
        // environment mode and category.
        int recordOffset = recordOffset(section, index, 0x54);
        if (recordOffset < 0) {
            return Optional.empty();
        }
        return Optional.of(new MapInfo(index, u8(data, recordOffset), u8(data, recordOffset + 1),
                u8(data, recordOffset + 2), u8(data, recordOffset + 3), u8(data, recordOffset + 4)));
    }

    public synchronized int mapCount() {
        Section section = sections.get("MAP");
        return section == null ? 0 : Math.max(0, section.count());
    }

    public synchronized OptionalInt mapIndexFor(String mapName) {
        if (mapName == null) {
            return OptionalInt.empty();
        }
        Matcher matcher = MAP_NAME.matcher(mapName.trim());
        if (!matcher.matches()) {
            return OptionalInt.empty();
        }
        int group = Integer.parseInt(matcher.group(1));
        int number = Integer.parseInt(matcher.group(2));
        // Letter a maps to 0, b to 1 and so on; no letter maps to 0xFF. Example: "M001_002" gives
        // group 1, number 2, variant 0xFF.
        int variant = matcher.group(3) == null ? 0xFF : Character.toLowerCase(matcher.group(3).charAt(0)) - 'a';
        // Linear scan returning the first matching index; the nested synchronized calls re-enter
        // the lock this thread already holds.
        for (int i = 0; i < mapCount(); i++) {
            Optional<MapInfo> info = mapInfo(i);
            if (info.isPresent()
                    && info.get().group() == group
                    && info.get().number() == number
                    && info.get().variant() == variant) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    public synchronized OptionalInt npcHandle(String mapName, int localNpcSlot) {
        OptionalInt mapIndex = mapIndexFor(mapName);
        // The slot must fit in 12 bits because it fills the handle's low 12 bits.
        if (mapIndex.isEmpty() || localNpcSlot < 0 || localNpcSlot > 0x0FFF) {
            return OptionalInt.empty();
        }
        // Example: map index 3 with slot 5 gives 0x02003005; map indices above 0xFFF lose their
        // high bits.
        return OptionalInt.of(0x02000000 | ((mapIndex.getAsInt() & 0x0FFF) << 12) | localNpcSlot);
    }

    public record NpcInfo(int archiveId, int localX, int localY) {
        /**
         * Puts flagValue's low byte into localY and sets localX to 0.
         */
        public NpcInfo(int archiveId, int flagValue) {
            this(archiveId, 0, (byte) flagValue);
        }

        /**
         * Normalises components: the archive id is kept to 16 bits and the offsets are
         * sign-extended bytes, so 200 becomes -56.
         */
        public NpcInfo {
            archiveId = archiveId & 0xFFFF;
            localX = (byte) localX;
            localY = (byte) localY;
        }

        public int flag() {
            // Returns localY as an unsigned byte, so -56 reads back as 200.
            return localY & 0xFF;
        }

        public int offsetX() {
            return localX;
        }

        public int offsetY() {
            return localY;
        }
    }

    public record EnemyInfo(int index, List<Integer> values) {
        public EnemyInfo {
            index = Math.max(0, index);
            // Stores an immutable copy; null becomes an empty list.
            values = values == null ? List.of() : List.copyOf(values);
        }

        public int value(int index) {
            // Out-of-range indices return 0 instead of throwing.
            return index >= 0 && index < values.size() ? values.get(index) : 0;
        }
    }

    /**
     * The extra accessors below return the same components under second names, e.g. btId() returns
     * targetId.
     */
    public record ObjectInfo(int targetId, int variant, int unknown03, int unknown04, int unknown05,
            int defaultScriptId, int aliasId) {
        public int btId() {
            return targetId;
        }

        public int variantFlag() {
            return unknown03;
        }

        public int shape() {
            return unknown04;
        }

        public int subShape() {
            return unknown05;
        }

        public int echoBtId() {
            return defaultScriptId;
        }
    }

    public record MapInfo(int index, int group, int number, int variant, int environmentMode, int category) {
        /**
         * Inverse of MAP_NAME: group 12, number 34, variant 1 gives "m012_034b"; variant 0xFF adds
         * no letter.
         */
        public String stem() {
            String variantText = variant == 0xFF ? "" : String.valueOf((char) ('a' + variant));
            return String.format(Locale.ROOT, "m%03d_%03d%s", group, number, variantText);
        }
    }

    /**
     * off is where the tag sits, the count is the u32 at off+4, records start at off+8, and
     * nextOff is the exclusive end.
     */
    private record Section(int off, int count, int nextOff) {
        int bodyOffset() {
            return off + 8;
        }

        int bodySize() {
            return Math.max(0, nextOff - bodyOffset());
        }
    }

    private int recordOffset(Section section, int index, int size) {
        // Returns -1 for a missing section, an index outside the count, or a record that would run
        // past the section end or the array.
        if (section == null || index < 0 || index >= section.count()) {
            return -1;
        }
        int offset = section.bodyOffset() + index * size;
        int end = Math.min(data.length, section.nextOff());
        // A negative offset from int overflow of index * size is rejected by the first comparison.
        return offset < section.bodyOffset() || offset + size > end ? -1 : offset;
    }

    private static byte[] readMaybeHex(Path path) throws IOException {
        byte[] raw = Files.readAllBytes(path);
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        // A binary file that is not named .txt and starts with FLID is used as is; anything else
        // is tried as hex text.
        if (!name.endsWith(".txt") && startsWith(raw, "FLID")) {
            return raw;
        }
        StringBuilder hex = new StringBuilder(raw.length);
        for (byte value : raw) {
            char c = (char) (value & 0xFF);
            // Whitespace is skipped, so dumps split by spaces or line breaks still decode.
            if (Character.isWhitespace(c)) {
                continue;
            }
            // Any non-hex character means the file is not a hex dump, so the raw bytes are
            // returned.
            if (Character.digit(c, 16) < 0) {
                return raw;
            }
            hex.append(c);
        }
        // An empty or odd-length digit string cannot form whole bytes, so the raw bytes are
        // returned.
        if (hex.length() == 0 || (hex.length() & 1) != 0) {
            return raw;
        }
        byte[] decoded = new byte[hex.length() / 2];
        for (int i = 0; i < decoded.length; i++) {
            // Two digits form one byte, high nibble first: "4A" gives 0x4A.
            decoded[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return decoded;
    }

    private static Map<String, Section> sections(byte[] data) {
        LinkedHashMap<String, Section> result = new LinkedHashMap<>();
        if (data == null || data.length < 8) {
            return result;
        }
        int[] offsets = new int[4];
        // The header holds four u32 section offsets at 0x08..0x14 and the file end at 0x18, so it
        // needs at least 0x1C bytes.
        if (startsWith(data, "FLID") && data.length >= 0x1C) {
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = u32(data, 0x08 + i * 4);
            }
            int fileEnd = u32(data, 0x18);
            if (fileEnd <= 0 || fileEnd > data.length) {
                fileEnd = data.length;
            }
            for (int offset : offsets) {
                // Offsets need not be sorted; each section ends at the smallest later offset, or
                // at the file end.
                addSection(result, data, offset, nextOffset(offsets, offset, fileEnd));
            }
        }
        // A tag not found through the header is located at its first occurrence, ending at the
        // nearest later occurrence of any other tag.
        for (String tag : List.of("ENMY", "TOBJ", "NPC", "MAP")) {
            if (result.containsKey(tag)) {
                continue;
            }
            int offset = indexOf(data, tag);
            if (offset >= 0) {
                int end = data.length;
                for (String other : List.of("ENMY", "TOBJ", "NPC", "MAP")) {
                    int next = indexOf(data, other);
                    if (next > offset) {
                        end = Math.min(end, next);
                    }
                }
                addSection(result, data, offset, end);
            }
        }
        return Map.copyOf(result);
    }

    private static void addSection(Map<String, Section> result, byte[] data, int offset, int end) {
        // A section needs at least 8 bytes: a 4-byte tag and a 4-byte count.
        if (offset < 0 || offset + 8 > data.length) {
            return;
        }
        // tag() stops at a zero byte, so "NPC" followed by a zero byte reads as "NPC".
        String tag = tag(data, offset);
        if (tag.isEmpty()) {
            return;
        }
        int count = u32(data, offset + 4);
        // The end is clamped to the array length but never placed before the record body.
        int safeEnd = Math.max(offset + 8, Math.min(data.length, end));
        // The first section found for a tag wins; a negative count is stored as 0.
        result.putIfAbsent(tag, new Section(offset, Math.max(0, count), safeEnd));
    }

    private static int nextOffset(int[] offsets, int current, int end) {
        int next = end;
        for (int offset : offsets) {
            if (offset > current && offset < next) {
                next = offset;
            }
        }
        return next;
    }

    private static int indexOf(byte[] data, String ascii) {
        byte[] needle = ascii.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i <= data.length - needle.length; i++) {
            boolean ok = true;
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }

    private static String tag(byte[] data, int offset) {
        StringBuilder out = new StringBuilder(4);
        for (int i = 0; i < 4 && offset + i < data.length; i++) {
            int value = data[offset + i] & 0xFF;
            if (value == 0) {
                break;
            }
            // A non-printable byte means this is not a tag, and the empty string makes addSection
            // skip it.
            if (value < 0x20 || value > 0x7E) {
                return "";
            }
            out.append((char) value);
        }
        return out.toString();
    }

    private static boolean startsWith(byte[] data, String ascii) {
        byte[] expected = ascii.getBytes(StandardCharsets.US_ASCII);
        if (data == null || data.length < expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (data[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    private static int u8(byte[] data, int offset) {
        return offset < 0 || offset >= data.length ? 0 : data[offset] & 0xFF;
    }

    private static int s8(byte[] data, int offset) {
        return offset < 0 || offset >= data.length ? 0 : data[offset];
    }

    private static int u16(byte[] data, int offset) {
        // Out-of-range reads return 0; bytes 0x34 0x12 read as 0x1234.
        if (offset < 0 || offset + 1 >= data.length) {
            return 0;
        }
        return u8(data, offset) | (u8(data, offset + 1) << 8);
    }

    private static int u32(byte[] data, int offset) {
        if (offset < 0 || offset + 3 >= data.length) {
            return 0;
        }
        // A value with the top bit set comes back negative, which the offset checks treat as out
        // of range.
        return u8(data, offset)
                | (u8(data, offset + 1) << 8)
                | (u8(data, offset + 2) << 16)
                | (u8(data, offset + 3) << 24);
    }

    /**
     * No bounds check; callers pass offsets already checked by recordOffset or inside the grown
     * buffer.
     */
    private static void putU16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    private static void putU32(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }
}
