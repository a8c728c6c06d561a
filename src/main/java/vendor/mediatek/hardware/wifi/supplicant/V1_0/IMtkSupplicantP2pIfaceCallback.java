/*
 * Carries supplicant P2P event text over hardware binder. A Proxy writes the interface token and
 * the text into a parcel and sends transaction 1 one-way, and the app's Stub subclass receives it
 * in onTransact, checks the token, reads the text and calls its own onEvent. The other methods are
 * the base interface every hardware binder interface carries, each under its own fixed transaction
 * code, written by Proxy and answered by Stub. Both sides must agree on each code, on the token,
 * and on the order in which values are written and read. The static helpers turn a binder or a
 * registered instance name into this interface, returning a local Stub directly rather than a
 * Proxy.
 */
package vendor.mediatek.hardware.wifi.supplicant.V1_0;

/**
 * Callback interface the supplicant P2P service calls back on. Registered through
 * IMtkSupplicantP2pIface.registerCallback; each supplicant event arrives as one onEvent text line.
 */
public interface IMtkSupplicantP2pIfaceCallback extends android.hidl.base.V1_0.IBase {
    /**
     * This descriptor is the token that onEvent requests carry and that the Stub enforces, and
     * asInterface and queryLocalInterface match against it, so both processes must use the same
     * text.
     */
    public static final String kInterfaceName = "vendor.mediatek.hardware.wifi.supplicant@1.0::IMtkSupplicantP2pIfaceCallback";

    /**
     * Resolves a binder to this interface, null when the binder is null or does not list
     * kInterfaceName in its interface chain.
     */
    static IMtkSupplicantP2pIfaceCallback asInterface(android.os.IHwBinder binder) {
        if (binder == null) {
            return null;
        }

        // In the same process the binder is a Stub, whose queryLocalInterface returns itself, so
        // calls go straight to it with no transaction.
        android.os.IHwInterface iface =
                binder.queryLocalInterface(kInterfaceName);

        if ((iface != null) && (iface instanceof IMtkSupplicantP2pIfaceCallback)) {
            return (IMtkSupplicantP2pIfaceCallback)iface;
        }

        // For a remote binder the Proxy is built first, then confirmed with a real interfaceChain
        // transaction.
        IMtkSupplicantP2pIfaceCallback proxy = new IMtkSupplicantP2pIfaceCallback.Proxy(binder);

        try {
            // A Stub answers with this interface's descriptor followed by the base one, so a
            // matching peer passes on the first entry.
            for (String descriptor : proxy.interfaceChain()) {
                if (descriptor.equals(kInterfaceName)) {
                    return proxy;
                }
            }
        } catch (android.os.RemoteException e) {
        }

        // Reached when the remote chain lacks this descriptor or the interfaceChain call failed.
        return null;
    }

    static IMtkSupplicantP2pIfaceCallback castFrom(android.os.IHwInterface iface) {
        // Goes through the binder, so an object already cast to another interface can be resolved
        // again as this one.
        return (iface == null) ? null : asInterface(iface.asBinder());
    }

    @Override
    public android.os.IHwBinder asBinder();

    static IMtkSupplicantP2pIfaceCallback getService(String serviceName, boolean retry) throws android.os.RemoteException {
        // Looks up the instance registered under serviceName for this descriptor; retry is passed
        // through to HwBinder unchanged.
        return asInterface(android.os.HwBinder.getService(kInterfaceName, serviceName, retry));
    }

    static IMtkSupplicantP2pIfaceCallback getService(boolean retry) throws android.os.RemoteException {
        // "default" is the instance name that the overloads without a serviceName use.
        return getService("default", retry);
    }

    static IMtkSupplicantP2pIfaceCallback getService(String serviceName) throws android.os.RemoteException {
        // Same lookup without the retry argument, leaving HwBinder's own default.
        return asInterface(android.os.HwBinder.getService(kInterfaceName, serviceName));
    }

    static IMtkSupplicantP2pIfaceCallback getService() throws android.os.RemoteException {
        return getService("default");
    }

    /**
     * One supplicant event as text, e.g. "WPS-FAIL ... config_error=N". Oneway: the supplicant
     * does not wait for the callback.
     */
    void onEvent(String str)
        throws android.os.RemoteException;

