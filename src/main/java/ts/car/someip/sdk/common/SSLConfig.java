/*
 * Parcelable bundle of TLS settings for the remote service: a verification mode, a certificate
 * chain, a private key and a list of trusted certificates, each possibly null. Parcelling uses the
 * fixed order mode as int, chain, key, list. Reading maps the mode int back through
 * VerifyModeType.valueOf, so a null mode comes back as ONE_WAY.
 */
package ts.car.someip.sdk.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SSLConfig implements Parcelable {

    private VerifyModeType verifyModeType;
    private String certificateChain;
    private String privateKey;
    private ArrayList<String> trustedCertificates;

    /**
     * Leaves every field null; the setters fill them in.
     */
    public SSLConfig() {
    }

    public SSLConfig(VerifyModeType verifyModeType) {
        this.verifyModeType = verifyModeType;
        this.certificateChain = null;
        this.privateKey = null;
        this.trustedCertificates = null;
    }

    public SSLConfig(VerifyModeType verifyModeType, String certificateChain) {
        this.verifyModeType = verifyModeType;
        this.certificateChain = certificateChain;
        this.privateKey = null;
        this.trustedCertificates = null;
    }

    public SSLConfig(VerifyModeType verifyModeType, String certificateChain, String privateKey) {
        this.verifyModeType = verifyModeType;
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
        this.trustedCertificates = null;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show in this object.
     */
    public SSLConfig(VerifyModeType verifyModeType, String certificateChain, String privateKey, ArrayList<String> trustedCertificates) {
        this.verifyModeType = verifyModeType;
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
        this.trustedCertificates = trustedCertificates;
    }


    public SSLConfig(Parcel in) {
        // An int with no matching mode becomes ONE_WAY instead of failing.
        this.verifyModeType = VerifyModeType.valueOf(in.readInt());
        this.certificateChain = in.readString();
        this.privateKey = in.readString();
        // Returns null when a null list was written, so a missing list survives the round trip.
        this.trustedCertificates = in.createStringArrayList();
    }

    public static final Creator<SSLConfig> CREATOR = new Creator<SSLConfig>() {
        @Override public SSLConfig createFromParcel(Parcel in) {
            return new SSLConfig(in);
        }

        @Override public SSLConfig[] newArray(int size) {
            return new SSLConfig[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // A null mode is written as ONE_WAY's value, 0, so every written config carries a valid
        // mode.
        dest.writeInt(this.verifyModeType == null ? VerifyModeType.ONE_WAY.getType() : this.verifyModeType.getType());
        dest.writeString(certificateChain);
        dest.writeString(privateKey);
        dest.writeStringList(trustedCertificates);
    }

    /**
     * Uses the same layout as the Parcel constructor and refills an existing object in place.
     */
    public void readFromParcel(Parcel in) {
        verifyModeType = VerifyModeType.valueOf(in.readInt());
        certificateChain = in.readString();
        privateKey = in.readString();
        trustedCertificates = in.createStringArrayList();
    }

    public VerifyModeType getVerifyModeType() {
        return verifyModeType;
    }

    public void setVerifyModeType(VerifyModeType verifyModeType) {
        this.verifyModeType = verifyModeType;
    }

    public String getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(String certificateChain) {
        this.certificateChain = certificateChain;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public ArrayList<String> getTrustedCertificates() {
        return trustedCertificates;
    }

    public void setTrustedCertificates(ArrayList<String> trustedCertificates) {
        this.trustedCertificates = trustedCertificates;
    }

    /**
     * The private key and certificate chain show only their lengths and the trusted list only its
     * size, so no key material reaches a log.
     */
    @Override
    public String toString() {
        return "SSLConfig{" +
                "verifyModeType=" + verifyModeType +
                ", privateKey=" + (privateKey == null ? "null" : privateKey.length()) +
                ", certificateChain=" + (certificateChain == null ? "null" : certificateChain.length()) +
                ", trustedCertificates=" + (trustedCertificates == null ? "null" : trustedCertificates.size()) +
                '}';
    }
}
