/*
 * Decodes and encodes two LZ77-style byte formats that are identified by a leading type byte, 0x10
 * or 0x11. That byte is followed by a little-endian 24-bit decompressed size, or by zero and then
 * a 32-bit size. decompressMaybe picks a decoder from that byte and returns the input unchanged
 * when the byte is neither value or when decoding throws. Both decoders read one flag byte per
 * group of up to eight tokens, most significant bit first: a set bit means a back-reference and a
 * clear bit means a literal. compressLz10 writes the layout that decompressLz10 reads, taking the
 * longest match at each position from findMatch.
 */
package render;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class Lz {
	private Lz() {}

	public static byte[] decompressMaybe(byte[] data) {
		// Null becomes an empty array, and an empty array is returned as is.
		if (data == null || data.length == 0) return data == null ? new byte[0] : data;
		int first = data[0] & 0xff;
		try {
			return switch (first) {
				case 0x10 -> decompressLz10(data);
				case 0x11 -> decompressLz11(data);
				default -> data;
			};
		} catch (RuntimeException ignored) {
			return data;
		}
	}

	public static byte[] decompressLz10(byte[] src) {
		if (src == null || src.length < 4 || (src[0] & 0xff) != 0x10) return src == null ? new byte[0] : src;
		int size = BinaryUtil.u24(src, 1);
		int pos = 4;
		// A zero 24-bit size means a full 32-bit size follows the header.
		if (size == 0 && src.length >= 8) {
			size = BinaryUtil.u32(src, 4);
			pos = 8;
		}
		// Either a true zero or a 32-bit size read as negative gives an empty result.
		if (size <= 0) return new byte[0];
		byte[] out = new byte[size];
		int outPos = 0;
		// Truncated input ends the loop early, and bytes not yet written stay zero in the
		// full-size output.
		while (outPos < size && pos < src.length) {
			int flags = src[pos++] & 0xff;
			for (int bit = 7; bit >= 0 && outPos < size; bit--) {
				if ((flags & (1 << bit)) == 0) {
					if (pos >= src.length) break;
					out[outPos++] = src[pos++];
					continue;
				}
				if (pos + 1 >= src.length) break;
				int b1 = src[pos++] & 0xff;
				int b2 = src[pos++] & 0xff;
				// Worked example: b1=0x21 and b2=0x05 give length 2+3=5 and displacement 0x105, so
				// copying starts 0x106 bytes behind the write position.
				int len = (b1 >>> 4) + 3;
				int disp = ((b1 & 0x0f) << 8) | b2;
				int copyPos = outPos - disp - 1;
				for (int i = 0; i < len && outPos < size; i++) {
					// Bytes are copied one at a time, so a source that overlaps the output repeats
					// it: after 'A', displacement 0 with length 4 writes 'AAAA'. A reference that
					// points before the start ends the copy instead of throwing.
					if (copyPos < 0 || copyPos >= outPos) break;
					out[outPos++] = out[copyPos++];
				}
			}
		}
		return out;
	}

	public static byte[] decompressLz11(byte[] src) {
		if (src == null || src.length < 4 || (src[0] & 0xff) != 0x11) return src == null ? new byte[0] : src;
		int size = BinaryUtil.u24(src, 1);
		int pos = 4;
		if (size == 0 && src.length >= 8) {
			size = BinaryUtil.u32(src, 4);
			pos = 8;
		}
		if (size <= 0) return new byte[0];
		byte[] out = new byte[size];
		int outPos = 0;
		while (outPos < size && pos < src.length) {
			int flags = src[pos++] & 0xff;
			for (int bit = 0; bit < 8 && outPos < size; bit++) {
				if ((flags & (0x80 >>> bit)) == 0) {
					if (pos >= src.length) break;
					out[outPos++] = src[pos++];
					continue;
				}
				if (pos >= src.length) break;
				int b0 = src[pos++] & 0xff;
				int indicator = b0 >>> 4;
				int len;
				int disp;
				// Indicator 0 holds an 8-bit length biased by 0x11 (17 to 272). Indicator 1 holds
				// a 16-bit length biased by 0x111 (273 to 65808). Any other indicator is the
				// length minus one (3 to 16). All three carry a 12-bit displacement.
				if (indicator == 0) {
					if (pos + 1 >= src.length) break;
					int b2 = src[pos++] & 0xff;
					int b3 = src[pos++] & 0xff;
					len = (((b0 & 0x0f) << 4) | (b2 >>> 4)) + 0x11;
					disp = ((b2 & 0x0f) << 8) | b3;
				} else if (indicator == 1) {
					if (pos + 2 >= src.length) break;
					int b2 = src[pos++] & 0xff;
					int b3 = src[pos++] & 0xff;
					int b4 = src[pos++] & 0xff;
					len = (((b0 & 0x0f) << 12) | (b2 << 4) | (b3 >>> 4)) + 0x111;
					disp = ((b3 & 0x0f) << 8) | b4;
				} else {
					if (pos >= src.length) break;
					int b2 = src[pos++] & 0xff;
					len = indicator + 1;
					disp = ((b0 & 0x0f) << 8) | b2;
				}
				int copyPos = outPos - disp - 1;
				for (int i = 0; i < len && outPos < size; i++) {
					if (copyPos < 0 || copyPos >= outPos) break;
					out[outPos++] = out[copyPos++];
				}
			}
		}
		return outPos == size ? out : Arrays.copyOf(out, size);
	}

	public static byte[] compressLz10(byte[] raw) {
		byte[] data = raw == null ? new byte[0] : raw;
		int size = data.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + size / 8 + 16);
		out.write(0x10);
		if (size <= 0x00FFFFFF) {
			out.write(size & 0xff);
			out.write((size >>> 8) & 0xff);
			out.write((size >>> 16) & 0xff);
		} else {
			out.write(0);
			out.write(0);
			out.write(0);
			writeLe32(out, size);
		}
		int pos = 0;
		while (pos < size) {
			int flagPos = out.size();
			out.write(0);
			int flags = 0;
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			// Setting bit 7-bit fills the flag from the most significant bit down, matching the
			// order the decoders read.
			for (int bit = 0; bit < 8 && pos < size; bit++) {
				Match match = findMatch(data, pos);
				// Only matches of 3 to 18 bytes are encoded, so length-3 fits the high nibble.
				// findMatch keeps the displacement below 0x1000, so it fits the remaining 12 bits.
				if (match.length >= 3) {
					flags |= 1 << (7 - bit);
					int b1 = ((match.length - 3) << 4) | ((match.disp >>> 8) & 0x0f);
					block.write(b1);
					block.write(match.disp & 0xff);
					pos += match.length;
				} else {
					block.write(data[pos++] & 0xff);
				}
			}
			// Patch the placeholder flag byte now that the block is known.
			byte[] blockBytes = block.toByteArray();
			// ByteArrayOutputStream cannot overwrite a byte in place, so the stream is copied out,
			// patched at flagPos and rewritten before the block is appended.
			byte[] full = out.toByteArray();
			full[flagPos] = (byte) flags;
			out.reset();
			try {
				out.write(full);
				out.write(blockBytes);
			} catch (java.io.IOException ignored) {}
		}
		return out.toByteArray();
	}

	private record Match(int length, int disp) {}

	private static Match findMatch(byte[] data, int pos) {
		int size = data.length;
		// Candidates are scanned nearest first within a 4096-byte window. A later candidate
		// replaces the best only when it is strictly longer, so ties keep the smallest
		// displacement, and a full 18-byte match stops the scan.
		int minPos = Math.max(0, pos - 0x1000);
		int bestLen = 0;
		int bestDisp = 0;
		int maxLen = Math.min(18, size - pos);
		if (maxLen < 3) return new Match(0, 0);
		for (int candidate = pos - 1; candidate >= minPos; candidate--) {
			if (data[candidate] != data[pos]) continue;
			int len = 1;
			while (len < maxLen && data[candidate + len] == data[pos + len]) len++;
			if (len >= 3 && len > bestLen) {
				bestLen = len;
				bestDisp = pos - candidate - 1;
				if (bestLen == 18) break;
			}
		}
		return new Match(bestLen, bestDisp);
	}

	private static void writeLe32(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
		out.write((value >>> 16) & 0xff);
		out.write((value >>> 24) & 0xff);
	}
}
