package render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Finds the NPC (nNNN) and target (tNNN_VV, btNNN_VV) sprite archives on disk and reads them. */
public final class SpriteArchive {
    private SpriteArchive() {}

    private static final Pattern NPC_NAME = Pattern.compile("(?i)^n(\\d{1,5})(\\..*)?$");

    /** The name form of TargetDecoder.ARCHIVE_NAME, so "T5-1" is target 5, variant 1. */
    private static final Pattern TARGET_NAME = Pattern.compile("(?i)^(bt|t)(\\d{1,4})[_-](\\d{1,2})(\\..*)?$");

    /** Members keep their names: the decoders tell resources apart by them. */
    public static List<NarcArchive.Entry> loadEntries(Path archive) throws IOException {
        byte[] raw = Lz.decompressMaybe(Files.readAllBytes(archive));
        return NarcArchive.parseEntries(NarcArchive.stripContainerMagic(raw));
    }

    /** Where two files share a number, the first by name wins. */
    public static Map<Integer, Path> indexNpcFolder(Path npcRoot) {
        Map<Integer, Path> out = new TreeMap<>();
        for (Path file : archiveFiles(npcRoot)) {
            Matcher m = NPC_NAME.matcher(file.getFileName().toString());
            if (m.matches()) out.putIfAbsent(Integer.parseInt(m.group(1)), file);
        }
        return out;
    }

    /** Both families (t and bt) and every variant of a target share its list, sorted by name. */
    public static Map<Integer, List<Path>> indexTargetFolder(Path targetRoot) {
        Map<Integer, List<Path>> out = new TreeMap<>();
        for (Path file : archiveFiles(targetRoot)) {
            int target = targetId(file);
            if (target >= 0) out.computeIfAbsent(target, k -> new ArrayList<>()).add(file);
        }
        return out;
    }

    public static int targetId(Path archive) {
        Matcher m = targetName(archive);
        return m == null ? -1 : Integer.parseInt(m.group(2));
    }

    public static int targetVariant(Path archive) {
        Matcher m = targetName(archive);
        return m == null ? -1 : Integer.parseInt(m.group(3));
    }

    /** The field target archive (prefix t) of that target and variant. */
    public static Optional<Path> fieldTargetArchive(Map<Integer, List<Path>> archives, int target, int variant) {
        return find(archives, "t", target, variant);
    }

    /** The target-object archive (prefix bt), ObjectRenderer's fallback. */
    public static Optional<Path> targetObjectArchive(Map<Integer, List<Path>> archives, int target, int variant) {
        return find(archives, "bt", target, variant);
    }

    private static Optional<Path> find(Map<Integer, List<Path>> archives, String prefix, int target, int variant) {
        for (Path file : archives.getOrDefault(target, List.of())) {
            Matcher m = targetName(file);
            if (m != null && m.group(1).toLowerCase(Locale.ROOT).equals(prefix)
                    && Integer.parseInt(m.group(3)) == variant) {
                return Optional.of(file);
            }
        }
        return Optional.empty();
    }

    private static Matcher targetName(Path archive) {
        if (archive == null || archive.getFileName() == null) return null;
        Matcher m = TARGET_NAME.matcher(archive.getFileName().toString());
        return m.matches() ? m : null;
    }

    /** The regular files of the folder sorted by name; a missing or unreadable folder has none. */
    private static List<Path> archiveFiles(Path root) {
        if (root == null || !Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.list(root)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