    /**
     * These base-interface methods come with every hardware binder interface; the Proxy sends them
     * under the base token and the Stub answers them itself.
     */
    java.util.ArrayList<String> interfaceChain()
        throws android.os.RemoteException;
    void debug(android.os.NativeHandle fd, java.util.ArrayList<String> options)
        throws android.os.RemoteException;
    String interfaceDescriptor()
        throws android.os.RemoteException;
    java.util.ArrayList<byte[/* 32 */]> getHashChain()
        throws android.os.RemoteException;
    void setHALInstrumentation()
        throws android.os.RemoteException;
    boolean linkToDeath(android.os.IHwBinder.DeathRecipient recipient, long cookie)
        throws android.os.RemoteException;
    void ping()
        throws android.os.RemoteException;
    android.hidl.base.V1_0.DebugInfo getDebugInfo()
        throws android.os.RemoteException;
    void notifySyspropsChanged()
        throws android.os.RemoteException;
    boolean unlinkToDeath(android.os.IHwBinder.DeathRecipient recipient)
        throws android.os.RemoteException;

    /**
     * Supplicant side: turns onEvent into transaction 1 on mRemote.
     */
    public static final class Proxy implements IMtkSupplicantP2pIfaceCallback {
        /**
         * The remote binder that every call in this class is sent through.
         */
        private android.os.IHwBinder mRemote;

        public Proxy(android.os.IHwBinder remote) {
            // Fails at construction, not at the first call, when the binder is null.
            mRemote = java.util.Objects.requireNonNull(remote);
        }

        @Override
        public android.os.IHwBinder asBinder() {
            return mRemote;
        }

        @Override
        public String toString() {
            try {
                // Needs a remote call; if that fails, the fixed text below is returned instead, so
                // toString never throws.
                return this.interfaceDescriptor() + "@Proxy";
            } catch (android.os.RemoteException ex) {
                /* ignored; handled below. */
            }
            return "[class or subclass of " + IMtkSupplicantP2pIfaceCallback.kInterfaceName + "]@Proxy";
        }

        @Override
        public final boolean equals(java.lang.Object other) {
            // Two interface objects compare equal when they wrap the same binder.
            return android.os.HidlSupport.interfacesEqual(this, other);
        }

        @Override
        public final int hashCode() {
            // Hashes the binder, so the hash agrees with equals.
            return this.asBinder().hashCode();
        }

