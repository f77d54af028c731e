/*
 * Reads and writes an archive container made of a 16-byte NARC header followed by a file
 * allocation section, a name section and a data section. parseEntries first passes the input
 * through stripContainerMagic to skip prefixes. It then walks the three sections in order, finding
 * each one from the previous section's size, and accepts either byte order of each four-letter
 * section tag. Allocation offsets are relative to the start of the data section's payload, and
 * parseNames supplies names from the name section. Malformed structure yields an empty list rather
 * than an exception, and build writes the same layout back without names.
 */
package render;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NarcArchive {
	private NarcArchive() {}

	/**
	 * Null or blank names become names such as file000.bin built from the index, with a negative
	 * index treated as 0. Null data becomes an empty array.
	 */
	public record Entry(int index, String name, byte[] data) {
		public Entry {
			if (name == null || name.isBlank()) name = String.format("file%03d.bin", Math.max(0, index));
			data = data == null ? new byte[0] : data;
		}
	}

	public static List<byte[]> parse(byte[] data) {
		List<byte[]> out = new ArrayList<>();
		// Entries dropped by parseEntries leave no gap here, so a list position may differ from
		// the entry's index.
		for (Entry e : parseEntries(data)) out.add(e.data());
		return out;
	}

	public static List<Entry> parseEntries(byte[] data) {
		byte[] buf = stripContainerMagic(data);
		if (buf.length < 32 || !BinaryUtil.magic(buf, 0, "NARC")) return Collections.emptyList();
		try {
			int headerSize = BinaryUtil.u16(buf, 12);
			int sectionCount = BinaryUtil.u16(buf, 14);
			// A header size below 16 or past the end of the buffer leaves no usable offset for the
			// first section.
			if (headerSize < 16 || headerSize > buf.length || sectionCount < 1) return Collections.emptyList();

			int btafOff = headerSize;
			if (btafOff + 12 > buf.length) return Collections.emptyList();
			if (!(BinaryUtil.magic(buf, btafOff, "BTAF") || BinaryUtil.magic(buf, btafOff, "FATB"))) {
				return Collections.emptyList();
			}
			// The allocation section stores its size at +4 and its file count at +8, then one
			// 8-byte start/end pair per file from +12. The long arithmetic keeps a large count
			// from overflowing the bounds check.
			int btafSize = BinaryUtil.u32(buf, btafOff + 4);
			int fileCount = BinaryUtil.u16(buf, btafOff + 8);
			if (btafSize < 12 || btafOff + btafSize > buf.length || btafOff + 12L + fileCount * 8L > buf.length) {
				return Collections.emptyList();
			}

			int[] starts = new int[fileCount];
			int[] ends = new int[fileCount];
			for (int i = 0; i < fileCount; i++) {
				starts[i] = BinaryUtil.u32(buf, btafOff + 12 + i * 8);
				ends[i] = BinaryUtil.u32(buf, btafOff + 16 + i * 8);
				// A negative start, or an end before its start, rejects the whole archive.
				if (starts[i] < 0 || ends[i] < starts[i]) return Collections.emptyList();
			}

			int btnfOff = btafOff + btafSize;
			if (btnfOff + 8 > buf.length || !(BinaryUtil.magic(buf, btnfOff, "BTNF") || BinaryUtil.magic(buf, btnfOff, "FNTB"))) {
				return Collections.emptyList();
			}
			int btnfSize = BinaryUtil.u32(buf, btnfOff + 4);
			if (btnfSize < 8 || btnfOff + btnfSize > buf.length) return Collections.emptyList();
			List<String> names = parseNames(buf, btnfOff, btnfSize, fileCount);
			// The data section begins right after the name section, so a wrong name-section size
			// misplaces it and the tag check below fails.
			int gmifPos = btnfOff + btnfSize;
			if (gmifPos + 8 > buf.length || !(BinaryUtil.magic(buf, gmifPos, "GMIF") || BinaryUtil.magic(buf, gmifPos, "FIMG"))) {
				return Collections.emptyList();
			}
			int gmifSize = BinaryUtil.u32(buf, gmifPos + 4);
			if (gmifSize < 8) return Collections.emptyList();
			int dataBase = gmifPos + 8;
			// A data section size that claims more than the buffer holds is clipped rather than
			// rejected.
			int dataEnd = Math.min(buf.length, gmifPos + gmifSize);

			List<Entry> out = new ArrayList<>(fileCount);
			for (int i = 0; i < fileCount; i++) {
				long start = dataBase + Integer.toUnsignedLong(starts[i]);
				long end = dataBase + Integer.toUnsignedLong(ends[i]);
				// An entry outside the data section is dropped on its own while the rest still
				// load.
				if (start < dataBase || end < start || end > dataEnd) continue;
				String name = i < names.size() && names.get(i) != null ? names.get(i) : String.format("file%03d.bin", i);
				out.add(new Entry(i, name, BinaryUtil.slice(buf, (int) start, (int) end)));
			}
			return out;
		} catch (RuntimeException ignored) {
			return Collections.emptyList();
		}
	}

	public static byte[] build(List<byte[]> itemsIn) {
		List<byte[]> items = itemsIn == null ? List.of() : itemsIn;
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		int[] starts = new int[items.size()];
		int[] ends = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			// Worked example: items of 5 and 4 bytes get ranges 0-5 and 8-12, because the first is
			// padded by (-5)&3 = 3 bytes. Each end records the unpadded length.
			starts[i] = dataOut.size();
			dataOut.writeBytes(items.get(i) == null ? new byte[0] : items.get(i));
			ends[i] = dataOut.size();
			// Pad each file to a 4-byte boundary.
			int pad = (-dataOut.size()) & 3;
			for (int j = 0; j < pad; j++) dataOut.write(0);
		}

		ByteArrayOutputStream btaf = new ByteArrayOutputStream();
		writeAscii(btaf, "BTAF");
		// The section size is the 12-byte header plus 8 bytes for each start/end pair.
		writeLe32(btaf, 12 + items.size() * 8);
		writeLe16(btaf, items.size());
		writeLe16(btaf, 0);
		for (int i = 0; i < items.size(); i++) {
			writeLe32(btaf, starts[i]);
			writeLe32(btaf, ends[i]);
		}

		// The name section is a fixed 16 bytes holding one root directory. Its name list starts 4
		// bytes after +8 and contains only a zero terminator, so parseNames reads length 0 at once
		// and parsed entries get generated names.
		ByteArrayOutputStream btnf = new ByteArrayOutputStream();
		writeAscii(btnf, "BTNF");
		writeLe32(btnf, 16);
		writeLe32(btnf, 4);
		writeLe16(btnf, 0);
		writeLe16(btnf, 1);

		ByteArrayOutputStream gmif = new ByteArrayOutputStream();
		writeAscii(gmif, "GMIF");
		writeLe32(gmif, 8 + dataOut.size());
		gmif.writeBytes(dataOut.toByteArray());

		// The total counts the 16-byte header written below plus the three sections. In the
		// header, 0xFE 0xFF is the little-endian byte-order mark 0xFFFE, and header size 16 and
		// section count 3 follow the total.
		int total = 16 + btaf.size() + btnf.size() + gmif.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream(total);
		writeAscii(out, "NARC");
		out.write(0xfe);
		out.write(0xff);
		out.write(0);
		out.write(1);
		writeLe32(out, total);
		writeLe16(out, 16);
		writeLe16(out, 3);
		out.writeBytes(btaf.toByteArray());
		out.writeBytes(btnf.toByteArray());
		out.writeBytes(gmif.toByteArray());
		return out.toByteArray();
	}

	public static byte[] stripContainerMagic(byte[] data) {
		if (data == null) return new byte[0];
		// Input that already starts with NARC passes through. The four listed 4-byte tags are
		// dropped before searching. Otherwise NARC is searched for within the first 128 start
		// positions, and input without it is returned for parseEntries to reject.
		if (BinaryUtil.magic(data, 0, "NARC")) return data;
		if (data.length >= 8 && (BinaryUtil.magic(data, 0, "TEX\0") || BinaryUtil.magic(data, 0, "CTA\0") || BinaryUtil.magic(data, 0, "LYR\0") || BinaryUtil.magic(data, 0, "PLA\0"))) {
			byte[] inner = BinaryUtil.slice(data, 4, data.length);
			int pos = findMagic(inner, "NARC", 0, Math.min(128, inner.length));
			return pos >= 0 ? BinaryUtil.slice(inner, pos, inner.length) : inner;
		}
		int pos = findMagic(data, "NARC", 0, Math.min(128, data.length));
		return pos >= 0 ? BinaryUtil.slice(data, pos, data.length) : data;
	}

	public static int findMagic(byte[] data, String magic, int start, int maxStart) {
		if (data == null || magic == null || magic.isEmpty()) return -1;
		// maxStart is an inclusive bound, further capped so the whole magic fits. A magic longer
		// than the data makes end negative, which returns -1.
		int end = Math.min(maxStart, data.length - magic.length());
		for (int pos = Math.max(0, start); pos <= end; pos++) {
			if (BinaryUtil.magic(data, pos, magic)) return pos;
		}
		return -1;
	}

	private static List<String> parseNames(byte[] data, int btnfOff, int btnfSize, int count) {
		List<String> names = new ArrayList<>(Collections.nCopies(count, null));
		try {
			// The directory table at +8 holds a u32 offset to the root's name list, relative to
			// that point, and a u16 first file id.
			int pos = btnfOff + 8;
			int end = Math.min(data.length, btnfOff + btnfSize);
			if (pos + 8 > end) return names;
			int dirBase = BinaryUtil.u32(data, pos);
			int firstId = BinaryUtil.u16(data, pos + 4);
			int p = pos + dirBase;
			int id = firstId;
			// Only file entries advance id, so the count limit stops after one name per file.
			// Subdirectory entries are skipped along with their 2-byte id, and only the root list
			// is walked.
			while (p < end && id - firstId < count) {
				int len = BinaryUtil.u8(data, p++);
				if (len == 0) return names;
				// High bit marks a subdirectory entry, followed by a 2-byte directory id.
				boolean dir = (len & 0x80) != 0;
				len &= 0x7f;
				if (p + len > end) return names;
				String name = BinaryUtil.ascii(data, p, len);
				p += len;
				if (dir) {
					if (p + 2 > end) return names;
					p += 2;
				} else {
					int index = id - firstId;
					if (index >= 0 && index < names.size()) names.set(index, name);
					id++;
				}
			}
		} catch (RuntimeException ignored) {
		}
		return names;
	}

	private static void writeAscii(ByteArrayOutputStream out, String text) {
		for (int i = 0; i < text.length(); i++) out.write(text.charAt(i) & 0xff);
	}

	private static void writeLe16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
	}

	private static void writeLe32(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 24) & 0xff);
	}
}
