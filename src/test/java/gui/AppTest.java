package gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

    private static MapData.Layer with(final MapData.Layer layer, final byte[] data) {
        return new MapData.Layer(layer.index(), layer.type(), layer.name(), data, layer.groupIndex(), layer.groupLayerIndex());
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

    @Test
    void savesEditedLayersAndNewDefinitionIntoNewRom() throws Exception {
        Path rom = TestRom.writeRom(this.dir);
        byte[] original = Files.readAllBytes(rom);
        App app = this.open(rom);
        RomExtractor.MapPair pair = firstMap(app);
        edt(() -> app.selectMap(pair));
        MapData map = MapData.load(pair);

        MapData.Layer npcs = layer(map, NpcRenderer.LAYER_TYPE);
        List<NpcRenderer.NpcPlacement> moved = new ArrayList<>();
        for (NpcRenderer.NpcPlacement npc : NpcRenderer.parse(npcs.data())) {
            moved.add(new NpcRenderer.NpcPlacement(npc.x() + 16, npc.y(), npc.direction(), npc.visible(),
                    npc.npcId(), npc.param(), npc.flag()));
        }
        byte[] npcBytes = NpcEditorBackend.buildLayer(moved);
        FieldDataTables tables = FieldDataTables.load(map.fieldDataPath());
        int definition = tables.ensureObjectDefinition(TestRom.NEW_TARGET_ID, 0);
        MapData.Layer objects = layer(map, ObjectRenderer.LAYER_TYPE);
        List<ObjectRenderer.ObjectPlacement> added = new ArrayList<>(ObjectRenderer.parse(objects.data()));
        added.add(new ObjectRenderer.ObjectPlacement(8, 8, 0, definition, 0, 0));
        byte[] objectBytes = ObjectEditorBackend.buildLayer(added);
        edt(() -> app.applyLayer(with(npcs, npcBytes)));
        edt(() -> app.applyLayer(with(objects, objectBytes)));

        assertFalse(edt(() -> app.saveRom(this.dir.resolve("./" + rom.getFileName()))));
        assertEquals("The original ROM will not be overwritten.", app.statusMessage.getText());
        Path out = this.dir.resolve("edited.nds");
        assertTrue(edt(() -> app.saveRom(out)), app.statusMessage.getText());
        assertFalse(tables.dirty());
        assertArrayEquals(original, Files.readAllBytes(rom));

        Path root = RomExtractor.extract(out, this.dir.resolve("check"));
        RomExtractor.MapPair saved = RomExtractor.listMaps(root).stream()
                .filter(p -> p.name().equals(pair.name())).findFirst().orElseThrow();
        MapData reread = MapData.load(saved);
        assertArrayEquals(npcBytes, layer(reread, NpcRenderer.LAYER_TYPE).data());
        assertArrayEquals(objectBytes, layer(reread, ObjectRenderer.LAYER_TYPE).data());
        assertEquals(definition, FieldDataTables.load(reread.fieldDataPath()).findObjectDefinition(TestRom.NEW_TARGET_ID, 0));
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
