/*
 * Verification modes for SSLConfig, each carrying the int used to parcel it.
 */
package ts.car.someip.sdk.common;

public enum VerifyModeType {
    ONE_WAY(0),
    TWO_WAY(1);

    private final int type;

    VerifyModeType(final int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Linear search by value; any unknown int, such as 5, maps to ONE_WAY.
     */
    public static VerifyModeType valueOf(int type) {
        for (VerifyModeType t : VerifyModeType.values()) {
            if (type == t.type) {
                return t;
            }
        }
        return ONE_WAY;
    }
}
