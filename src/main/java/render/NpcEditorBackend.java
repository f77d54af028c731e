/*
 * Supplies the NPC editor with layer serialization, the list of selectable NPCs and sprite lookup.
 * Sprite archives come from a folder index keyed by id. A placement's source id is mapped through
 * FieldDataTables to an archive id, and findArchive tries that id before the source id. Placements
 * whose actorSourceMode is nonzero get no archive id and no sprite.
 */
package render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class NpcEditorBackend {
	private NpcEditorBackend() {}

	/**
	 * Layout is an 8-byte header (type 8, count) then 11 bytes per placement, all little-endian;
	 * values are truncated to their field widths.
	 */
	public static byte[] buildLayer(List<NpcRenderer.NpcPlacement> placements) {
		List<NpcRenderer.NpcPlacement> source = placements == null ? List.of() : placements;
		// The buffer is sized from RECORD_SIZE, so the eleven bytes written per placement must
		// agree with it, or put overflows the buffer or trailing zeros remain.
		ByteBuffer bb = ByteBuffer.allocate(8 + source.size() * NpcRenderer.RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(NpcRenderer.LAYER_TYPE);
		bb.putInt(source.size());
		for (NpcRenderer.NpcPlacement placement : source) {
			bb.putShort((short) placement.x());
			bb.putShort((short) placement.y());
			bb.put((byte) placement.direction());
			bb.put((byte) placement.visible());
			bb.putShort((short) placement.npcId());
			bb.putShort((short) placement.param());
			bb.put((byte) placement.flag());
		}
		return bb.array();
	}

	public static Map<Integer, Path> indexArchives(Path npcDir) {
		return SpriteArchive.indexNpcFolder(npcDir);
	}

	public static List<NpcChoice> available(Map<Integer, Path> npcArchives, FieldDataTables tables) {
		Map<Integer, Path> archives = npcArchives == null ? Map.of() : npcArchives;
		List<NpcChoice> out = new ArrayList<>();
		int count = tables == null ? 0 : tables.npcCount();
		// With table rows, one choice is made per row, and a missing mapping falls back to the row
		// number. Without them, one choice is made per indexed archive, with the key used as both
		// source and archive id.
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				int archiveId = tables.npcArchiveId(i).orElse(i);
				out.add(new NpcChoice(i, archiveId, findArchive(i, archiveId, archives)));
			}
		} else {
			archives.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(e -> out.add(new NpcChoice(e.getKey(), e.getKey(), e.getValue())));
		}
		// Sorting uses the 16-bit masked ids set by the NpcChoice constructor.
		out.sort(Comparator.comparingInt(NpcChoice::sourceId));
		return List.copyOf(out);
	}

	public static int archiveId(NpcRenderer.NpcPlacement placement, FieldDataTables tables) {
		if (placement == null) return -1;
		// -1 marks a placement that is not drawn from NPC archives.
		if (placement.actorSourceMode() != 0) return -1;
		int sourceId = placement.sourceId();
		return tables == null ? sourceId : tables.npcArchiveId(sourceId).orElse(sourceId);
	}

	public static Optional<Sprite> spriteFor(NpcRenderer.NpcPlacement placement, Map<Integer, Path> npcArchives, FieldDataTables tables) {
		return spriteFor(placement, npcArchives, tables, 0);
	}

	public static Optional<Sprite> spriteFor(NpcRenderer.NpcPlacement placement, Map<Integer, Path> npcArchives, FieldDataTables tables, int frame) {
		if (placement == null || placement.actorSourceMode() != 0) return Optional.empty();
		Map<Integer, Path> archives = npcArchives == null ? Map.of() : npcArchives;
		Path path = findArchive(placement.sourceId(), archiveId(placement, tables), archives);
		if (path == null) return Optional.empty();
		// Negative frames are clamped to 0.
		return NpcSpriteDecoder.decodeFrame(path, "s", placement.facingCode(), Math.max(0, frame));
	}

	public static String title(NpcRenderer.NpcPlacement placement, FieldDataTables tables) {
		if (placement == null) return "NPC";
		int sourceId = placement.sourceId();
		if (placement.actorSourceMode() != 0) return String.format("Actor 0x%04X", sourceId);
		int archiveId = archiveId(placement, tables);
		// Example: source 0x0012 mapped to archive 7 reads "NPC 0x0012  ·  n007".
		return String.format("NPC 0x%04X  ·  n%03d", sourceId, archiveId & 0xffff);
	}

	// Prefers the mapped archive id and falls back to the raw source id.
	private static Path findArchive(int sourceId, int archiveId, Map<Integer, Path> archives) {
		// Keys are masked to 16 bits, so ids above 0xFFFF wrap onto the same key.
		Path byArchive = archives.get(archiveId & 0xffff);
		if (byArchive != null) return byArchive;
		return archives.get(sourceId & 0xffff);
	}

	public record NpcChoice(int sourceId, int archiveId, Path archive) {
		public NpcChoice {
			// Masking keeps both ids within 0 to 0xFFFF, matching the keys findArchive looks up.
			sourceId &= 0xffff;
			archiveId &= 0xffff;
		}

		public boolean hasArchive() { return archive != null; }

		@Override public String toString() {
			return String.format("0x%04X   NPC n%03d%s", sourceId, archiveId, archive == null ? "   (sprite missing)" : "");
		}
	}
}
