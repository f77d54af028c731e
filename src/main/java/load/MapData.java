package load;

import java.nio.file.Path;
import java.util.List;

/** SKELETON: to be written (issue 5). */
public final class MapData {

    public record Layer(int index, int type, String name, byte[] data, int groupIndex, int groupLayerIndex) {
    }

    public record Tileset(int index, List<byte[]> palettes, List<byte[]> graphics) {
    }

    public static MapData load(final RomExtractor.MapPair pair) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public List<Layer> layers() { throw new UnsupportedOperationException("TODO"); }
    public List<Tileset> tilesets() { throw new UnsupportedOperationException("TODO"); }
    public byte[] txif() { throw new UnsupportedOperationException("TODO"); }
    public byte[] cta() { throw new UnsupportedOperationException("TODO"); }
    public byte[] pla() { throw new UnsupportedOperationException("TODO"); }
    public String name() { throw new UnsupportedOperationException("TODO"); }
    public String layerSummary() { throw new UnsupportedOperationException("TODO"); }
    public int canvasWidth() { throw new UnsupportedOperationException("TODO"); }
    public int canvasHeight() { throw new UnsupportedOperationException("TODO"); }
    public long renderRevision() { throw new UnsupportedOperationException("TODO"); }
    public Path rootPath() { throw new UnsupportedOperationException("TODO"); }
    public Path pokeObjFolder() { throw new UnsupportedOperationException("TODO"); }
    public Path npcFolder() { throw new UnsupportedOperationException("TODO"); }
    public Path targetFolder() { throw new UnsupportedOperationException("TODO"); }
    public Path fieldDataPath() { throw new UnsupportedOperationException("TODO"); }
    public byte[] buildDatWithLayers(final List<Layer> layers) { throw new UnsupportedOperationException("TODO"); }
}
