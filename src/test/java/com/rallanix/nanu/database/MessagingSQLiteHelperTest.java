/*
 * Stores messages through MessagingSQLiteHelper on a Robolectric application context and reads
 * them back through three queries: by message id, the pending list and the inbox list. The first
 * test checks that an id and a timestamp larger than an int come back unchanged from each query.
 * The second stores two messages on one thread and expects the inbox row to carry the body stored
 * last.
 */
package com.rallanix.nanu.database;

import static org.junit.Assert.assertEquals;

import com.rallanix.nanu.models.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingSQLiteHelperTest {

    @Test
    public void idsAndTimesBeyondAnIntComeBackWhole() {
        // a thread with a number and no contact has the number as its id
        long number = 6598765432L, time = 1797522314238L;
        MessagingSQLiteHelper db = new MessagingSQLiteHelper(RuntimeEnvironment.getApplication());
        Messages m = new Messages();
        m.setMessage_id(number);
        m.setReceiver_id(number);
        m.setReceiver_number("6598765432");
        m.setMessage_body("Hello");
        m.setMessage_type(1);
        // The pending list read below is expected to include a message stored with this status;
        // the second test never sets a status.
        m.setMessage_status(100);
        m.setMessage_date("2026-12-17 15:45:37");
        m.setMessage_timestamp(time);
        db.regNewMessage(m);

        Messages shown = db.getListOfMessagesByMessageId(number).get(0);
        assertEquals(number, shown.getMessage_id());
        assertEquals(number, shown.getReceiver_id());
        assertEquals(time, shown.getMessage_timestamp());
        Messages pending = db.getAllPendingMessages().get(0);
        assertEquals(number, pending.getMessage_id());
        assertEquals(time, pending.getMessage_timestamp());
        assertEquals(number, db.getNanuInboxList().get(0).getmContactId());
    }

    @Test
    public void theInboxShowsTheNewestMessageOfAThread() {
        MessagingSQLiteHelper db = new MessagingSQLiteHelper(RuntimeEnvironment.getApplication());
        // Both messages share id, receiver and date, so only the order of the two writes separates
        // them; the inbox is expected to show the later body.
        for (String body : new String[] {"first", "second"}) {
            Messages m = new Messages();
            m.setMessage_id(6591234567L);
            m.setReceiver_id(6591234567L);
            m.setReceiver_number("6591234567");
            m.setMessage_body(body);
            m.setMessage_type(1);
            m.setMessage_date("2026-12-17 15:45:37");
            db.regNewMessage(m);
        }
        assertEquals("second", db.getNanuInboxList().get(0).getmMessage());
    }
}
