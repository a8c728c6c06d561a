package vendor.mediatek.hardware.wifi.supplicant.V1_0;

/**
 * Status returned by every IMtkSupplicantP2pIface call. code 0 means success; debugMessage may
 * carry the supplicant's reason for a failure. On the wire it is a 24-byte struct: the int32 code
 * at offset 0 and a hidl_string at offset 8.
 */
public final class MtkSupplicantStatus {
    public int code;
    public String debugMessage = new String();

    /**
     * Reads the whole 24-byte struct as one buffer, then resolves the string that the struct
     * points to.
     */
    public final void readFromParcel(android.os.HwParcel parcel) {
        android.os.HwBlob blob = parcel.readBuffer(24 /* size */);
        readEmbeddedFromParcel(parcel, blob, 0 /* parentOffset */);
    }

    public final void readEmbeddedFromParcel(
            android.os.HwParcel parcel, android.os.HwBlob _hidl_blob, long _hidl_offset) {
        code = _hidl_blob.getInt32(_hidl_offset + 0);
        debugMessage = _hidl_blob.getString(_hidl_offset + 8);

        // The string's characters travel in their own embedded buffer, length plus the
        // terminating NUL.
        parcel.readEmbeddedBuffer(
                ((String) debugMessage).getBytes().length + 1,
                _hidl_blob.handle(),
                _hidl_offset + 8 + 0 /* offsetof(hidl_string, mBuffer) */,false /* nullable */);

    }

    public final void writeToParcel(android.os.HwParcel parcel) {
        android.os.HwBlob _hidl_blob = new android.os.HwBlob(24 /* size */);
        writeEmbeddedToBlob(_hidl_blob, 0 /* parentOffset */);
        parcel.writeBuffer(_hidl_blob);
    }

    /**
     * Offsets must stay in step with readEmbeddedFromParcel: code at 0 and the string at 8, which
     * leaves bytes 4 to 7 unused. 8 plus the 16-byte hidl_string gives the 24 used by
     * writeToParcel.
     */
    public final void writeEmbeddedToBlob(
            android.os.HwBlob _hidl_blob, long _hidl_offset) {
        _hidl_blob.putInt32(_hidl_offset + 0, code);
        _hidl_blob.putString(_hidl_offset + 8, debugMessage);
    }
};
