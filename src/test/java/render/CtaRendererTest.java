package render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import org.junit.jupiter.api.Test;

class CtaRendererTest {

    @Test
    void countsThatReadAsNegativeGiveNoFramesOrPlacements() {
        // A 1x1 animation declaring 0xFFFFFFFF frames, with one 7-byte frame record after it.
        byte[] animation = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(1).putInt(-1).array();
        List<CtaRenderer.CtaAnimation> animations = CtaRenderer.parseArchive(NarcArchive.build(List.of(animation)));
        assertEquals(1, animations.size());
        assertTrue(animations.get(0).frames().isEmpty());

        // A 0x0E section declaring 0xFFFFFFFF placements, with one 6-byte record after it.
        byte[] section = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x0E).putInt(16).putInt(-1).array();
        CtaRenderer.CtaSection parsed = CtaRenderer.parseSection(section);
        assertTrue(parsed.placements().isEmpty());
        assertTrue(parsed.anomalies().contains("truncated placement list"), parsed.anomalies()::toString);
    }
}