        // Methods from ::vendor::mediatek::hardware::wifi::supplicant::V1_0::IMtkSupplicantP2pIfaceCallback follow.
        @Override
        public void onEvent(String str)
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            // The token goes first and the string second, the same order in which the Stub's
            // onTransact reads them.
            _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIfaceCallback.kInterfaceName);
            _hidl_request.writeString(str);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // Flag 1 makes the call one-way: transact returns without waiting, so no reply is
                // checked or read.
                mRemote.transact(1 /* onEvent */, _hidl_request, _hidl_reply, 1 /* oneway */);
                // Frees the memory the request held, now that the data has gone out.
                _hidl_request.releaseTemporaryStorage();
            } finally {
                // The reply parcel is released even when transact throws.
                _hidl_reply.release();
            }
        }

        // Methods from ::android::hidl::base::V1_0::IBase follow.
        @Override
        public java.util.ArrayList<String> interfaceChain()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            // Base methods carry the base interface's token, which is the one the Stub enforces
            // for them.
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // Flags 0 make the call two-way, so transact waits until the reply has arrived.
                mRemote.transact(256067662 /* interfaceChain */, _hidl_request, _hidl_reply, 0 /* flags */);
                // Throws if the remote did not report success, before anything is read from the
                // reply.
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                // The Stub writes the status and then this string vector, so the reply is read in
                // that order.
                java.util.ArrayList<String> _hidl_out_descriptors = _hidl_reply.readStringVector();
                return _hidl_out_descriptors;
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public void debug(android.os.NativeHandle fd, java.util.ArrayList<String> options)
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);
            _hidl_request.writeNativeHandle(fd);
            // The handle goes before the options, the order in which the Stub reads them.
            _hidl_request.writeStringVector(options);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(256131655 /* debug */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public String interfaceDescriptor()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // Two-way call; the reply holds a single string after the status.
                mRemote.transact(256136003 /* interfaceDescriptor */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                String _hidl_out_descriptor = _hidl_reply.readString();
                return _hidl_out_descriptor;
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public java.util.ArrayList<byte[/* 32 */]> getHashChain()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // Two-way call; the reply carries a vector of 32-byte entries.
                mRemote.transact(256398152 /* getHashChain */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                java.util.ArrayList<byte[/* 32 */]> _hidl_out_hashchain =  new java.util.ArrayList<byte[/* 32 */]>();
                {
                    // The 16-byte header of the vector: its data pointer at offset 0, the entry
                    // count at 8, and an ownership flag at 12.
                    android.os.HwBlob _hidl_blob = _hidl_reply.readBuffer(16 /* size */);
                    {
                        int _hidl_vec_size = _hidl_blob.getInt32(0 + 8 /* offsetof(hidl_vec<T>, mSize) */);
                        // The entries lie in a separate buffer of count times 32 bytes, 64 for two
                        // entries, linked to the header's pointer field at offset 0.
                        android.os.HwBlob childBlob = _hidl_reply.readEmbeddedBuffer(
                                _hidl_vec_size * 32,_hidl_blob.handle(),
                                0 + 0 /* offsetof(hidl_vec<T>, mBuffer) */,true /* nullable */);

                        _hidl_out_hashchain.clear();
                        for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; ++_hidl_index_0) {
                            byte[/* 32 */] _hidl_vec_element = new byte[32];
                            {
                                // Entry i starts at i * 32, so the second entry is copied from
                                // offset 32.
                                long _hidl_array_offset_1 = _hidl_index_0 * 32;
                                childBlob.copyToInt8Array(_hidl_array_offset_1, (byte[/* 32 */]) _hidl_vec_element, 32 /* size */);
                                _hidl_array_offset_1 += 32 * 1;
                            }
                            _hidl_out_hashchain.add(_hidl_vec_element);
                        }
                    }
                }
                return _hidl_out_hashchain;
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public void setHALInstrumentation()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // One-way, like onEvent: nothing is read back.
                mRemote.transact(256462420 /* setHALInstrumentation */, _hidl_request, _hidl_reply, 1 /* oneway */);
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public boolean linkToDeath(android.os.IHwBinder.DeathRecipient recipient, long cookie)
                throws android.os.RemoteException {
            // Handled on the local binder object, with no transaction sent.
            return mRemote.linkToDeath(recipient, cookie);
        }
        @Override
        public void ping()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // Takes no arguments and returns no value; it returns normally only once the
                // remote has answered with success.
                mRemote.transact(256921159 /* ping */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public android.hidl.base.V1_0.DebugInfo getDebugInfo()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // The reply holds the remote process's debug info after the status.
                mRemote.transact(257049926 /* getDebugInfo */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                android.hidl.base.V1_0.DebugInfo _hidl_out_info = new android.hidl.base.V1_0.DebugInfo();
                ((android.hidl.base.V1_0.DebugInfo) _hidl_out_info).readFromParcel(_hidl_reply);
                return _hidl_out_info;
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public void notifySyspropsChanged()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(android.hidl.base.V1_0.IBase.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // One-way: the call returns without waiting for the remote.
                mRemote.transact(257120595 /* notifySyspropsChanged */, _hidl_request, _hidl_reply, 1 /* oneway */);
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        @Override
        public boolean unlinkToDeath(android.os.IHwBinder.DeathRecipient recipient)
                throws android.os.RemoteException {
            // Like linkToDeath, this is handled locally on the binder.
            return mRemote.unlinkToDeath(recipient);
        }
    }

    /**
     * App side: an implementation extends it and overrides onEvent; onTransact decodes
     * transaction 1 into that call.
     */
    public static abstract class Stub extends android.os.HwBinder implements IMtkSupplicantP2pIfaceCallback {
        @Override
        public android.os.IHwBinder asBinder() {
            // The Stub is itself the binder that the service registers and that other processes
            // call.
            return this;
        }

        @Override
        public final java.util.ArrayList<String> interfaceChain() {
            // Lists this interface first and the base one second; the asInterface check in other
            // processes searches this list.
            return new java.util.ArrayList<String>(java.util.Arrays.asList(
                    IMtkSupplicantP2pIfaceCallback.kInterfaceName,
                    android.hidl.base.V1_0.IBase.kInterfaceName));

        }

        @Override
        public void debug(android.os.NativeHandle fd, java.util.ArrayList<String> options) {
            // Does nothing; the method is not final, so a subclass can override it.
            return;

        }

        @Override
        public final String interfaceDescriptor() {
            // Final, so a subclass cannot report another descriptor.
            return IMtkSupplicantP2pIfaceCallback.kInterfaceName;

        }

        /**
         * One 32-byte entry for each interface in interfaceChain, in the same order; onTransact
         * rejects any entry that is not exactly 32 bytes.
         */
        @Override
        public final java.util.ArrayList<byte[/* 32 */]> getHashChain() {
            // The first entry should be the hash of IMtkSupplicantP2pIfaceCallback.hal, which is
            // not known here: 32 zero bytes stand in. The second is the IBase hash.
            return new java.util.ArrayList<byte[/* 32 */]>(java.util.Arrays.asList(
                    new byte[32] /* placeholder */,
                    new byte[/* 32 */]{-20,127,-41,-98,-48,45,-6,-123,-68,73,-108,38,-83,-82,62,-66,35,-17,5,36,-13,-51,105,87,19,-109,36,-72,59,24,-54,76} /* ec7fd79ed02dfa85bc49942cadae3ebe23ef0524f3cd6957139324b83b18ca4c */));

        }

        /**
         * Does nothing, and since the call is one-way no reply is expected.
         */
        @Override
        public final void setHALInstrumentation() {

        }

        @Override
        public final boolean linkToDeath(android.os.IHwBinder.DeathRecipient recipient, long cookie) {
            // Returns true without registering the recipient.
            return true;

        }

        @Override
        public final void ping() {
            // Returning at all is the answer: onTransact then writes a success status.
            return;

        }

        @Override
        public final android.hidl.base.V1_0.DebugInfo getDebugInfo() {
            android.hidl.base.V1_0.DebugInfo info = new android.hidl.base.V1_0.DebugInfo();
            // The pid field holds whatever HidlSupport.getPidIfSharable returns; the pointer is 0
            // and the architecture is left unknown.
            info.pid = android.os.HidlSupport.getPidIfSharable();
            info.ptr = 0;
            info.arch = android.hidl.base.V1_0.DebugInfo.Architecture.UNKNOWN;
            return info;

        }

        @Override
        public final void notifySyspropsChanged() {
            // Turns on instrumentation in this process when the system reports changed properties.
            android.os.HwBinder.enableInstrumentation();

        }

        @Override
        public final boolean unlinkToDeath(android.os.IHwBinder.DeathRecipient recipient) {
            // Returns true without looking anything up.
            return true;

        }

        @Override
        public android.os.IHwInterface queryLocalInterface(String descriptor) {
            // Returns itself only for this exact descriptor, which lets asInterface in the same
            // process skip the Proxy.
            if (kInterfaceName.equals(descriptor)) {
                return this;
            }
            return null;
        }

        public void registerAsService(String serviceName) throws android.os.RemoteException {
            // After this, getService with the same serviceName finds this object.
            registerService(serviceName);
        }

        @Override
        public String toString() {
            // Unlike the Proxy's toString, this makes no remote call.
            return this.interfaceDescriptor() + "@Stub";
        }

        @Override
        public void onTransact(int _hidl_code, android.os.HwParcel _hidl_request, final android.os.HwParcel _hidl_reply, int _hidl_flags)
                throws android.os.RemoteException {
            // These codes must match the ones the Proxy passes to transact; a code with no case
            // here is ignored and no reply is sent.
            switch (_hidl_code) {
                case 1 /* onEvent */:
                {
                    // Throws when the request's token is not this interface's descriptor, before
                    // anything else is read.
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIfaceCallback.kInterfaceName);

                    // Read in the order the Proxy wrote: the token, then the string.
                    String str = _hidl_request.readString();
                    // Oneway: nothing is written back.
                    onEvent(str);
                    break;
                }

                case 256067662 /* interfaceChain */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    java.util.ArrayList<String> _hidl_out_descriptors = interfaceChain();
                    // The status comes before the payload, because the Proxy calls verifySuccess
                    // before it reads anything.
                    _hidl_reply.writeStatus(android.os.HwParcel.STATUS_SUCCESS);
                    _hidl_reply.writeStringVector(_hidl_out_descriptors);
                    // Only two-way calls send a reply; the one-way cases (onEvent,
                    // setHALInstrumentation, notifySyspropsChanged) never call send.
                    _hidl_reply.send();
                    break;
                }

                case 256131655 /* debug */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    android.os.NativeHandle fd = _hidl_request.readNativeHandle();
                    // The handle is read before the options, matching the order in which the Proxy
                    // wrote them.
                    java.util.ArrayList<String> options = _hidl_request.readStringVector();
                    debug(fd, options);
                    _hidl_reply.writeStatus(android.os.HwParcel.STATUS_SUCCESS);
                    _hidl_reply.send();
                    break;
                }

                case 256136003 /* interfaceDescriptor */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    String _hidl_out_descriptor = interfaceDescriptor();
                    _hidl_reply.writeStatus(android.os.HwParcel.STATUS_SUCCESS);
                    _hidl_reply.writeString(_hidl_out_descriptor);
                    _hidl_reply.send();
                    break;
                }

                case 256398152 /* getHashChain */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    java.util.ArrayList<byte[/* 32 */]> _hidl_out_hashchain = getHashChain();
                    _hidl_reply.writeStatus(android.os.HwParcel.STATUS_SUCCESS);
                    {
                        // The same 16-byte vector header that the Proxy reads.
                        android.os.HwBlob _hidl_blob = new android.os.HwBlob(16 /* size */);
                        {
                            int _hidl_vec_size = _hidl_out_hashchain.size();
                            // The entry count goes at offset 8 and the ownership flag false at
                            // offset 12.
                            _hidl_blob.putInt32(0 + 8 /* offsetof(hidl_vec<T>, mSize) */, _hidl_vec_size);
                            _hidl_blob.putBool(0 + 12 /* offsetof(hidl_vec<T>, mOwnsBuffer) */, false);
                            // One buffer of count times 32 bytes, 64 for two entries, holds all
                            // the entries.
                            android.os.HwBlob childBlob = new android.os.HwBlob((int)(_hidl_vec_size * 32));
                            for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; ++_hidl_index_0) {
                                {
                                    long _hidl_array_offset_1 = _hidl_index_0 * 32;
                                    byte[] _hidl_array_item_1 = (byte[/* 32 */]) _hidl_out_hashchain.get(_hidl_index_0);

                                    // A null entry or one of the wrong length throws before the
                                    // reply is sent.
                                    if (_hidl_array_item_1 == null || _hidl_array_item_1.length != 32) {
                                        throw new IllegalArgumentException("Array element is not of the expected length");
                                    }

                                    // Entry i is placed at offset i * 32.
                                    childBlob.putInt8Array(_hidl_array_offset_1, _hidl_array_item_1);
                                    _hidl_array_offset_1 += 32 * 1;
                                }
                            }
                            // Links the entry buffer to the header's pointer field at offset 0.
                            _hidl_blob.putBlob(0 + 0 /* offsetof(hidl_vec<T>, mBuffer) */, childBlob);
                        }
                        _hidl_reply.writeBuffer(_hidl_blob);
                    }
                    _hidl_reply.send();
                    break;
                }

                case 256462420 /* setHALInstrumentation */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    // One-way, so no status or reply is written.
                    setHALInstrumentation();
                    break;
                }

                case 256921159 /* ping */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    ping();
                    // An empty success reply is the whole answer to a ping.
                    _hidl_reply.writeStatus(android.os.HwParcel.STATUS_SUCCESS);
                    _hidl_reply.send();
                    break;
                }

                case 257049926 /* getDebugInfo */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    // The status is written first, then the DebugInfo fields.
                    android.hidl.base.V1_0.DebugInfo _hidl_out_info = getDebugInfo();
                    _hidl_reply.writeStatus(android.os.HwParcel.STATUS_SUCCESS);
                    ((android.hidl.base.V1_0.DebugInfo) _hidl_out_info).writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 257120595 /* notifySyspropsChanged */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    // One-way, so nothing is sent back.
                    notifySyspropsChanged();
                    break;
                }

            }
        }
    }
}
