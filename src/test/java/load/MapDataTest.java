/*
 * Checks that a map container written to disk loads into MapData with its layers, group positions,
 * tilesets, TXIF/CTA/PLA chunks and canvas size, and that the loaded map can be rendered,
 * animated, edited and written back. Each test builds container bytes with TestRom and writes them
 * into a temporary ROM tree through the load helper, so MapData.load reads real files the way a
 * listed map would be read. Rendering goes through MapRenderer with options that differ only in
 * the NPC flag or the tick. The edit tests pair replaceLayers with renderRevision and
 * buildDatWithLayers with a second load.
 */
package load;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fixture.TestRom;
import render.Lz;
import render.MapRenderer;
import render.NpcEditorBackend;
import render.RenderOptions;

class MapDataTest {

    /**
     * Serves as the ROM root, and loaded maps must report it unchanged as rootPath.
     */
    @TempDir
    Path root;

    private MapData load(final String file, final byte[] bytes) throws Exception {
        Path path = this.root.resolve("data/field/map").resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, bytes);
        return MapData.load(new RomExtractor.MapPair(file.substring(0, file.indexOf('.')), path, this.root));
    }

    /** tileLayer's Normal view as a type 2 layer, moved to (32,16): its extent is 96x80. */
    private static byte[] pairLayer() {
        byte[] normal = TestRom.tileLayer();
        // Retags the view as type 13 and writes little-endian shorts 32 and 16 at offsets 12 and
        // 14, which the javadoc above gives as the layer's position.
        ByteBuffer.wrap(normal).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 13).putShort(12, (short) 32).putShort(14, (short) 16);
        // Wraps the view in a 12-byte header made of type 2, the view's byte length and a zero
        // word, with the view bytes after it.
        return ByteBuffer.allocate(12 + normal.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(2).putInt(normal.length).putInt(0).put(normal).array();
    }

    @Test
    void loadsLayersGroupsTilesetsChunksAndCanvasSize() throws Exception {
        // Holds a type 9 layer as a little-endian int followed by two payload bytes, which must
        // come back byte for byte from data().
        byte[] marker = {9, 0, 0, 0, 1, 2};
        MapData map = load("m001_001.dat", TestRom.mapFileGroups(List.of(
                List.of(TestRom.tileLayer(), TestRom.ctaLayer()), List.of(pairLayer(), marker))));

        assertEquals("m001_001", map.name());
        assertEquals(this.root, map.rootPath());
        List<MapData.Layer> layers = map.layers();
        assertEquals(4, layers.size());
        // Each row is {type, groupIndex, groupLayerIndex}. Indexes run flat across groups, so
        // group 0 gives the tile and CTA layers and group 1 gives the pair layer and the marker.
        int[][] expected = {{5, 0, 0}, {0x0E, 0, 1}, {2, 1, 0}, {9, 1, 1}};
        for (int i = 0; i < 4; i++) {
            MapData.Layer layer = layers.get(i);
            assertEquals(i, layer.index());
            assertEquals(expected[i][0], layer.type());
            assertEquals(expected[i][1], layer.groupIndex());
            assertEquals(expected[i][2], layer.groupLayerIndex());
        }
        assertArrayEquals(marker, layers.get(3).data());

        assertEquals(1, map.tilesets().size());
        assertEquals(1, map.tilesets().get(0).palettes().size());
        assertEquals(1, map.tilesets().get(0).graphics().size());
        assertTrue(new String(map.txif(), 0, 4).equals("TXIF"));
        assertTrue(new String(map.cta(), 0, 3).equals("CTA"));
        // The fixture has no PLA chunk, and pla() must still return an empty array rather than
        // null.
        assertEquals(0, map.pla().length);
        // The type 2 layer's Normal view reaches furthest: 32 + 4*16 by 16 + 4*16.
        assertEquals(96, map.canvasWidth());
        assertEquals(80, map.canvasHeight());
        assertTrue(map.layerSummary().contains("4 layers in 2 group(s)"), map.layerSummary());
    }

    @Test
    void rendersTheMapTilesAndAnimatesItsCtaLayer() throws Exception {
        // A single-group file with one tile layer and one CTA layer. It is rendered at ticks 0 and
        // 1 to compare animation frames.
        MapData map = load("m001_001.dat", TestRom.mapFile(List.of(TestRom.tileLayer(), TestRom.ctaLayer())));
        BufferedImage tick0 = render(map, 0);
        BufferedImage tick1 = render(map, 1);

        assertEquals(64, tick0.getWidth());
        assertEquals(64, tick0.getHeight());
        // (8,8) and (24,8) fall in different 16-pixel tiles, so one red and one green pixel show
        // that both tiles were drawn.
        assertEquals(0xFFFF0000, tick0.getRGB(8, 8));
        assertEquals(0xFF00FF00, tick0.getRGB(24, 8));
        // The CTA placement covers (48..63, 48..63) over a green column.
        assertEquals(0xFFFF0000, tick0.getRGB(56, 56));
        // The same pixel is green at tick 1, which shows that the CTA frame chosen depends on the
        // tick.
        assertEquals(0xFF00FF00, tick1.getRGB(56, 56));
    }

    @Test
    void aPlaybackFrameBuiltBeforeAnOptionChangeIsNotPaintedOnTheNewScene() throws Exception {
        // Showing NPCs adds a part before the CTA layer, so the scenes' part indexes differ.
        MapData map = load("m001_001.dat", TestRom.mapFile(List.of(TestRom.tileLayer(),
                NpcEditorBackend.buildLayer(List.of()), TestRom.ctaLayer())));
        // Builds the stale frame from a scene with every flag off, so the NPC layer adds no part
        // and the CTA layer keeps a lower part index.
        MapRenderer.PlaybackFrame stale = MapRenderer.renderPlaybackFrame(MapRenderer.preparePlayback(map,
                new RenderOptions(false, false, false, null, null, null, null, null)), 0);
        // The second flag is the one that shows NPCs, which makes this scene's part list longer
        // than the stale frame's.
        MapRenderer.PlaybackScene scene = MapRenderer.preparePlayback(map,
                new RenderOptions(false, true, false, null, null, null, null, null));

        BufferedImage image = new BufferedImage(scene.width(), scene.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        MapRenderer.paintPlayback(scene, stale, graphics, 0);
        graphics.dispose();
        // The new scene's own base tile must still show red at (8,8) even though the frame came
        // from a differently indexed scene.
        assertEquals(0xFFFF0000, image.getRGB(8, 8));
    }

    @Test
    void replacedLayersRenderAfresh() throws Exception {
        MapData map = load("m001_001.dat", TestRom.mapFile(List.of(TestRom.tileLayer())));
        assertEquals(0xFFFF0000, render(map, 0).getRGB(8, 8));
        // Captures the revision so the test can tell whether replaceLayers invalidated what the
        // renderer depends on.
        long revision = map.renderRevision();

        MapData.Layer layer = map.layers().get(0);
        // Swaps the only layer for the type 2 pair layer at index 0, group 0, position 0, keeping
        // the old name.
        map.replaceLayers(List.of(new MapData.Layer(0, 2, layer.name(), pairLayer(), 0, 0)));

        assertNotEquals(revision, map.renderRevision());
        assertEquals(96, map.canvasWidth());
        BufferedImage image = render(map, 0);
        assertEquals(96, image.getWidth());
        // The pair layer starts at (32,16), so (8,8) now shows only the opaque black background.
        assertEquals(0xFF000000, image.getRGB(8, 8));
        // (40,24) is 8 pixels into the moved tile on each axis, i.e. (32+8, 16+8), so it shows the
        // tile's red.
        assertEquals(0xFFFF0000, image.getRGB(40, 24));
    }

    @Test
    void rebuiltFileLoadsWithTheNewLayersAndKeepsOtherChunks() throws Exception {
        // Runs once on a plain .dat and once on an LZ10-compressed .lz, so that both storage forms
        // rebuild.
        for (String file : List.of("m001_001.dat", "m002_004a.lz")) {
            byte[] plain = TestRom.mapFileGroups(List.of(List.of(TestRom.tileLayer()), List.of(TestRom.ctaLayer())));
            MapData map = load(file, file.endsWith(".lz") ? Lz.compressLz10(plain) : plain);
            List<MapData.Layer> edited = new ArrayList<>(map.layers());
            // Adds a type 9 layer at flat index 2, placed second in group 1 after the CTA layer.
            edited.add(new MapData.Layer(2, 9, "added", new byte[] {9, 0, 0, 0}, 1, 1));

            byte[] rebuilt = map.buildDatWithLayers(edited);
            // The compressed case is reloaded under a .dat name, so the test expects MapData.load
            // to recognise LZ data by its content and not by its extension.
            MapData again = load("rebuilt.dat", file.endsWith(".lz") ? Lz.compressLz10(rebuilt) : rebuilt);

            assertEquals(3, again.layers().size());
            for (int i = 0; i < 3; i++) {
                MapData.Layer a = edited.get(i);
                MapData.Layer b = again.layers().get(i);
                // Compares index, type and both group positions as one list, so a mismatch reports
                // all four fields together.
                assertEquals(List.of(i, a.type(), a.groupIndex(), a.groupLayerIndex()),
                        List.of(b.index(), b.type(), b.groupIndex(), b.groupLayerIndex()));
                assertArrayEquals(a.data(), b.data());
            }
            // Only the layers were replaced, so the TXIF, CTA and tileset graphics chunks must
            // come back byte for byte.
            assertArrayEquals(map.txif(), again.txif());
            assertArrayEquals(map.cta(), again.cta());
            assertArrayEquals(map.tilesets().get(0).graphics().get(0), again.tilesets().get(0).graphics().get(0));
        }
    }

    @Test
    void aFileThatIsNoMapContainerThrows() throws Exception {
        // 64 zero bytes carry no container structure, and loading them must raise some exception.
        assertThrows(Exception.class, () -> load("m003_001.dat", new byte[64]));
    }

    private static BufferedImage render(final MapData map, final int tick) {
        // Tick is RenderOptions' ninth argument, and the other arguments match the defaults the
        // playback test uses.
        return MapRenderer.render(map, new RenderOptions(false, false, false, null, null, null, null, null, tick)).image();
    }
}
