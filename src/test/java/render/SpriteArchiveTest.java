/*
 * Checks SpriteArchive's indexing of NPC and target folders by the numbers in file names and its
 * choice between the t and BT archive forms. It also checks NpcRenderer and ObjectRenderer drawing
 * placements with those archives and FieldDataTables, and NpcSpriteDecoder reading stills from
 * archives whose member names are wrapped or whose cells are 256-colour. writeRom lays out the
 * folders each test reads, and its flag decides whether the object test takes the t archive or
 * falls back to BT.
 */
package render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixture.TestRom;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpriteArchiveTest {
    @TempDir
    Path dir;

    /** Writes npc/ (LZ-compressed n001 and a stray file), target/ (t, bt and a stray file) and field data. */
    private FieldDataTables writeRom(final boolean withFieldTarget) throws IOException {
        Files.createDirectories(dir.resolve("npc"));
        Files.createDirectories(dir.resolve("target"));
        // The NPC archive is stored LZ10-compressed, so indexing and drawing must accept
        // compressed archives.
        Files.write(dir.resolve("npc/n001.narc"), Lz.compressLz10(TestRom.npcArchive()));
        Files.write(dir.resolve("npc/notes.txt"), new byte[] {1});
        if (withFieldTarget) Files.write(dir.resolve("target/t005_01.narc"), TestRom.targetArchive());
        Files.write(dir.resolve("target/BT5-1.narc"), TestRom.targetArchive());
        Files.write(dir.resolve("target/other.bin"), new byte[] {1});
        Files.write(dir.resolve("fielddata.bin"), TestRom.fieldData());
        // The tables come from the fielddata.bin written beside the folders. Both renderers
        // receive them to look up what each placement draws.
        return FieldDataTables.load(dir.resolve("fielddata.bin"));
    }

    private static int colourAt(final BufferedImage canvas, final int x, final int y) {
        // Drops alpha so that only the RGB colour is compared.
        return canvas.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void mapLayersDrawTheirNpcAndObjectSpritesFromTheIndexedFolders() throws IOException {
        FieldDataTables tables = writeRom(true);
        BufferedImage canvas = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        // The NPC sits at (8,16) and the object at (24,16), far enough apart that their 8x8
        // sprites do not overlap.
        byte[] npcs = NpcEditorBackend.buildLayer(List.of(
                new NpcRenderer.NpcPlacement(8, 16, 0, NpcRenderer.INITIAL_ENABLED, TestRom.NPC_ID, 0, 0)));
        byte[] objects = ObjectEditorBackend.buildLayer(List.of(
                new ObjectRenderer.ObjectPlacement(24, 16, 0, TestRom.OBJECT_DEFINITION, 0, 0)));
        StringBuilder log = new StringBuilder();

        // Each renderer returns the number of placements it drew, which is one apiece here.
        assertEquals(1, NpcRenderer.render(npcs, dir.resolve("npc"), tables, canvas, log), log::toString);
        assertEquals(1, ObjectRenderer.render(objects, dir.resolve("target"), tables, canvas, log), log::toString);
        // Each 8x8 sprite sits above and around its placement point.
        assertEquals(TestRom.SPRITE_RGB, colourAt(canvas, 4, 8));
        assertEquals(TestRom.SPRITE_RGB, colourAt(canvas, 11, 15));
        // Alpha 0 at the placement point shows that the sprite ends just above it.
        assertEquals(0, canvas.getRGB(8, 16) >>> 24);
        // The object at x 24 spans x 20..27 on the same rows.
        assertEquals(TestRom.SPRITE_RGB, colourAt(canvas, 20, 8));
        assertEquals(TestRom.SPRITE_RGB, colourAt(canvas, 27, 15));
        // With t005_01.narc present, the object is drawn without the BT fallback.
        assertFalse(log.toString().contains("fallback"), log::toString);
    }

    @Test
    void foldersAreIndexedByTheNumbersInTheirNames() throws IOException {
        writeRom(true);
        // notes.txt has no number in its name, so n001.narc is the only indexed file.
        Map<Integer, Path> npcs = SpriteArchive.indexNpcFolder(dir.resolve("npc"));
        assertEquals(Map.of(1, dir.resolve("npc/n001.narc")), npcs);
        Map<Integer, List<Path>> targets = SpriteArchive.indexTargetFolder(dir.resolve("target"));
        // Both forms share target id 5 and are grouped in one list, BT5-1 first.
        assertEquals(Map.of(5, List.of(dir.resolve("target/BT5-1.narc"), dir.resolve("target/t005_01.narc"))),
                targets);

        Path shortForm = dir.resolve("target/BT5-1.narc");
        // The short form "BT5-1" gives id 5 and variant 1, and a name without the pattern gives -1
        // for both.
        assertEquals(5, SpriteArchive.targetId(shortForm));
        assertEquals(1, SpriteArchive.targetVariant(shortForm));
        assertEquals(-1, SpriteArchive.targetId(dir.resolve("target/other.bin")));
        assertEquals(-1, SpriteArchive.targetVariant(dir.resolve("target/other.bin")));

        // For the same id and variant, fieldTargetArchive picks the t-form file and
        // targetObjectArchive picks the BT form.
        assertEquals(Optional.of(dir.resolve("target/t005_01.narc")), SpriteArchive.fieldTargetArchive(targets, 5, 1));
        assertEquals(Optional.of(shortForm), SpriteArchive.targetObjectArchive(targets, 5, 1));
        assertEquals(Optional.empty(), SpriteArchive.fieldTargetArchive(targets, 5, 0));
        assertEquals(Optional.empty(), SpriteArchive.targetObjectArchive(targets, 4, 1));

        // A missing folder yields an empty index rather than an exception.
        assertTrue(SpriteArchive.indexNpcFolder(dir.resolve("missing")).isEmpty());
        assertTrue(SpriteArchive.indexTargetFolder(dir.resolve("missing")).isEmpty());
    }

    @Test
    void objectWithoutFieldTargetArchiveFallsBackToTargetObjectArchive() throws IOException {
        // Writes the tree without t005_01.narc, so only the BT archive remains for target 5.
        FieldDataTables tables = writeRom(false);
        Map<Integer, List<Path>> targets = SpriteArchive.indexTargetFolder(dir.resolve("target"));
        assertEquals(Optional.empty(), SpriteArchive.fieldTargetArchive(targets, 5, 1));

        BufferedImage canvas = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        byte[] objects = ObjectEditorBackend.buildLayer(List.of(
                new ObjectRenderer.ObjectPlacement(8, 8, 0, TestRom.OBJECT_DEFINITION, 0, 0)));
        StringBuilder log = new StringBuilder();
        // The object is still drawn, from the BT archive, and the log counts one fallback.
        assertEquals(1, ObjectRenderer.render(objects, dir.resolve("target"), tables, canvas, log), log::toString);
        assertTrue(log.toString().contains("targetOBJ fallback: 1"), log::toString);
        // At (8,8) the sprite spans x 4..11 and y 0..7, so (4,0) is its top-left pixel.
        assertEquals(TestRom.SPRITE_RGB, colourAt(canvas, 4, 0));
    }

    @Test
    void npcMembersUnderTwoWrapperExtensionsAndWith256ColourPiecesStillDraw() throws IOException {
        // Builds two copies of the NPC archive: one with every member name suffixed ".lz.bin", and
        // one whose cell is flagged 256-colour.
        Map<String, byte[]> wrapped = new LinkedHashMap<>();
        Map<String, byte[]> fullColour = new LinkedHashMap<>();
        for (NarcArchive.Entry entry : NarcArchive.parseEntries(TestRom.npcArchive())) {
            wrapped.put(entry.name() + ".lz.bin", entry.data());
            byte[] data = entry.data().clone();
            // Bit 13 of the cell's one piece's attr0 marks it 256-colour.
            if (entry.name().endsWith(".ncer")) data[57] |= 0x20;
            fullColour.put(entry.name(), data);
        }
        Files.write(dir.resolve("wrapped.narc"), TestRom.namedNarc(wrapped));
        Files.write(dir.resolve("full.narc"), TestRom.namedNarc(fullColour));

        for (String archive : List.of("wrapped.narc", "full.narc")) {
            // Each variant must still decode a still sprite whose top-left pixel is the fixture
            // colour.
            Optional<Sprite> sprite = NpcSpriteDecoder.decodeStill(dir.resolve(archive), 0);
            assertTrue(sprite.isPresent(), archive);
            assertEquals(TestRom.SPRITE_RGB, colourAt(sprite.get().image(), 0, 0), archive);
        }
    }
}
