package load;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** SKELETON: to be written (issue 6). */
public final class RomExtractor {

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

    /** Writes the ROM's file system under outDir/data/ and returns outDir. */
    public static Path extract(final Path rom, final Path outDir) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static List<MapPair> listMaps(final Path romRoot) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static Locations locations(final Path romRoot) {
        throw new UnsupportedOperationException("TODO");
    }

    public static final class RomSaver {
        public RomSaver(final Path originalRom) {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean ready() { throw new UnsupportedOperationException("TODO"); }

        public void queueFile(final String romPath, final byte[] data) { throw new UnsupportedOperationException("TODO"); }

        public BuildResult build(final Path outputRom) { throw new UnsupportedOperationException("TODO"); }
    }
}
