package load;

import static render.BinaryUtil.putU32;
import static render.BinaryUtil.u16;
import static render.BinaryUtil.u32;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads and rebuilds the file system (NitroFS) of a DS ROM. Extracted files sit under
 * outDir/data/, so "data/…" is both their path on disk relative to outDir and the path RomSaver
 * takes.
 */
public final class RomExtractor {

    private static final int HEADER_SIZE = 0x200;
    /** Moved files start on this boundary, as the files in a DS ROM do. */
    private static final int FILE_ALIGN = 0x200;
    /** The same name form FieldDataTables.mapIndexFor and MapInfo.stem use, plus the ending. */
    private static final Pattern MAP_FILE = Pattern.compile("(?i)^(m\\d{3}_\\d{3}[a-z]?)\\.(dat|lz)$");
    /** MapData asks for the locations once per map, so the walk is done once per folder. */
    private static final Map<Path, Locations> LOCATIONS = new ConcurrentHashMap<>();

    private RomExtractor() {
    }

    /** romRoot is the extracted folder that holds data/. */
    public record MapPair(String name, Path datPath, Path romRoot) {
    }

    /** Each entry is null where the extracted ROM has none. */
    public record Locations(Path pokeObjFolder, Path npcFolder, Path targetFolder, Path fieldDataPath) {
    }

    public record BuildResult(boolean success, String message) {
    }

    /** fileIds maps each "data/…" path to its allocation-table index, in table walk order. */
    private record FileSystem(int fatOffset, Map<String, Integer> fileIds) {
    }

    /**
     * Writes the ROM's file system under outDir/data/ and returns outDir. The whole file system
     * is checked before the first file is written, so a non-DS-ROM leaves nothing behind.
     */
    public static Path extract(final Path rom, final Path outDir) throws IOException {
        byte[] data = Files.readAllBytes(rom);
        FileSystem fs = RomExtractor.parse(data, rom.getFileName().toString());
        // Drops the cached locations for this folder, so they are searched again after new files
        // are written.
        LOCATIONS.remove(outDir.toAbsolutePath().normalize());
        for (Map.Entry<String, Integer> entry : fs.fileIds().entrySet()) {
            Path target = outDir.resolve(entry.getKey());
            Files.createDirectories(target.getParent());
            // Each allocation entry is 8 bytes: start, then end, which is exclusive.
            int fat = fs.fatOffset() + entry.getValue() * 8;
            Files.write(target, Arrays.copyOfRange(data, u32(data, fat), u32(data, fat + 4)));
        }
        return outDir;
    }

