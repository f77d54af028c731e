package gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fixture.TestRom;
import load.MapData;
import load.PokemonRandomizer;
import load.RomExtractor;
import render.FieldDataTables;
import render.NpcEditorBackend;
import render.NpcRenderer;
import render.ObjectEditorBackend;
import render.ObjectRenderer;
import render.PokemonRenderer;

class AppTest {

    @TempDir
    Path dir;

    /** Every App call goes through the event thread, as the window's buttons do. */
    private static <T> T edt(final Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    private static void edt(final Runnable work) throws Exception {
        edt(Executors.callable(work));
    }

    private App open(final Path rom) throws Exception {
        App app = edt(App::new);
        assertTrue(edt(() -> app.openRom(rom)));
        return app;
    }

    /** m001_001: the fixture's map with an NPC, an object and a Pokémon. */
    private static RomExtractor.MapPair firstMap(final App app) {
        assertEquals(List.of("m001_001", "m002_004a"),
                Collections.list(app.mapModel.elements()).stream().map(RomExtractor.MapPair::name).toList());
        return app.mapModel.get(0);
    }

    private static MapData.Layer layer(final MapData map, final int type) {
        return map.layers().stream().filter(layer -> layer.type() == type).findFirst().orElseThrow();
    }

    private static boolean same(final BufferedImage a, final BufferedImage b) {
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && java.util.Arrays.equals(
                a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
                b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
    }

    @Test
    void opensRomListsMapsAndRendersEachToggleAndPlays() throws Exception {
        Path rom = TestRom.writeRom(this.dir);
        App app = this.open(rom);
        assertTrue(Files.isDirectory(this.dir.resolve(rom.getFileName().toString().replace(".nds", "_extracted"))));
        RomExtractor.MapPair pair = firstMap(app);
        edt(() -> app.selectMap(pair));
        BufferedImage all = app.canvas.image;
        // Each placement kind is drawn: hiding it changes the picture, showing it again restores it.
        List<BiConsumer<App, Boolean>> toggles = List.of(App::setShowPokemon, App::setShowNpc, App::setShowObjects);
        for (BiConsumer<App, Boolean> toggle : toggles) {
            edt(() -> toggle.accept(app, false));
            assertFalse(same(all, app.canvas.image));
            edt(() -> toggle.accept(app, true));
            assertTrue(same(all, app.canvas.image));
        }
        for (BiConsumer<App, Boolean> toggle : toggles) {
            edt(() -> toggle.accept(app, false));
        }
        BufferedImage tiles = app.canvas.image;
        assertFalse(same(all, tiles));

        // One Play tick paints a played frame over the same tiles; pressing Play again stops it.
        edt(() -> app.togglePlay());
        edt(app::playTick).get();
        BufferedImage played = app.canvas.image;
        assertNotSame(tiles, played);
        assertEquals(tiles.getRGB(0, 0), played.getRGB(0, 0));
        edt(() -> app.togglePlay());
        assertSame(tiles, app.canvas.image);

        // A file that is not a ROM changes nothing but the status bar.
        Path junk = Files.write(this.dir.resolve("junk.nds"), new byte[64]);
        assertFalse(edt(() -> app.openRom(junk)));
        assertTrue(app.statusMessage.getText().startsWith("junk.nds was not opened"));
        assertEquals(2, app.mapModel.size());
        assertSame(tiles, app.canvas.image);
    }

    /** Headless, no component has a peer, so validate() does nothing: each container is laid out here. */
    private static void layOut(final Component part) {
        if (part instanceof Container box) {
            box.doLayout();
            for (Component child : box.getComponents()) {
                layOut(child);
            }
        }
    }

    @Test
    void showsTheWholeAddListAtTheWindowSizeOnAMapWithTwoPlanes() throws Exception {
        App app = this.open(TestRom.writeRom(this.dir));
        edt(() -> app.selectMap(app.mapModel.get(1)));
        Rectangle shown = edt(() -> {
            Component root = app.choices;
            while (root.getParent() != null) {
                root = root.getParent();
            }
            root.setSize(1280, 820);
            layOut(root);
            return app.choices.getVisibleRect();
        });
        assertEquals(new Rectangle(app.choices.getPreferredSize()), shown);
    }

    private static List<NpcRenderer.NpcPlacement> npcs(final App app) {
        return NpcRenderer.parse(layer(app.map, NpcRenderer.LAYER_TYPE).data());
    }

    private static List<ObjectRenderer.ObjectPlacement> objects(final App app) {
        return ObjectRenderer.parse(layer(app.map, ObjectRenderer.LAYER_TYPE).data());
    }

    @Test
    void selectsMovesAddsEditsAndDeletesPlacementsAndSavesThem() throws Exception {
        Path rom = TestRom.writeRom(this.dir);
        byte[] original = Files.readAllBytes(rom);
        App app = this.open(rom);
        RomExtractor.MapPair pair = firstMap(app);
        edt(() -> app.selectMap(pair));
        FieldDataTables tables = FieldDataTables.load(app.map.fieldDataPath());
        int red = 0xFF000000 | TestRom.SPRITE_RGB;

        // A pick hits the sprite's box (x-4..x+3, y-8..y-1), not the placement point.
        assertTrue(edt(() -> app.selectAt(TestRom.NPC_X + 3, TestRom.NPC_Y - 8)));
        assertEquals(NpcEditorBackend.title(npcs(app).get(0), tables), app.statusMessage.getText());
        assertFalse(edt(() -> app.selectAt(TestRom.OBJECT_X, TestRom.OBJECT_Y)));
        assertTrue(edt(() -> app.selectAt(TestRom.OBJECT_X - 4, TestRom.OBJECT_Y - 1)));
        assertEquals(ObjectEditorBackend.title(objects(app).get(0), tables), app.statusMessage.getText());
        edt(() -> app.moveSelectionBy(-32, 0));
        assertEquals(TestRom.OBJECT_X - 32, objects(app).get(0).x());
        assertEquals(red, app.canvas.image.getRGB(TestRom.OBJECT_X - 32, TestRom.OBJECT_Y - 4));
        assertFalse(red == app.canvas.image.getRGB(TestRom.OBJECT_X, TestRom.OBJECT_Y - 4));

        // Adds: the offered NPC, and an object whose choice first creates TOBJ record 2.
        edt(() -> app.setTool(app.addNpcTool));
        Object npcChoice = edt(() -> app.choices.getItemAt(TestRom.NPC_ID));
        assertTrue(edt(() -> app.addAt(56, 56, npcChoice)));
        assertEquals(new NpcRenderer.NpcPlacement(56, 56, 0, 1, TestRom.NPC_ID, 0, 0), npcs(app).get(1));
        edt(() -> app.setTool(app.addObjectTool));
        Object created = edt(() -> app.choices.getItemAt(app.choices.getItemCount() - 1));
        assertTrue(((ObjectEditorBackend.ObjectChoice) created).createsDefinition());
        assertTrue(edt(() -> app.addAt(8, 8, created)));
        assertEquals(TestRom.NEW_TARGET_ID, tables.objectInfo(2).orElseThrow().targetId());
        assertEquals(new ObjectRenderer.ObjectPlacement(8, 8, 0, 2, 0, 0), objects(app).get(1));
        assertEquals(2, ((ObjectEditorBackend.ObjectChoice) app.choices.getSelectedItem()).definitionId());

        // Fields: the NPC's and its field data entry; a refused entry changes neither.
        assertTrue(edt(() -> app.selectAt(TestRom.NPC_X, TestRom.NPC_Y - 1)));
        assertTrue(edt(() -> app.applyFields("1", "0", "2", "5", "0", "1", "3", "-2")));
        assertFalse(edt(() -> app.applyFields("3", "1", "2", "6", "0", "1", "200", "0")));
        assertTrue(app.statusMessage.getText().startsWith("The field data refused"));
        NpcRenderer.NpcPlacement edited = new NpcRenderer.NpcPlacement(TestRom.NPC_X, TestRom.NPC_Y, 1, 0, 2, 5, 0);
        assertEquals(edited, npcs(app).get(0));
        assertEquals(new FieldDataTables.NpcInfo(1, 3, -2), tables.npcInfo(TestRom.NPC_ID).orElseThrow());
        assertTrue(edt(() -> app.selectAt(TestRom.OBJECT_X - 32, TestRom.OBJECT_Y - 1)));
        assertTrue(edt(() -> app.applyFields("2", "1", "7", "9")));
        assertEquals(new ObjectRenderer.ObjectPlacement(TestRom.OBJECT_X - 32, TestRom.OBJECT_Y, 2, 1, 7, 9),
                objects(app).get(0));

        assertTrue(edt(() -> app.selectAt(56, 55)));
        edt(app::deleteSelection);
        assertEquals(List.of(edited), npcs(app));

        // The other map has no NPC layer, so nothing is added there.
        edt(() -> app.selectMap(app.mapModel.get(1)));
        assertFalse(edt(() -> app.addAt(8, 8, npcChoice)));
        assertEquals("m002_004a has no NPC layer, so no NPC can be added to it.", app.statusMessage.getText());

        assertFalse(edt(() -> app.saveRom(this.dir.resolve("./" + rom.getFileName()))));
        assertEquals("The original ROM will not be overwritten.", app.statusMessage.getText());
        Path out = this.dir.resolve("edited.nds");
        assertTrue(edt(() -> app.saveRom(out)), app.statusMessage.getText());
        assertFalse(tables.dirty());
        assertArrayEquals(original, Files.readAllBytes(rom));
        Path root = RomExtractor.extract(out, this.dir.resolve("check"));
        MapData saved = MapData.load(RomExtractor.listMaps(root).get(0));
        assertEquals(List.of(edited), NpcRenderer.parse(layer(saved, NpcRenderer.LAYER_TYPE).data()));
        assertEquals(List.of(new ObjectRenderer.ObjectPlacement(TestRom.OBJECT_X - 32, TestRom.OBJECT_Y, 2, 1, 7, 9),
                new ObjectRenderer.ObjectPlacement(8, 8, 0, 2, 0, 0)),
                ObjectRenderer.parse(layer(saved, ObjectRenderer.LAYER_TYPE).data()));
        FieldDataTables savedTables = FieldDataTables.load(saved.fieldDataPath());
        assertEquals(TestRom.NEW_TARGET_ID, savedTables.objectInfo(2).orElseThrow().targetId());
        assertEquals(new FieldDataTables.NpcInfo(1, 3, -2), savedTables.npcInfo(TestRom.NPC_ID).orElseThrow());
    }

    @Test
    void drawsAlternateModeNpcWithItsPokemonSprite() throws Exception {
        App app = this.open(TestRom.writeRom(this.dir));
        edt(() -> app.selectMap(firstMap(app)));
        int red = 0xFF000000 | TestRom.SPRITE_RGB;
        // No NPC archive has this id, so only the Pokémon sprite of the same number can show it.
        String id = String.valueOf(TestRom.SPECIES_OTHER);
        assertTrue(edt(() -> app.selectAt(TestRom.NPC_X, TestRom.NPC_Y - 1)));
        assertTrue(edt(() -> app.applyFields("0", "1", id, "0", "0", "", "", "")));
        assertFalse(red == app.canvas.image.getRGB(TestRom.NPC_X, TestRom.NPC_Y - 4));
        assertTrue(edt(() -> app.applyFields("0", "1", id, "0", "1", "", "", "")));
        assertEquals(red, app.canvas.image.getRGB(TestRom.NPC_X, TestRom.NPC_Y - 4));
    }

    @Test
    void randomizesPlacementsByFieldMoveRuleAndShowsFailures() throws Exception {
        Path rom = TestRom.writeRom(this.dir);
        App app = this.open(rom);
        Path out = this.dir.resolve("random.nds");
        PokemonRandomizer.Result result = edt(() -> app.randomize(out)).get();
        assertTrue(result.success(), result.message());
        assertTrue(app.resultLabel.getText().startsWith(result.message()));
        assertEquals(Theme.GOOD_TXT, app.resultLabel.getForeground());
        assertTrue(app.progressArea.getText().contains("Building randomized ROM..."));

        // Species keep their field move at no lower level: LOW may rise to MID or HIGH, OTHER stays.
        Map<Integer, Set<Integer>> allowed = Map.of(
                TestRom.SPECIES_LOW, Set.of(TestRom.SPECIES_LOW, TestRom.SPECIES_MID, TestRom.SPECIES_HIGH),
                TestRom.SPECIES_MID, Set.of(TestRom.SPECIES_MID, TestRom.SPECIES_HIGH),
                TestRom.SPECIES_HIGH, Set.of(TestRom.SPECIES_HIGH),
                TestRom.SPECIES_OTHER, Set.of(TestRom.SPECIES_OTHER));
        Path opened = app.mapModel.get(0).romRoot();
        Path root = RomExtractor.extract(out, this.dir.resolve("check"));
        int checked = 0;
        for (RomExtractor.MapPair pair : RomExtractor.listMaps(root)) {
            MapData before = MapData.load(new RomExtractor.MapPair(pair.name(),
                    opened.resolve(root.relativize(pair.datPath())), opened));
            MapData after = MapData.load(pair);
            for (int i = 0; i < after.layers().size(); i++) {
                if (after.layers().get(i).type() != 9) {
                    continue;
                }
                List<PokemonRenderer.PokemonEntity> was = PokemonRenderer.parse(before.layers().get(i).data());
                List<PokemonRenderer.PokemonEntity> now = PokemonRenderer.parse(after.layers().get(i).data());
                assertEquals(was.size(), now.size());
                for (int j = 0; j < now.size(); j++) {
                    assertTrue(allowed.get(was.get(j).speciesId()).contains(now.get(j).speciesId()));
                    checked++;
                }
            }
        }
        assertEquals(result.placementsRandomized(), checked);

        PokemonRandomizer.Result refused = edt(() -> app.randomize(rom)).get();
        assertEquals("The original ROM will not be overwritten.", refused.message());
        assertTrue(app.resultLabel.getText().startsWith(refused.message()));
        assertEquals(Theme.DANGER_TXT, app.resultLabel.getForeground());
    }
}
