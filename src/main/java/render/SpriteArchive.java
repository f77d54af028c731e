package render;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** SKELETON: to be written (issue 3). */
public final class SpriteArchive {
    private SpriteArchive() {}

    public static List<NarcArchive.Entry> loadEntries(Path archive) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<Integer, Path> indexNpcFolder(Path npcRoot) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<Integer, List<Path>> indexTargetFolder(Path targetRoot) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int targetId(Path archive) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int targetVariant(Path archive) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Optional<Path> fieldTargetArchive(Map<Integer, List<Path>> archives, int target, int variant) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Optional<Path> targetObjectArchive(Map<Integer, List<Path>> archives, int target, int variant) {
        throw new UnsupportedOperationException("TODO");
    }
}