    /** One pair per map file under data/, in name order. */
    public static List<MapPair> listMaps(final Path romRoot) throws IOException {
        Path dataDir = romRoot.resolve("data");
        if (!Files.isDirectory(dataDir)) {
            return List.of();
        }
        List<MapPair> maps = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dataDir)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Matcher matcher = MAP_FILE.matcher(path.getFileName().toString());
                if (matcher.matches() && Files.isRegularFile(path)) {
                    maps.add(new MapPair(matcher.group(1), path, romRoot));
                }
            }
        }
        // The same stem as .dat and .lz gives two pairs, ordered by path.
        maps.sort(Comparator.comparing(MapPair::name).thenComparing(pair -> pair.datPath().toString()));
        return maps;
    }

    /**
     * The folders named pokeobj, npc and target in any case, and the file that begins with
     * "FLID", anywhere under data/. The shallowest match wins, then name order, so the answer
     * does not depend on the order the disk lists folders in.
     */
    public static Locations locations(final Path romRoot) {
        // Keyed by the absolute normalized path, so relative and absolute forms share one entry.
        return LOCATIONS.computeIfAbsent(romRoot.toAbsolutePath().normalize(), RomExtractor::findLocations);
    }

    private static Locations findLocations(final Path romRoot) {
        Path dataDir = romRoot.resolve("data");
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dataDir)) {
            paths = walk.filter(path -> !path.equals(dataDir))
                    .sorted(Comparator.comparingInt(Path::getNameCount).thenComparing(Path::toString))
                    .collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            // A failed walk gives all-null locations, and that result is cached like any other.
            return new Locations(null, null, null, null);
        }
        Path pokeObj = null;
        Path npc = null;
        Path target = null;
        Path fieldData = null;
        for (Path path : paths) {
            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
            if (Files.isDirectory(path)) {
                if (pokeObj == null && name.equals("pokeobj")) {
                    pokeObj = path;
                } else if (npc == null && name.equals("npc")) {
                    npc = path;
                } else if (target == null && name.equals("target")) {
                    target = path;
                }
            } else if (fieldData == null && RomExtractor.startsWithFlid(path)) {
                fieldData = path;
            }
        }
        return new Locations(pokeObj, npc, target, fieldData);
    }

    private static boolean startsWithFlid(final Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // readNBytes returns fewer bytes for a short file, so files under 4 bytes never match.
            return Arrays.equals(in.readNBytes(4), "FLID".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the header's name and allocation tables (FNT at 0x40/0x44, FAT at 0x48/0x4C) and
     * walks the directory tree from the root (id 0xF000). Throws on anything out of range, so a
     * file that is not a DS ROM is refused before any use.
     */
    private static FileSystem parse(final byte[] rom, final String label) throws IOException {
        if (rom.length < HEADER_SIZE) {
            throw RomExtractor.notRom(label, "it is smaller than a ROM header");
        }
        long fntOffset = Integer.toUnsignedLong(u32(rom, 0x40));
        long fntSize = Integer.toUnsignedLong(u32(rom, 0x44));
        long fatOffset = Integer.toUnsignedLong(u32(rom, 0x48));
        long fatSize = Integer.toUnsignedLong(u32(rom, 0x4C));
        // The arithmetic is done in long, so a huge offset plus size cannot wrap past the length
        // check. The 8 bytes are the root's own entry.
        if (fntSize < 8 || fntOffset < HEADER_SIZE || fntOffset + fntSize > rom.length) {
            throw RomExtractor.notRom(label, "its file name table lies outside the file");
        }
        if (fatSize % 8 != 0 || fatOffset < HEADER_SIZE || fatOffset + fatSize > rom.length) {
            throw RomExtractor.notRom(label, "its file allocation table lies outside the file");
        }
        int fnt = (int) fntOffset;
        int fileCount = (int) (fatSize / 8);
        // The root's parent field holds the number of directories.
        int dirCount = u16(rom, fnt + 6);
        // The main table holds 8 bytes per directory, so dirCount entries must fit in fntSize.
        if (dirCount == 0 || dirCount > 0x1000 || dirCount * 8L > fntSize) {
            throw RomExtractor.notRom(label, "its file name table is inconsistent");
        }
        Map<String, Integer> fileIds = new LinkedHashMap<>();
        RomExtractor.walkDir(rom, fnt, (int) fntSize, 0, "data", dirCount, fileIds, label);
        // Every file's range is checked here, so extract and build can use the table without
        // further bounds checks.
        for (int id : fileIds.values()) {
            if (id >= fileCount) {
                throw RomExtractor.notRom(label, "a file has no entry in its allocation table");
            }
            long start = Integer.toUnsignedLong(u32(rom, (int) fatOffset + id * 8));
            long end = Integer.toUnsignedLong(u32(rom, (int) fatOffset + id * 8 + 4));
            if (start > end || end > rom.length) {
                throw RomExtractor.notRom(label, "a file lies outside the ROM");
            }
        }
        return new FileSystem((int) fatOffset, fileIds);
    }

    /**
     * A directory's sub-table lists its entries: a length byte (bit 7 set for a folder), the
     * name, and for a folder its u16 id. Its files take consecutive ids from the directory's
     * first file id.
     */
    private static void walkDir(final byte[] rom, final int fnt, final int fntSize, final int dir,
                                final String prefix, final int dirCount, final Map<String, Integer> fileIds,
                                final String label) throws IOException {
        // The u32 at dir*8 is the sub-table offset from the table start. It is capped at fntSize,
        // so a bad offset lands on end and is refused below.
        int pos = fnt + (int) Math.min(Integer.toUnsignedLong(u32(rom, fnt + dir * 8)), fntSize);
        int fileId = u16(rom, fnt + dir * 8 + 4);
        int end = fnt + fntSize;
        while (true) {
            if (pos >= end) {
                throw RomExtractor.notRom(label, "its file name table is inconsistent");
            }
            int kind = rom[pos++] & 0xFF;
            if (kind == 0) {
                return;
            }
            int length = kind & 0x7F;
            boolean folder = kind >= 0x80;
            // A name must be 1..127 bytes, and a folder needs 2 more bytes for its id.
            if (length == 0 || pos + length + (folder ? 2 : 0) > end) {
                throw RomExtractor.notRom(label, "its file name table is inconsistent");
            }
            // ISO-8859-1 maps each byte to exactly one char.
            String name = new String(rom, pos, length, StandardCharsets.ISO_8859_1);
            pos += length;
            String path = prefix + "/" + name;
            if (folder) {
                int sub = u16(rom, pos) - 0xF000;
                pos += 2;
                // Folder ids are 0xF000 plus the directory number. Values ≤ 0 reject the root and
                // ids below 0xF000.
                if (sub <= 0 || sub >= dirCount) {
                    throw RomExtractor.notRom(label, "its file name table is inconsistent");
                }
                RomExtractor.walkDir(rom, fnt, fntSize, sub, path, dirCount, fileIds, label);
            } else {
                fileIds.put(path, fileId++);
            }
        }
    }

    private static IOException notRom(final String label, final String reason) {
        return new IOException(label + " is not a DS ROM: " + reason + ".");
    }

    /** CRC-16 (poly 0xA001, init 0xFFFF) as the header stores it at 0x15E over 0x000-0x15D. */
    private static int crc16(final byte[] data, final int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // The reflected form of the 0x8005 polynomial, processing the low bit first.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Collects replacement files and writes them into a copy of the original ROM. */
    public static final class RomSaver {
        private final Path originalRom;
        private final Map<String, byte[]> queued = new LinkedHashMap<>();
        private byte[] rom;
        private FileSystem fs;

        public RomSaver(final Path originalRom) {
            this.originalRom = originalRom;
            try {
                byte[] data = Files.readAllBytes(originalRom);
                this.fs = RomExtractor.parse(data, originalRom.getFileName().toString());
                this.rom = data;
            } catch (IOException | RuntimeException e) {
                this.rom = null;
                this.fs = null;
            }
        }

        public boolean ready() {
            return this.rom != null;
        }

        /** romPath is "data/…"; a later call for the same path replaces the earlier one. */
        public void queueFile(final String romPath, final byte[] data) {
            // Backslashes become slashes to match the "data/…" keys. The data is cloned so later
            // changes to the caller's array do not alter the queue.
            this.queued.put(romPath.replace('\\', '/'), data.clone());
        }

        /**
         * A replacement that fits its old slot is written in place; a larger one moves to the end
         * of the ROM. The original file is never written.
         */
        public BuildResult build(final Path outputRom) {
            if (!this.ready()) {
                return new BuildResult(false, "The original ROM could not be read as a DS ROM.");
            }
            if (this.originalRom.toAbsolutePath().normalize().equals(outputRom.toAbsolutePath().normalize())) {
                return new BuildResult(false, "The original ROM will not be overwritten.");
            }
            // All paths are checked before anything changes, so one unknown path writes nothing.
            for (String path : this.queued.keySet()) {
                if (!this.fs.fileIds().containsKey(path)) {
                    return new BuildResult(false, "The ROM holds no file " + path + ".");
                }
            }
            // The ROM read at construction is left untouched, so build can run again.
            byte[] out = this.rom.clone();
            long romSize = Integer.toUnsignedLong(u32(out, 0x80));
            for (Map.Entry<String, byte[]> entry : this.queued.entrySet()) {
                byte[] data = entry.getValue();
                int fat = this.fs.fatOffset() + this.fs.fileIds().get(entry.getKey()) * 8;
                int start = u32(out, fat);
                int end = u32(out, fat + 4);
                if (data.length > end - start) {
                    // Past everything the original file holds, which may include padding or a
                    // signature after the used size.
                    int oldLength = out.length;
                    // Rounds the old length up to FILE_ALIGN, e.g. 0x1234 becomes 0x1400.
                    start = (oldLength + FILE_ALIGN - 1) / FILE_ALIGN * FILE_ALIGN;
                    out = Arrays.copyOf(out, start + data.length);
                    // The gap before the moved file is filled with 0xFF.
                    Arrays.fill(out, oldLength, start, (byte) 0xFF);
                } else {
                    // The unused tail of the old slot is filled with 0xFF. A file of the same size
                    // stays in place.
                    Arrays.fill(out, start + data.length, end, (byte) 0xFF);
                }
                System.arraycopy(data, 0, out, start, data.length);
                putU32(out, fat, start);
                putU32(out, fat + 4, start + data.length);
                // The header's used size at 0x80 only ever grows.
                romSize = Math.max(romSize, start + data.length);
            }
            putU32(out, 0x80, (int) romSize);
            // Computed after 0x80 is updated, since 0x80 lies inside the checked range.
            int crc = RomExtractor.crc16(out, 0x15E);
            out[0x15E] = (byte) crc;
            out[0x15F] = (byte) (crc >>> 8);
            try {
                Files.write(outputRom, out);
            } catch (IOException | RuntimeException e) {
                return new BuildResult(false, "Could not write " + outputRom.getFileName() + ": " + e.getMessage());
            }
            return new BuildResult(true, "Wrote " + outputRom.getFileName() + " with " + this.queued.size()
                    + " replaced files.");
        }
    }
}
