package app.ble.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A reader event result crosses processes as a Parcel: what is written reads back the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardReadResultTest {

    // An event frame: 8 header bytes, command code 0, the event code, the payload and 2 trailing bytes.
    private static CardReadResult event(int code, byte[] payload) {
        byte[] frame = new byte[14 + payload.length];
        frame[10] = (byte) (code >> 8);
        frame[11] = (byte) code;
        System.arraycopy(payload, 0, frame, 12, payload.length);
        CardReadResult result = new CardReadResult(frame, frame.length);
        assertTrue(result.parseEventData());
        return result;
    }

    private static byte[] marshall(CardReadResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void resultsWithAppsCardEntriesOrAccountsReadBackFromAParcel() {
        // Event 281: no tags, spec 2, a section of 41 + 32 bytes, entries follow, one entry of 4 + 96 bytes.
        byte[] spec2 = new byte[5 + 73 + 3 + 100];
        spec2[2] = 2;
        spec2[4] = 1;
        spec2[79] = 1;
        spec2[80] = 1;
        CardReadResult[] results = {
                event(260, new byte[]{1, 1, 1, 2, 2, (byte) 0xA0, 0}),   // one EMV app
                event(281, spec2),
                event(296, new byte[]{1, 1, 1, 0x55})};                  // one cash account
        for (CardReadResult result : results) {
            Parcel parcel = Parcel.obtain();
            result.writeToParcel(parcel, 0);
            byte[] written = parcel.marshall();
            parcel.setDataPosition(0);
            assertArrayEquals(written, marshall(CardReadResult.CREATOR.createFromParcel(parcel)));
        }
    }
}
