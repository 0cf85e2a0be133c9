/*
 * Checks XPathAssessor with the XPath "/order/@speed", a map from "rush" to HIGHEST, the default
 * level NORMAL and the range 10 to 50. A mapped value gives its level's number, while an unmapped
 * value or broken XML gives the default's number. A message that is not a TextMessage leaves the
 * priority alone, and a copy with its range set again assesses the same.
 */
package afrl.phoenix.vtd.services.transformation.priority.assessors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;
import afrl.phoenix.services.transformation.priority.RelativePriority;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XPathAssessorTest {

	private static int assess(final PriorityAssessor<Message> assessor, final Message message) {
		final InformationPacket<Message> packet = new InformationPacket<>(new Information<>(message, "text/xml", "order"));
		// The -1 marks the packet as not yet assessed, so a test can tell when the assessor left
		// the priority unchanged.
		packet.setPriority(-1);
		assessor.assessAndAnnotate(packet);
		return packet.getPriority();
	}

	private static PriorityAssessor<Message> assessor() throws Exception {
		final PriorityAssessor<Message> assessor = new XPathAssessor<>("/order/@speed",
				new HashMap<>(Map.of("rush", RelativePriority.HIGHEST)), RelativePriority.NORMAL);
		// Each level maps to 10 + 40*ordinal/4, giving LOWEST 10, LOW 20, NORMAL 30, HIGH 40 and
		// HIGHEST 50.
		assessor.setPriorityRange(new PriorityRange(10, 50));
		return assessor;
	}

	@Test
	void mappedValueGivesItsLevelInTheRange() throws Exception {
		// "rush" maps to HIGHEST, ordinal 4: 10 + 40*4/4 = 50.
		assertEquals(50, assess(assessor(), new TextMessage("<order speed='rush'/>")));
	}

	@Test
	void unmappedValueAndBrokenXmlGiveTheDefault() throws Exception {
		final PriorityAssessor<Message> assessor = assessor();
		// "normal" is not in the map, so the default NORMAL applies: 10 + 40*2/4 = 30. The broken
		// document on the next line gets the same value.
		assertEquals(30, assess(assessor, new TextMessage("<order speed='normal'/>")));
		assertEquals(30, assess(assessor, new TextMessage("<order speed=")));
	}

	@Test
	void messageThatIsNotTextKeepsItsPriority() throws Exception {
		// A byte-only Message is not assessed even though its text would map to HIGHEST, so the
		// marker stays at -1.
		assertEquals(-1, assess(assessor(), () -> "<order speed='rush'/>".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void copyWithItsRangeAssessesTheSame() throws Exception {
		final PriorityAssessor<Message> copy = assessor().copy();
		// The copy gets its own range before assessing, the same order the example program uses.
		copy.setPriorityRange(new PriorityRange(10, 50));
		assertEquals(50, assess(copy, new TextMessage("<order speed='rush'/>")));
	}
}
