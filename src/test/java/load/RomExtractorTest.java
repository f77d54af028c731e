/*
 * Checks that RomExtractor unpacks a DS ROM built by TestRom into a data/ tree, lists the map
 * files, finds the sprite and field-data folders, and that RomSaver rebuilds the ROM with queued
 * replacements. files() is the shared table of paths and contents. It is packed into a ROM, and
 * extraction is checked against it file for file. The rebuild tests re-extract the output and
 * compare it to an edited copy of the table, then check header fields. They also confirm that
 * failed builds and non-ROM inputs leave no output and do not alter the input.
 */
package load;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fixture.TestRom;

class RomExtractorTest {

    @TempDir
    Path dir;

    /**
     * Kept in insertion order. Only M003_010.DAT, m001_001.dat and m002_004a.lz come back from
     * listMaps; m004_001.bin and m005_01.dat are not listed, and z.bin is an empty file at the top
     * level.
     */
    private static Map<String, byte[]> files() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Must be extracted byte for byte like every other entry, so extract writes .lz files as
        // stored, without decompressing them.
        files.put("field/map/m002_004a.lz", new byte[] {0x10, 4, 0, 0, 0, 1, 2, 3, 4});
        files.put("field/map/m001_001.dat", bytes(40, 1));
        files.put("field/map/M003_010.DAT", bytes(8, 2));
        files.put("field/map/m004_001.bin", bytes(8, 3));
        files.put("field/map/m005_01.dat", bytes(8, 4));
        files.put("field/NPC/n001.narc", bytes(24, 5));
        files.put("field/deep/target/t005_01.narc", bytes(12, 6));
        files.put("field/fielddata.bin", "FLID....".getBytes(StandardCharsets.US_ASCII));
        files.put("param/PokeID.bin", bytes(30, 7));
        files.put("z.bin", new byte[0]);
        return files;
    }

    /**
     * Fills byte i with seed*31+i truncated to a byte, so seed 1 gives 31, 32, 33 and no two seeds
     * start alike.
     */
    private static byte[] bytes(final int length, final int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (seed * 31 + i);
        }
        return data;
    }

    /**
     * The count check catches stray extra files, which the per-file byte comparison alone would
     * miss.
     */
    private static void assertExtracted(final Path root, final Map<String, byte[]> expected) throws IOException {
        try (var walk = Files.walk(root.resolve("data"))) {
            assertEquals(expected.size(), walk.filter(Files::isRegularFile).count());
        }
        for (Map.Entry<String, byte[]> file : expected.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(root.resolve("data/" + file.getKey())), file.getKey());
        }
    }

    @Test
    void extractWritesNestedFilesListsMapsAndFindsLocations() throws IOException {
        Path rom = Files.write(this.dir.resolve("in.nds"), TestRom.buildRom(files()));
        // extract returns the root it created, and the ROM's files sit under root/data.
        Path root = RomExtractor.extract(rom, this.dir.resolve("out"));
        assertExtracted(root, files());

        List<RomExtractor.MapPair> maps = RomExtractor.listMaps(root);
        // Names lose their extension. Uppercase "M003_010" sorts before the lowercase names, as in
        // plain String order.
        assertEquals(List.of("M003_010", "m001_001", "m002_004a"), maps.stream().map(RomExtractor.MapPair::name).toList());
        assertEquals(root.resolve("data/field/map/m002_004a.lz"), maps.get(2).datPath());
        assertEquals(root, maps.get(0).romRoot());

        RomExtractor.Locations where = RomExtractor.locations(root);
        // The table has no pokeobj folder, so the lookup is null rather than an invalid path.
        assertNull(where.pokeObjFolder());
        assertEquals(root.resolve("data/field/NPC"), where.npcFolder());
        // The target folder is found even though it lies two levels below field.
        assertEquals(root.resolve("data/field/deep/target"), where.targetFolder());
        assertEquals(root.resolve("data/field/fielddata.bin"), where.fieldDataPath());
    }

    @Test
    void rebuiltRomHoldsGrownAndShrunkFilesAndKeepsTheRest() throws IOException {
        byte[] original = TestRom.buildRom(files());
        Path rom = Files.write(this.dir.resolve("in.nds"), original);
        // The replacements grow m001_001.dat from 40 to 700 bytes and shrink PokeID.bin from 30 to
        // 3, exercising both directions of resizing.
        byte[] grown = bytes(700, 9);
        byte[] shrunk = bytes(3, 8);
        RomExtractor.RomSaver saver = new RomExtractor.RomSaver(rom);
        assertTrue(saver.ready());
        // Queued paths are relative to the ROM root and include the data/ prefix.
        saver.queueFile("data/field/map/m001_001.dat", grown);
        saver.queueFile("data/param/PokeID.bin", shrunk);

        Path out = this.dir.resolve("out.nds");
        RomExtractor.BuildResult result = saver.build(out);
        assertTrue(result.success(), result.message());
        // Building writes only to the output path, and the input ROM must be byte-for-byte
        // unchanged.
        assertArrayEquals(original, Files.readAllBytes(rom));

        Map<String, byte[]> expected = files();
        expected.put("field/map/m001_001.dat", grown);
        expected.put("param/PokeID.bin", shrunk);
        assertExtracted(RomExtractor.extract(out, this.dir.resolve("again")), expected);

        byte[] built = Files.readAllBytes(out);
        ByteBuffer header = ByteBuffer.wrap(built).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian word at 0x80 must equal the new file length, which changes when the
        // files are resized.
        assertEquals(built.length, header.getInt(0x80));
        // The short is masked to 16 bits because getShort is signed, and it must match the CRC
        // that TestRom computes over the rebuilt header.
        assertEquals(TestRom.headerCrc(built), header.getShort(0x15E) & 0xFFFF);
        // The header's first 0x80 bytes must be unchanged by the rebuild.
        assertArrayEquals(java.util.Arrays.copyOf(original, 0x80), java.util.Arrays.copyOf(built, 0x80));
    }

    @Test
    void buildRefusesUnknownPathAndTheOriginalRom() throws IOException {
        byte[] original = TestRom.buildRom(files());
        Path rom = Files.write(this.dir.resolve("in.nds"), original);
        RomExtractor.RomSaver saver = new RomExtractor.RomSaver(rom);
        // Queues a path that is not in the ROM. The failure message must name it, and no output
        // file may be created.
        saver.queueFile("data/field/map/m009_009.dat", new byte[4]);
        RomExtractor.BuildResult result = saver.build(this.dir.resolve("out.nds"));
        assertFalse(result.success());
        assertTrue(result.message().contains("data/field/map/m009_009.dat"), result.message());
        assertFalse(Files.exists(this.dir.resolve("out.nds")));

        RomExtractor.RomSaver same = new RomExtractor.RomSaver(rom);
        same.queueFile("data/z.bin", new byte[4]);
        // "sub/../in.nds" points at the input ROM once ".." is applied, and build must refuse it
        // and leave the input untouched.
        assertFalse(same.build(this.dir.resolve("sub/../in.nds")).success());
        assertArrayEquals(original, Files.readAllBytes(rom));
    }

    @Test
    void nonRomGivesClearMessageAndWritesNothing() throws IOException {
        Path small = Files.write(this.dir.resolve("small.bin"), "hello".getBytes(StandardCharsets.US_ASCII));
        byte[] badTable = TestRom.buildRom(files());
        // Overwrites the header words at 0x48 and 0x4C in an otherwise valid ROM, so the input
        // fails ROM checks despite having a header.
        ByteBuffer.wrap(badTable).order(ByteOrder.LITTLE_ENDIAN).putInt(0x48, badTable.length - 8).putInt(0x4C, 16);
        Path bad = Files.write(this.dir.resolve("bad.nds"), badTable);
        for (Path file : List.of(small, bad)) {
            Path out = this.dir.resolve("out-" + file.getFileName());
            // Both the short file and the damaged ROM must fail with the same message, create no
            // output folder and leave RomSaver not ready.
            IOException e = assertThrows(IOException.class, () -> RomExtractor.extract(file, out));
            assertTrue(e.getMessage().contains("is not a DS ROM"), e.getMessage());
            assertFalse(Files.exists(out));
            assertFalse(new RomExtractor.RomSaver(file).ready());
        }
    }
}
