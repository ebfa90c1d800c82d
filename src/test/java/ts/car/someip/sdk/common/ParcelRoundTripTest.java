/*
 * Checks that SomeIpData, SSLConfig and EventInfo come back unchanged after writeToParcel followed
 * by CREATOR.createFromParcel on a Robolectric Parcel. written() serialises a value and rewinds
 * the parcel so reading starts at its beginning. Some tests read raw fields instead, to check the
 * layout, or overwrite a field to see how an unknown value is read.
 */
package ts.car.someip.sdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data that crosses the binder, written to and read back from a real Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Without setDataPosition(0), reading would start after the written data.
     */
    private static Parcel written(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void someIpDataKeepsTopicTimeAndPayload() {
        SomeIpData data = SomeIpData.CREATOR.createFromParcel(
                written(new SomeIpData(0x0009000100018010L, 42L, new byte[] {1, 2, 3})));

        assertEquals(0x0009000100018010L, data.getTopic());
        assertEquals(42L, data.getTimeStamp());
        assertArrayEquals(new byte[] {1, 2, 3}, data.getPayload());
    }

    @Test
    public void someIpDataNullPayloadIsLengthMinusOne() {
        // The layout starts with two longs and then the payload length as an int, which is -1 for
        // a null payload.
        Parcel parcel = written(new SomeIpData(7L, 9L, (byte[]) null));
        parcel.readLong();
        parcel.readLong();
        assertEquals(-1, parcel.readInt());

        // The topic-only constructor leaves the payload null, and it stays null after the round
        // trip.
        assertNull(SomeIpData.CREATOR.createFromParcel(written(new SomeIpData(7L))).getPayload());
        // readFromParcel fills an out argument in place and clears a payload it held before
        SomeIpData out = new SomeIpData(1L, new byte[] {5});
        // Reads into an existing object, so the old payload {5} must be replaced, not kept.
        out.readFromParcel(written(new SomeIpData(7L, 9L, (byte[]) null)));
        assertEquals(7L, out.getTopic());
        assertNull(out.getPayload());
    }

    @Test
    public void someIpDataFromByteList() {
        // The list constructor unboxes each Byte and keeps signed values such as -1.
        SomeIpData data = new SomeIpData(3L, 4L, new ArrayList<>(Arrays.asList((byte) 1, (byte) -1)));

        assertArrayEquals(new byte[] {1, -1}, data.getPayload());
    }

    @Test
    public void sslConfigKeepsAllFields() {
        ArrayList<String> trusted = new ArrayList<>(Arrays.asList("ca1", "ca2"));
        SSLConfig config = SSLConfig.CREATOR.createFromParcel(
                written(new SSLConfig(VerifyModeType.TWO_WAY, "chain", "key", trusted)));

        assertEquals(VerifyModeType.TWO_WAY, config.getVerifyModeType());
        assertEquals("chain", config.getCertificateChain());
        assertEquals("key", config.getPrivateKey());
        assertEquals(trusted, config.getTrustedCertificates());
    }

    @Test
    public void sslConfigNullOrUnknownModeReadsAsOneWay() {
        // A null mode is written so that it reads back as ONE_WAY, and the unset strings and list
        // come back null.
        SSLConfig config = SSLConfig.CREATOR.createFromParcel(written(new SSLConfig((VerifyModeType) null)));
        assertEquals(VerifyModeType.ONE_WAY, config.getVerifyModeType());
        assertNull(config.getCertificateChain());
        assertNull(config.getTrustedCertificates());

        // written() leaves the position at 0, so the writeInt below overwrites the first int,
        // where the mode code sits. The chain after it is untouched, which the last assert checks.
        Parcel parcel = written(new SSLConfig(VerifyModeType.TWO_WAY, "chain"));
        // an unknown mode code in place of TWO_WAY's
        parcel.writeInt(5);
        // Rewinds again, because writeInt moved the position past the overwritten int.
        parcel.setDataPosition(0);
        config = SSLConfig.CREATOR.createFromParcel(parcel);
        assertEquals(VerifyModeType.ONE_WAY, config.getVerifyModeType());
        assertEquals("chain", config.getCertificateChain());
    }

    @Test
    public void eventInfoKeepsTopicFlagAndDescription() {
        EventInfo info = EventInfo.CREATOR.createFromParcel(written(new EventInfo(11L, true, "wiper")));
        assertEquals(11L, info.getTopic());
        assertTrue(info.getSubscribed());
        assertEquals("wiper", info.getDescription());

        // A false flag with a null description must also read back.
        assertFalse(EventInfo.CREATOR.createFromParcel(written(new EventInfo(11L, false, null))).getSubscribed());
    }
}
