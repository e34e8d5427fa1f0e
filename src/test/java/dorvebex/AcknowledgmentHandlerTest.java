/*
 * Tests that AcknowledgmentHandler resends the newest report of each category until the cloud
 * acknowledges its id, and how it treats failed publications. Each test gets a new handler with a
 * timeout of 30 and a subscription to the clima timers acknowledgments, so report ids restart at
 * RPT_0.
 */
package dorvebex;

import com.google.protobuf.StringValue;

import domain.backend.proto.AcknowledgeV1;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pubsub.PubSubTopic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pubsub.PubSubTopic.DorveBex.Cloud;

class AcknowledgmentHandlerTest extends Harness {
    private static final PubSubTopic REPORT = Cloud.CLIMA_TIMERS_REPORT;
    private AcknowledgmentHandler mAcknowledgments;

    @BeforeEach
    void create() {
        mPrefs.edit().putLong("backendAcknowledgementTimeout", 30).commit();
        mAcknowledgments = new AcknowledgmentHandler(mBus, mPrefs);
        mAcknowledgments.subscribeToAcknowledgments(Cloud.CLIMA_TIMERS_REPORT_ACK);
    }

    @AfterEach
    void unsubscribe() {
        mAcknowledgments.unsubscribe();
    }

    private void report(String category, String text) {
        // The handler picks the message id and passes it to the factory, so each text ends in the
        // id it was sent under.
        mAcknowledgments.publish(REPORT, category, id -> StringValue.of(text + " " + id));
    }

    private List<String> reported() {
        return received(REPORT).stream().map(message -> ((StringValue) message).getValue()).collect(Collectors.toList());
    }

    @Test
    void onlyTheLatestReportOfACategoryIsResentUntilAcknowledged() {
        report("state", "old");
        await(REPORT, (StringValue message) -> message.getValue().equals("old RPT_0"));
        report("state", "new");
        report("other", "other");
        // Ids count across categories: old got RPT_0, new got RPT_1 and other got RPT_2. Awaiting
        // the same message twice shows that it was sent again unchanged.
        final StringValue sent = await(REPORT, (StringValue message) -> message.getValue().equals("new RPT_1"));
        assertEquals(sent, await(REPORT, (StringValue message) -> message.equals(sent)));

        publish(Cloud.CLIMA_TIMERS_REPORT_ACK, AcknowledgeV1.newBuilder().setMessageId("RPT_1").build());
        runFor(150);
        // Superseded by new in the same category, old went out once. New stopped after its ack at
        // two sends, while other, never acknowledged, keeps coming.
        assertEquals(1, Collections.frequency(reported(), "old RPT_0"));
        assertEquals(2, Collections.frequency(reported(), "new RPT_1"));
        assertTrue(Collections.frequency(reported(), "other RPT_2") > 2);
    }

    @Test
    void failedReportsAreRetriedAtOnceUnlessRefusedWith903() {
        failPublications(REPORT, 903);
        report("state", "refused");
        runFor(20);
        failPublications(REPORT, 0);
        runFor(100);
        assertTrue(reported().isEmpty());

        failPublications(REPORT, 500);
        report("state", "failed");
        runFor(20);
        failPublications(REPORT, 0);
        // The refused report took RPT_0 and was dropped for good; the one failing with 500 took
        // RPT_1 and went out once publishing worked again.
        assertEquals("failed RPT_1", this.<StringValue>await(REPORT).getValue());
    }
}
