/*
 * Defines a binder interface for a vendor Wi-Fi peer-to-peer supplicant service. A client-side
 * Proxy packs each call into an HwParcel and sends it with a numeric transaction code. A
 * server-side Stub decodes that code in onTransact, calls the subclass's implementation and writes
 * the reply. Getters hand back a status and one string through a per-method callback; setters
 * return only a status. asInterface and getService return a local Stub directly, or a Proxy whose
 * remote interface chain was checked. Each Proxy method and its Stub case must agree on code,
 * interface token, and field order and types.
 */
package vendor.mediatek.hardware.wifi.supplicant.V1_0;

/**
 * Extending the base HIDL interface means every implementation also answers the base calls
 * declared further down. Those calls travel with the base interface token, not kInterfaceName, and
 * use large fixed transaction codes rather than the small codes 1 to 34 used by this interface's
 * own methods.
 */
public interface IMtkSupplicantP2pIface extends android.hidl.base.V1_0.IBase {
    /**
     * The descriptor is used in three places. It is the interface token written first in every
     * non-base request and checked by the Stub. It is the name passed to HwBinder.getService.
     * asInterface accepts a remote object only when this exact string appears in its
     * interfaceChain.
     */
    public static final String kInterfaceName = "vendor.mediatek.hardware.wifi.supplicant@1.0::IMtkSupplicantP2pIface";

    /**
     * On a Proxy this registers the recipient on the remote binder, which reports its death with
     * the given cookie. The Stub version returns true without storing the recipient.
     */
    boolean linkToDeath(android.os.IHwBinder.DeathRecipient recipient, long cookie)
        throws android.os.RemoteException;

    /**
     * Registers the given callback to receive events from this interface.
     *
     * @param callback An instance of the |IMtkSupplicantP2pIfaceCallback| HIDL
     *        interface object.
     * @return status Status of the operation.
     */
    MtkSupplicantStatus registerCallback(IMtkSupplicantP2pIfaceCallback callback)
        throws android.os.RemoteException;

    /**
     * Getters that take a callback return nothing directly. In the Proxy, the callback runs
     * synchronously on the calling thread after the reply is decoded. It receives the status first
     * and the string second, before the reply parcel is released.
     */
    void getWpsPinConnect(getWpsPinConnectCallback _hidl_cb)
        throws android.os.RemoteException;
    void getWpsPinConnected(getWpsPinConnectedCallback _hidl_cb)
        throws android.os.RemoteException;

    void getP2pListenChannel(getP2pListenChannelCallback _hidl_cb)
        throws android.os.RemoteException;
    /**
     * Methods returning MtkSupplicantStatus send their arguments and block until the reply
     * arrives. They return only the decoded status; no other value comes back from the remote
     * side.
     */
    MtkSupplicantStatus setP2pPerStaPsk(boolean enable)
        throws android.os.RemoteException;
    MtkSupplicantStatus removePerStation(String peerMacAddress)
        throws android.os.RemoteException;
    MtkSupplicantStatus setOperationChannel(int channel)
        throws android.os.RemoteException;
    void getSupportOperationChannel(getSupportOperationChannelCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus setPassphrase(String oldpassphrase, String newpassphrase)
        throws android.os.RemoteException;
    MtkSupplicantStatus setPassphrasenetid(int netword, String newpassphrase)
        throws android.os.RemoteException;
    MtkSupplicantStatus setNetWorkName(int netword, String newssid)
        throws android.os.RemoteException;
    void getDeviceAddr(getDeviceAddrCallback _hidl_cb)
        throws android.os.RemoteException;
    /**
     * Apart from connect, getP2pType and getP2pFreq are the callback getters that send an
     * argument: a MAC string written after the interface token. The other callback getters send
     * only the token.
     */
    void getP2pType(String mac, getP2pTypeCallback _hidl_cb)
        throws android.os.RemoteException;
    void getP2pFreq(String mac, getP2pFreqCallback _hidl_cb)
        throws android.os.RemoteException;
    void getP2pRelatedInfo(getP2pRelatedInfoCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus disConnentP2p(String mac, String netType)
        throws android.os.RemoteException;
    MtkSupplicantStatus setScanModeEX(boolean type)
        throws android.os.RemoteException;
    void getWfdDeviceInfo(getWfdDeviceInfoCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus setP2pNoGroupIface(boolean enable)
        throws android.os.RemoteException;
    MtkSupplicantStatus setPersistentReconnect(boolean enable)
        throws android.os.RemoteException;
    /**
     * The other switches here take booleans, but this one takes an int, sent unchanged as a 32-bit
     * value. Any int, including negatives, reaches the implementation, and the Proxy does no range
     * check.
     */
    MtkSupplicantStatus setAllowScansWithTraffic(int enable)
        throws android.os.RemoteException;
    MtkSupplicantStatus setP2pListen()
        throws android.os.RemoteException;
    void getWpsNfcToken(getWpsNfcTokenCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus setWpsNfc(String nfcHex)
        throws android.os.RemoteException;
    MtkSupplicantStatus setTdlsEnabled(boolean enable)
        throws android.os.RemoteException;
    void getTdlsStatus(getTdlsStatusCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus startTdlsScan(String peerMacAddress)
        throws android.os.RemoteException;
    void getTdlsScanResult(getTdlsScanResultCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus setEnableACL(boolean enable)
        throws android.os.RemoteException;
    void getACL(getACLCallback _hidl_cb)
        throws android.os.RemoteException;
    MtkSupplicantStatus clearACL()
        throws android.os.RemoteException;
    MtkSupplicantStatus addACL(String address)
        throws android.os.RemoteException;
    MtkSupplicantStatus removeACL(String address)
        throws android.os.RemoteException;
    /**
     * Unlike the string MAC arguments elsewhere, the peer MAC here is a raw byte array. The Proxy
     * rejects it with IllegalArgumentException unless it is exactly 6 bytes long. The six
     * remaining arguments are sent in the listed order. The result comes back as status plus
     * string through connectCallback.
     */
    void connect(byte[] peerMacAddress, int pinMode, String pinCode, boolean provisionOnly, boolean joinExistGroup, int goIntent, int persistentNetworkId, connectCallback _hidl_cb)
        throws android.os.RemoteException;

    /**
     * Turns a raw binder into this interface, or returns null when the binder is null or does not
     * implement this descriptor. Callers must check for null rather than expect an exception.
     */
    static IMtkSupplicantP2pIface asInterface(android.os.IHwBinder binder) {
        if (binder == null) {
            return null;
        }

        // A Stub in this same process answers queryLocalInterface with itself for this descriptor.
        // Calls on the returned object then go straight to the implementation, without any parcel
        // or transaction.
        android.os.IHwInterface iface =
                binder.queryLocalInterface(kInterfaceName);

        // The instanceof test keeps the cast from throwing if some other local object answers to
        // the same descriptor with a different Java type.
        if ((iface != null) && (iface instanceof IMtkSupplicantP2pIface)) {
            return (IMtkSupplicantP2pIface)iface;
        }

        // Creating the Proxy sends nothing. The interfaceChain call below is the first real
        // transaction, and it decides whether the proxy is returned.
        IMtkSupplicantP2pIface proxy = new IMtkSupplicantP2pIface.Proxy(binder);

        try {
            // The remote chain must list this descriptor somewhere. A Stub returns
            // [kInterfaceName, base name], which matches on the first entry. A service that
            // reports only the base name matches nothing and falls through to null.
            for (String descriptor : proxy.interfaceChain()) {
                if (descriptor.equals(kInterfaceName)) {
                    return proxy;
                }
            }
        } catch (android.os.RemoteException e) {
        }

        // Reached when no descriptor matched or when interfaceChain threw a RemoteException, which
        // is swallowed above. A dead or mismatched service therefore yields null, never an
        // exception, from this method.
        return null;
    }

    /**
     * Goes back through the object's binder and asInterface, so another HIDL object is accepted
     * only when its binder passes the same local or remote checks.
     */
    static IMtkSupplicantP2pIface castFrom(android.os.IHwInterface iface) {
        return (iface == null) ? null : asInterface(iface.asBinder());
    }

    /**
     * Looks up the named instance through HwBinder.getService and passes the retry flag along
     * unchanged. A service that is found but fails the check in asInterface still yields null.
     */
    static IMtkSupplicantP2pIface getService(String serviceName, boolean retry) throws android.os.RemoteException {
        return asInterface(android.os.HwBinder.getService(kInterfaceName, serviceName, retry));
    }

    /**
     * Uses the instance name "default", so getService(true) and getService("default", true) behave
     * the same.
     */
    static IMtkSupplicantP2pIface getService(boolean retry) throws android.os.RemoteException {
        return getService("default", retry);
    }

    /**
     * Calls the two-argument HwBinder.getService, without a retry flag. Otherwise it works like
     * the variant above, including the null result on a descriptor mismatch.
     */
    static IMtkSupplicantP2pIface getService(String serviceName) throws android.os.RemoteException {
        return asInterface(android.os.HwBinder.getService(kInterfaceName, serviceName));
    }

    /**
     * Shorthand for the "default" instance through the overload without a retry flag.
     */
    static IMtkSupplicantP2pIface getService() throws android.os.RemoteException {
        return getService("default");
    }

    /**
     * A Proxy returns its wrapped remote binder and a Stub returns itself. Proxy.hashCode and
     * castFrom rely on this value.
     */
    android.os.IHwBinder asBinder();

    /**
     * Returns descriptors with the most derived first. asInterface scans this list to accept or
     * reject a remote object.
     */
    java.util.ArrayList<String> interfaceChain()
        throws android.os.RemoteException;
    void debug(android.os.NativeHandle fd, java.util.ArrayList<String> options)
        throws android.os.RemoteException;
    String interfaceDescriptor()
        throws android.os.RemoteException;
    /**
     * Every element is a 32-byte array. The Stub returns a fixed list of two, and the Proxy
     * decodes a vector of any length from the reply.
     */
    java.util.ArrayList<byte[/* 32 */]> getHashChain()
        throws android.os.RemoteException;
    /**
     * The Proxy sends setHALInstrumentation and notifySyspropsChanged one-way. The caller neither
     * waits for a reply nor checks the transport status.
     */
    void setHALInstrumentation()
        throws android.os.RemoteException;
    /**
     * ping carries no data either way. On a Proxy it returns normally only when the transaction
     * completes and verifySuccess passes.
     */
    void ping()
        throws android.os.RemoteException;
    android.hidl.base.V1_0.DebugInfo getDebugInfo()
        throws android.os.RemoteException;
    void notifySyspropsChanged()
        throws android.os.RemoteException;
    boolean unlinkToDeath(android.os.IHwBinder.DeathRecipient recipient)
        throws android.os.RemoteException;

    /**
     * PBC is 0 while DISPLAY and KEYPAD are separate bits, so values can be combined as a
     * bitfield. PBC cannot be tested as a flag, because any value ANDed with 0 gives 0.
     */
    static public final class WpsProvisionMethod {
        /**
         * types of wps provision method
         */
        public static final int PBC = 0;
        public static final int DISPLAY = 1; /* 1 << 0 */
        public static final int KEYPAD = 2; /* 1 << 1 */

        /**
         * Maps one exact value to its name. Combined or unknown values fall through to hex, for
         * example 3 gives "0x3" and -1 gives "0xffffffff".
         */
        public static final String toString(int o) {
            if (o == PBC) {
                return "PBC";
            }
            if (o == DISPLAY) {
                return "DISPLAY";
            }
            if (o == KEYPAD) {
                return "KEYPAD";
            }
            return "0x" + Integer.toHexString(o);
        }

        /**
         * Lists every named flag in o, joined with " | ". PBC always comes first.
         */
        public static final String dumpBitfield(int o) {
            java.util.ArrayList<String> list = new java.util.ArrayList<>();
            // flipped collects the bits that received a name, so any bits left over can be shown
            // once at the end.
            int flipped = 0;
            list.add("PBC"); // PBC == 0, always listed
            if ((o & DISPLAY) == DISPLAY) {
                list.add("DISPLAY");
                flipped |= DISPLAY;
            }
            if ((o & KEYPAD) == KEYPAD) {
                list.add("KEYPAD");
                flipped |= KEYPAD;
            }
            // Bits other than DISPLAY and KEYPAD appear as one hex remainder. For o=7, both flags
            // are named, flipped becomes 3, and 7 & ~3 = 4, so the result is "PBC | DISPLAY |
            // KEYPAD | 0x4". For o=0 the result is just "PBC".
            if (o != flipped) {
                list.add("0x" + Integer.toHexString((o & (~flipped))));
            }
            return String.join(" | ", list);
        }

    };

    /**
     * Client side of the interface. Each method builds a new request parcel and writes the
     * interface token, then the arguments. It calls transact on mRemote, checks the transport
     * status, decodes the reply, and always releases the reply in a finally block. The only state
     * is the remote binder.
     */
    final class Proxy implements IMtkSupplicantP2pIface {
        private android.os.IHwBinder mRemote;

        public Proxy(android.os.IHwBinder remote) {
            // A null binder fails here with NullPointerException, so every later use of mRemote
            // can assume it is present.
            mRemote = java.util.Objects.requireNonNull(remote);
        }

        public android.os.IHwBinder asBinder() {
            return mRemote;
        }

        /**
         * Asking for the descriptor takes a remote round trip. If it throws a RemoteException, a
         * fixed text is returned instead, so toString itself never throws that exception.
         */
        public String toString() {
            try {
                return this.interfaceDescriptor() + "@Proxy";
            } catch (android.os.RemoteException ex) {
                /* local binder object is dead */
            }
            return "[class or subclass of vendor.mediatek.hardware.wifi.supplicant@1.0::IMtkSupplicantP2pIface]@Proxy";
        }

        /**
         * Equality goes through HidlSupport.interfacesEqual, and hashCode comes from the
         * underlying binder. Two proxies over the same binder therefore hash alike.
         */
        public final boolean equals(java.lang.Object other) {
            return android.os.HidlSupport.interfacesEqual(this, other);
        }

        public final int hashCode() {
            return this.asBinder().hashCode();
        }

        /**
         * Forwards directly to the remote binder. No parcel is built, because death notification
         * is a feature of the binder itself.
         */
        public boolean linkToDeath(android.os.IHwBinder.DeathRecipient recipient, long cookie)
                throws android.os.RemoteException {
                return mRemote.linkToDeath(recipient, cookie);
            }

        /**
         * The callback travels as a strong binder, and null is allowed and sent as a null binder.
         * The Stub turns it back into a callback object with
         * IMtkSupplicantP2pIfaceCallback.asInterface.
         */
        public MtkSupplicantStatus registerCallback(IMtkSupplicantP2pIfaceCallback callback)
                throws android.os.RemoteException
                 {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            // The token has to come before the arguments, because the Stub calls enforceInterface
            // first and rejects a request whose token differs.
            _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
            _hidl_request.writeStrongBinder(callback == null ? null : callback.asBinder());

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                // Code 1 selects the registerCallback case in Stub.onTransact. Flags 0 make the
                // call block until the reply arrives.
                mRemote.transact(1 /* registerCallback */, _hidl_request, _hidl_reply, 0 /* flags */);
                 // Throws when the transport reported a failure, before any field is read. A
                 // failed call never yields a half-read status.
                 _hidl_reply.verifySuccess();
                // Once the reply has arrived, the request's temporary buffers are no longer
                // needed, so they are freed before the reply is decoded.
                _hidl_request.releaseTemporaryStorage();
                // The status struct is the first field after the transport status, because every
                // Stub case writes writeStatus(0) and then the status.
                MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                _hidl_out_status.readFromParcel(_hidl_reply);
                return _hidl_out_status;
            } finally {
                // Runs on every exit path, including a failed verifySuccess or a callback that
                // throws, so the reply's native storage is always released.
                _hidl_reply.release();
            }
         }

        /**
         * Sends code 2 with no arguments. The reply holds a status and then one string, read in
         * that order to match what the Stub writes.
         */
        public void getWpsPinConnect(getWpsPinConnectCallback _hidl_cb)
                throws android.os.RemoteException
                 {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(2 /* getWpsPinConnect */, _hidl_request, _hidl_reply, 0 /* flags */);
                 _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                _hidl_out_status.readFromParcel(_hidl_reply);
                String _hidl_out_value = _hidl_reply.readString();

                // The callback is called inside the try block, after both fields have been read
                // into Java objects. The finally block releases the reply only after the callback
                // returns.
                _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);

            } finally {
                _hidl_reply.release();
            }
         }

        /**
         * Code 3, with the same reply layout as getWpsPinConnect: a status, then one string passed
         * to the callback.
         */
        public void getWpsPinConnected(getWpsPinConnectedCallback _hidl_cb)
                    throws android.os.RemoteException
                     {
                android.os.HwParcel _hidl_request = new android.os.HwParcel();
                _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

                android.os.HwParcel _hidl_reply = new android.os.HwParcel();
                try {
                    mRemote.transact(3 /* getWpsPinConnected */, _hidl_request, _hidl_reply, 0 /* flags */);
                     _hidl_reply.verifySuccess();
                    _hidl_request.releaseTemporaryStorage();
                    MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                    _hidl_out_status.readFromParcel(_hidl_reply);
                    String _hidl_out_value = _hidl_reply.readString();

                    _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);

                } finally {
                    _hidl_reply.release();
                }
             }

        /**
         * Code 4 with no arguments. The reply is decoded as status plus string and passed to
         * getP2pListenChannelCallback.
         */
        public void getP2pListenChannel(getP2pListenChannelCallback _hidl_cb)
                    throws android.os.RemoteException
                     {
                android.os.HwParcel _hidl_request = new android.os.HwParcel();
                _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

                android.os.HwParcel _hidl_reply = new android.os.HwParcel();
                try {
                    mRemote.transact(4 /* getP2pListenChannel */, _hidl_request, _hidl_reply, 0 /* flags */);
                     _hidl_reply.verifySuccess();
                    _hidl_request.releaseTemporaryStorage();
                    MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                    _hidl_out_status.readFromParcel(_hidl_reply);
                    String _hidl_out_value = _hidl_reply.readString();

                    _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);

                } finally {
                    _hidl_reply.release();
                }
             }

        /**
         * Code 5 carries one boolean. The Stub reads it with readBool in case 5, and the reply
         * holds only a status.
         */
        public MtkSupplicantStatus setP2pPerStaPsk(boolean enable)
                        throws android.os.RemoteException
                         {
                android.os.HwParcel _hidl_request = new android.os.HwParcel();
                _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
                _hidl_request.writeBool(enable);

                android.os.HwParcel _hidl_reply = new android.os.HwParcel();
                try {
                    mRemote.transact(5 /* setP2pPerStaPsk */, _hidl_request, _hidl_reply, 0 /* flags */);
                     _hidl_reply.verifySuccess();
                    _hidl_request.releaseTemporaryStorage();
                    MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                    _hidl_out_status.readFromParcel(_hidl_reply);
                    return _hidl_out_status;
                } finally {
                    _hidl_reply.release();
                }
             }

        /**
         * Code 6 carries the peer MAC as a string. The client applies no format check, so any
         * string, including an empty one, is sent as given.
         */
        public MtkSupplicantStatus removePerStation(String peerMacAddress)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(peerMacAddress);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(6 /* removePerStation */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 7 carries the channel as a 32-bit int. No range check is done here, so any int
         * reaches the implementation.
         */
        public MtkSupplicantStatus setOperationChannel(int channel)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeInt32(channel);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(7 /* setOperationChannel */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 8, no arguments. The status and the string from the reply are passed to
         * getSupportOperationChannelCallback.
         */
        public void getSupportOperationChannel(getSupportOperationChannelCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(8 /* getSupportOperationChannel */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 9 writes two strings, old first and new second. The Stub reads them in the same
         * order, so swapping the writes would swap their meaning at the implementation.
         */
        public MtkSupplicantStatus setPassphrase(String oldphrase,String newphrase)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(oldphrase);
         _hidl_request.writeString(newphrase);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(9 /* setPassphrase */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 10 writes a 32-bit network id and then the new passphrase string. The Stub in case
         * 10 reads the int before the string.
         */
        public MtkSupplicantStatus setPassphrasenetid(int netid,String newphrase)
                throws android.os.RemoteException
                 {
                android.os.HwParcel _hidl_request = new android.os.HwParcel();
                 _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
                 _hidl_request.writeInt32(netid);
                 _hidl_request.writeString(newphrase);

                android.os.HwParcel _hidl_reply = new android.os.HwParcel();
                 try {
                     mRemote.transact(10 /* setPassphrasenetid */, _hidl_request, _hidl_reply, 0 /* flags */);
                     _hidl_reply.verifySuccess();
                     _hidl_request.releaseTemporaryStorage();
                     MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                     _hidl_out_status.readFromParcel(_hidl_reply);
                     return _hidl_out_status;
                } finally {
                    _hidl_reply.release();
                }
                }
        /**
         * Code 11 writes the int argument and then the string. The Stub in case 11 reads them in
         * that order and passes both to setNetWorkName.
         */
        public MtkSupplicantStatus setNetWorkName(int netword,String newssid)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeInt32(netword);
         _hidl_request.writeString(newssid);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(11 /* setNetWorkName */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 12, no arguments. The reply's status and string are handed to
         * getDeviceAddrCallback.
         */
        public void getDeviceAddr(getDeviceAddrCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(12 /* getDeviceAddr */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 13 writes the MAC string after the token. The reply's status and string go to
         * getP2pTypeCallback.
         */
        public void getP2pType(String mac,getP2pTypeCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(mac);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(13 /* getP2pType */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 14 sends a MAC string the same way as getP2pType. Only the transaction code and the
         * callback type differ.
         */
        public void getP2pFreq(String mac,getP2pFreqCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(mac);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(14 /* getP2pFreq */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 15, no arguments. The reply is decoded as status plus string for
         * getP2pRelatedInfoCallback.
         */
        public void getP2pRelatedInfo(getP2pRelatedInfoCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(15 /* getP2pRelatedInfo */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 16 writes two strings, ifname first and GoDeviceAddress second. Stub case 16 reads
         * them in the same order, and the reply holds only a status.
         */
        public MtkSupplicantStatus disConnentP2p(String ifname,String GoDeviceAddress)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(ifname);
         _hidl_request.writeString(GoDeviceAddress);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(16 /* disConnentP2p */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 17 carries one boolean and returns only the status read from the reply.
         */
        public MtkSupplicantStatus setScanModeEX(boolean type)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeBool(type);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(17 /* setScanModeEX */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 18, no arguments. The reply's status and string are passed to
         * getWfdDeviceInfoCallback.
         */
        public void getWfdDeviceInfo(getWfdDeviceInfoCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(18 /* getWfdDeviceInfo */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 19 carries one boolean. Stub case 19 reads it and replies with the status returned
         * by setP2pNoGroupIface.
         */
        public MtkSupplicantStatus setP2pNoGroupIface(boolean enable)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeBool(enable);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(19 /* setP2pNoGroupIface */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }


        /**
         * Code 20 carries one boolean and returns the decoded status.
         */
        public MtkSupplicantStatus setPersistentReconnect(boolean enable)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeBool(enable);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(20 /* setPersistentReconnect */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 21 sends the int argument as a 32-bit value. Stub case 21 reads it with readInt32.
         */
        public MtkSupplicantStatus setAllowScansWithTraffic(int enable)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeInt32(enable);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(21 /* setAllowScansWithTraffic */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }

       /**
        * Code 22 sends only the token, and the reply holds only a status.
        */
       public MtkSupplicantStatus setP2pListen()
            throws android.os.RemoteException
             {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
             _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
             try {
                 mRemote.transact(22 /* setP2pListen */, _hidl_request, _hidl_reply, 0 /* flags */);
                 _hidl_reply.verifySuccess();
                 _hidl_request.releaseTemporaryStorage();
                 MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                 _hidl_out_status.readFromParcel(_hidl_reply);
                 return _hidl_out_status;
            } finally {
                _hidl_reply.release();
            }
            }

        /**
         * Code 23, no arguments. The reply's status and string go to getWpsNfcTokenCallback.
         */
        public void getWpsNfcToken(getWpsNfcTokenCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(23 /* getWpsNfcToken */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 24 carries the token as one string. Stub case 24 reads it and replies with a
         * status.
         */
        public MtkSupplicantStatus setWpsNfc(String token)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(token);
        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(24 /* setWpsNfc */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }


        /**
         * Code 25 carries one boolean and returns the status read from the reply.
         */
        public MtkSupplicantStatus setTdlsEnabled(boolean enable)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeBool(enable);
        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(25 /* setTdlsEnabled */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 26, no arguments. The reply's status and string are passed to
         * getTdlsStatusCallback.
         */
        public void getTdlsStatus(getTdlsStatusCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(26 /* getTdlsStatus */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 27 carries the peer MAC as a string, with no format check on this side.
         */
        public MtkSupplicantStatus startTdlsScan(String peerMacAddress)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(peerMacAddress);
        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(27 /* startTdlsScan */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 28, no arguments. The reply is decoded as status plus string for
         * getTdlsScanResultCallback.
         */
        public void getTdlsScanResult(getTdlsScanResultCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(28 /* getTdlsScanResult */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 29 carries one boolean. Stub case 29 reads it into turn and calls setEnableACL.
         */
        public MtkSupplicantStatus setEnableACL(boolean turn)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeBool(turn);
        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(29 /* setEnableACL */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }

        /**
         * Code 30, no arguments. The reply's status and string go to getACLCallback.
         */
        public void getACL(getACLCallback _hidl_cb)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(30 /* getACL */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             String _hidl_out_value = _hidl_reply.readString();

             _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 31 sends only the token and returns the status.
         */
        public MtkSupplicantStatus clearACL()
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(31 /* clearACL */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;
        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 32 carries one address string and returns the status.
         */
        public MtkSupplicantStatus addACL(String address)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(address);
        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(32 /* addACL */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;

        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 33 carries one address string. Stub case 33 reads it and calls removeACL.
         */
        public MtkSupplicantStatus removeACL(String address)
        throws android.os.RemoteException
         {
        android.os.HwParcel _hidl_request = new android.os.HwParcel();
         _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
         _hidl_request.writeString(address);

        android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
             mRemote.transact(33 /* removeACL */, _hidl_request, _hidl_reply, 0 /* flags */);
             _hidl_reply.verifySuccess();
             _hidl_request.releaseTemporaryStorage();
             MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
             _hidl_out_status.readFromParcel(_hidl_reply);
             return _hidl_out_status;

        } finally {
            _hidl_reply.release();
        }
        }
        /**
         * Code 34 is the only call that sends a fixed-size buffer. The remaining six fields follow
         * it as plain scalars and one string.
         */
        public void connect(byte[] peerMacAddress, int pinMode,String pinCode,boolean provisionOnly, boolean joinExistGroup,int goIntent,int persistentNetworkId, connectCallback _hidl_cb)
                    throws android.os.RemoteException
                     {
                android.os.HwParcel _hidl_request = new android.os.HwParcel();
                 _hidl_request.writeInterfaceToken(IMtkSupplicantP2pIface.kInterfaceName);
                {
                    // The MAC goes into its own 6-byte buffer rather than inline. Stub case 34
                    // reads a 6-byte buffer at the same position in the request.
                    android.os.HwBlob _hidl_blob = new android.os.HwBlob(6 /* size */);
                    {
                        long _hidl_array_offset_0 = 0;
                        // Checked before anything is sent, so a null or wrongly sized array, such
                        // as 8 bytes, throws IllegalArgumentException and no transaction happens.
                        if (peerMacAddress == null || peerMacAddress.length != 6) {
                            throw new IllegalArgumentException("Array element is not of the expected length");
                        }

                        _hidl_blob.putInt8Array(_hidl_array_offset_0, peerMacAddress);
                    }
                    _hidl_request.writeBuffer(_hidl_blob);
                }
                // The write order must match the reads in Stub case 34: pinMode, pinCode,
                // provisionOnly, joinExistGroup, goIntent, persistentNetworkId. Reordering two
                // fields of the same type would pass silently with swapped meaning.
                _hidl_request.writeInt32(pinMode);
                _hidl_request.writeString(pinCode);
                _hidl_request.writeBool(provisionOnly);
                _hidl_request.writeBool(joinExistGroup);
                _hidl_request.writeInt32(goIntent);
                _hidl_request.writeInt32(persistentNetworkId);
                android.os.HwParcel _hidl_reply = new android.os.HwParcel();
                 try {
                     mRemote.transact(34 /* connect */, _hidl_request, _hidl_reply, 0 /* flags */);
                     _hidl_reply.verifySuccess();
                     _hidl_request.releaseTemporaryStorage();
                     MtkSupplicantStatus _hidl_out_status = new MtkSupplicantStatus();
                     _hidl_out_status.readFromParcel(_hidl_reply);
                     String _hidl_out_value = _hidl_reply.readString();

                     _hidl_cb.onValues(_hidl_out_status, _hidl_out_value);


                } finally {
                    _hidl_reply.release();
                }
             }


        /**
         * Base-interface calls write the base token and use large fixed codes, so the Stub can
         * handle them in the same switch as the vendor codes 1 to 34.
         */
        public java.util.ArrayList<String> interfaceChain()
                throws android.os.RemoteException {
            java.util.ArrayList<String> _hidl_out_descriptors;

            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(256067662 /* interfaceChain */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                // The descriptors come back as a string vector. asInterface searches this list for
                // kInterfaceName.
                _hidl_out_descriptors = _hidl_reply.readStringVector();

            } finally {
                _hidl_reply.release();
            }

            return _hidl_out_descriptors;
        }

        /**
         * Sends a native handle and an options list, and expects no result beyond a successful
         * transport status.
         */
        public void debug(android.os.NativeHandle fd, java.util.ArrayList<String> options)
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            _hidl_request.writeNativeHandle(fd);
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

        /**
         * Asks the remote side for its descriptor. Proxy.toString uses this and catches any
         * RemoteException.
         */
        public String interfaceDescriptor()
                throws android.os.RemoteException {
            String _hidl_out_descriptor;

            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(256136003 /* interfaceDescriptor */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                _hidl_out_descriptor = _hidl_reply.readString();

            } finally {
                _hidl_reply.release();
            }

            return _hidl_out_descriptor;
        }

        /**
         * Decodes a vector of 32-byte arrays from the reply. It reads a vector header first, then
         * a separate buffer holding all elements back to back.
         */
        public java.util.ArrayList<byte[/* 32 */]> getHashChain()
                throws android.os.RemoteException {
            java.util.ArrayList<byte[/* 32 */]> _hidl_out_hashchain;

            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(256398152 /* getHashChain */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                _hidl_out_hashchain = new java.util.ArrayList<byte[/* 32 */]>();
                {
                    // The vector header is 16 bytes: the buffer reference at offset 0 and the
                    // element count at offset 8.
                    android.os.HwBlob _hidl_blob = _hidl_reply.readBuffer(16 /* size */);
                    {
                        int _hidl_vec_size = _hidl_blob.getInt32(0 + 8 /* offsetof(hidl_vec<T>, mSize) */);
                        // The element buffer holds count times 32 bytes; for example 2 entries
                        // give 64 bytes. It is looked up as embedded in the header blob at offset
                        // 0 and may be null.
                        android.os.HwBlob childBlob = _hidl_reply.readEmbeddedBuffer(
                                _hidl_vec_size * ((long)32),/* size */
                                _hidl_blob.handle(),
                                0 + 0 /* offsetof(hidl_vec<T>, mBuffer) */,
                                true /* nullable */);

                        _hidl_out_hashchain.clear();
                        for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; ++_hidl_index_0) {
                            byte[/* 32 */] _hidl_vec_element = new byte[32];
                            {
                                // Element i starts at byte i*32, so with 2 entries the second
                                // element is copied from offsets 32 to 63.
                                long _hidl_array_offset_0 = _hidl_index_0 * 32;
                                childBlob.copyToInt8Array(_hidl_array_offset_0, (byte[/* 32 */]) _hidl_vec_element, 32 /* size */);
                            }
                            _hidl_out_hashchain.add(_hidl_vec_element);
                        }
                    }
                }

            } finally {
                _hidl_reply.release();
            }

            return _hidl_out_hashchain;
        }

        /**
         * Flag 1 makes the call one-way. The caller returns without waiting, and no verifySuccess
         * or reply read takes place.
         */
        public void setHALInstrumentation()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(256462420 /* setHALInstrumentation */, _hidl_request, _hidl_reply, 1 /* oneway */);
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        /**
         * Carries no data. A normal return means the transaction completed and verifySuccess found
         * no transport error.
         */
        public void ping()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(256921159 /* ping */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        /**
         * The DebugInfo struct is read straight from the reply after the transport status check.
         */
        public android.hidl.base.V1_0.DebugInfo getDebugInfo()
                throws android.os.RemoteException {
            android.hidl.base.V1_0.DebugInfo _hidl_out_info;

            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(257049926 /* getDebugInfo */, _hidl_request, _hidl_reply, 0 /* flags */);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();

                _hidl_out_info = new android.hidl.base.V1_0.DebugInfo();
                _hidl_out_info.readFromParcel(_hidl_reply);

            } finally {
                _hidl_reply.release();
            }

            return _hidl_out_info;
        }

        /**
         * Sent one-way like setHALInstrumentation. The Stub's case for this code sends no reply.
         */
        public void notifySyspropsChanged()
                throws android.os.RemoteException {
            android.os.HwParcel _hidl_request = new android.os.HwParcel();
            _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");

            android.os.HwParcel _hidl_reply = new android.os.HwParcel();
            try {
                mRemote.transact(257120595 /* notifySyspropsChanged */, _hidl_request, _hidl_reply, 1 /* oneway */);
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        /**
         * Forwards to the remote binder to remove a recipient added with linkToDeath.
         */
        public boolean unlinkToDeath(android.os.IHwBinder.DeathRecipient recipient)
                throws android.os.RemoteException {
            return mRemote.unlinkToDeath(recipient);
        }
    }
    /**
     * Server side of the interface. A subclass supplies the vendor methods, and the Stub itself
     * provides the base calls. onTransact reads the request for a code, calls the matching method
     * and writes a reply that the Proxy decodes in the same order.
     */
    abstract class Stub extends android.os.HwBinder implements IMtkSupplicantP2pIface {
        public android.os.IHwBinder asBinder() {
            return this;
        }

        /**
         * Lists this descriptor first and the base descriptor second. A remote asInterface call
         * therefore matches on the first entry.
         */
        public final java.util.ArrayList<String> interfaceChain() {
            return new java.util.ArrayList<String>(
                    java.util.Arrays.asList(
                    IMtkSupplicantP2pIface.kInterfaceName,
                    new String(android.hidl.base.V1_0.IBase.kInterfaceName)));
        }

        /**
         * Does nothing by default. It is not final, so a subclass may override it to write
         * diagnostics.
         */
        public void debug(android.os.NativeHandle fd, java.util.ArrayList<String> options) {
        }

        public final String interfaceDescriptor() {
            return IMtkSupplicantP2pIface.kInterfaceName;
        }

        /**
         * Returns a fixed list of two 32-byte entries. The length check in case 256398152 requires
         * every entry to be exactly 32 bytes.
         */
        public final java.util.ArrayList<byte[/* 32 */]> getHashChain() {
            return new java.util.ArrayList<byte[/* 32 */]>(java.util.Arrays.asList(
                    new byte[]{19,48,-111,80,-124,-63,-84,26,81,94,52,-43,-112,-33,-32,23,48,-80,59,73,-88,-66,-102,-123,40,-73,-110,-98,120,-119,-105,-37 /* 1330915084c1ac1a515e34d590dfe01730b03b49a8be9a8528b7929e788997db */},
                    new byte[]{-20,127,-41,-98,-48,45,-6,-123,-68,73,-108,38,-83,-82,62,-66,35,-17,5,36,-13,-51,105,87,19,-109,36,-72,59,24,-54,76 /* ec7fd79ed02dfa85bc49942cadae3ebe23ef0524f3cd6957139324b83b18ca4c */})
                    );
        }

        public final void setHALInstrumentation() {
        }

        /**
         * Returns true without recording the recipient, because it runs in the process that owns
         * the object.
         */
        public final boolean linkToDeath(android.os.IHwBinder.DeathRecipient recipient, long cookie) {
            return true;
        }

        public final void ping() {
            return;
        }

        /**
         * Reports this process's pid when HidlSupport.getPidIfSharable provides one, and fills ptr
         * and arch with 0.
         */
        public final android.hidl.base.V1_0.DebugInfo getDebugInfo() {
            android.hidl.base.V1_0.DebugInfo info = new android.hidl.base.V1_0.DebugInfo();
            info.pid = android.os.HidlSupport.getPidIfSharable();
            info.ptr = 0;
            info.arch = 0;
            return info;
        }

        /**
         * Turns on HwBinder instrumentation in this process when another process sends the one-way
         * notification.
         */
        public final void notifySyspropsChanged() {
            android.os.HwBinder.enableInstrumentation();
        }

        public final boolean unlinkToDeath(android.os.IHwBinder.DeathRecipient recipient) {
            return true;
        }

        /**
         * Only this interface's descriptor resolves locally, and any other string gives null. This
         * is what lets asInterface's fast path hand back the Stub itself.
         */
        public android.os.IHwInterface queryLocalInterface(String descriptor) {
            if (kInterfaceName.equals(descriptor)) {
                return this;
            }
            return null;
        }

        /**
         * Registers this object under the given name, so that getService with the same name can
         * find it.
         */
        public void registerAsService(String serviceName) throws android.os.RemoteException {
            registerService(serviceName);
        }

        public String toString() {
            return this.interfaceDescriptor() + "@Stub";
        }

        /**
         * Each case checks the token, reads the arguments in the order the Proxy wrote them, calls
         * the implementation and writes the reply. Unknown codes match no case and produce no
         * reply from this method.
         */
        public void onTransact(int _hidl_code, android.os.HwParcel _hidl_request, android.os.HwParcel _hidl_reply, int _hidl_flags)
                throws android.os.RemoteException {
            switch (_hidl_code) {
                case 1 /* registerCallback */:
                {
                    // Rejects requests whose first field is not this interface's token, before any
                    // argument is read.
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // A null binder from a Proxy that sent a null callback becomes a null callback
                    // here, because asInterface returns null for null.
                    IMtkSupplicantP2pIfaceCallback callback = IMtkSupplicantP2pIfaceCallback.asInterface(_hidl_request.readStrongBinder());

                    MtkSupplicantStatus _hidl_out_status = registerCallback(callback);
                    // Status 0 marks transport success, which is what the Proxy's verifySuccess
                    // checks. The status struct follows as the first payload field.
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 2 /* getWpsPinConnect */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The reply is written and sent only inside onValues. If the implementation
                    // returns without calling the callback, this case sends nothing.
                    getWpsPinConnect(new getWpsPinConnectCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 3 /* getWpsPinConnected */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getWpsPinConnected(new getWpsPinConnectedCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 4 /* getP2pListenChannel */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getP2pListenChannel(new getP2pListenChannelCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 5 /* setP2pPerStaPsk */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // One boolean is read, matching the single writeBool in Proxy.setP2pPerStaPsk.
                    boolean enable = _hidl_request.readBool();
                    MtkSupplicantStatus _hidl_out_status = setP2pPerStaPsk(enable);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 6 /* removePerStation */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The MAC arrives as a string exactly as the client wrote it. Any validation
                    // is up to removePerStation.
                    String peerMacAddress = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = removePerStation(peerMacAddress);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }
                case 7 /* setOperationChannel */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // Any 32-bit value can arrive here, because neither side limits the channel
                    // number.
                    int channel = _hidl_request.readInt32();
                    MtkSupplicantStatus _hidl_out_status = setOperationChannel(channel);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 8 /* getSupportOperationChannel */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getSupportOperationChannel(new getSupportOperationChannelCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 9 /* setPassphrase */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // Read in the order the Proxy wrote them, old passphrase first and new second.
                    String oldphrase = _hidl_request.readString();
                    String newphrase = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = setPassphrase(oldphrase, newphrase);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 10 /* setPassphrasenetid */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The int comes before the string, mirroring Proxy.setPassphrasenetid.
                    int netid = _hidl_request.readInt32();
                    String newphrase = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = setPassphrasenetid(netid, newphrase);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 11 /* setNetWorkName */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The int comes before the string, mirroring Proxy.setNetWorkName.
                    int netword = _hidl_request.readInt32();
                    String newssid = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = setNetWorkName(netword, newssid);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 12 /* getDeviceAddr */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getDeviceAddr(new getDeviceAddrCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 13 /* getP2pType */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The MAC string is read before building the callback, so it is ready when
                    // getP2pType runs.
                    String mac = _hidl_request.readString();
                    getP2pType(mac, new getP2pTypeCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;
                }

                case 14 /* getP2pFreq */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    String mac = _hidl_request.readString();
                    getP2pFreq(mac, new getP2pFreqCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;
                }

                case 15 /* getP2pRelatedInfo */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getP2pRelatedInfo(new getP2pRelatedInfoCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;
                }

                case 16 /* disConnentP2p */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // Two strings are read in the Proxy's write order and passed positionally to
                    // disConnentP2p.
                    String ifname = _hidl_request.readString();
                    String GoDeviceAddress = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = disConnentP2p(ifname, GoDeviceAddress);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 17 /* setScanModeEX */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    boolean type = _hidl_request.readBool();
                    MtkSupplicantStatus _hidl_out_status = setScanModeEX(type);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 18 /* getWfdDeviceInfo */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getWfdDeviceInfo(new getWfdDeviceInfoCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 19 /* setP2pNoGroupIface */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    boolean enable = _hidl_request.readBool();
                    MtkSupplicantStatus _hidl_out_status = setP2pNoGroupIface(enable);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 20 /* setPersistentReconnect */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    boolean enable = _hidl_request.readBool();
                    MtkSupplicantStatus _hidl_out_status = setPersistentReconnect(enable);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 21 /* setAllowScansWithTraffic */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // Read as a 32-bit int to match the writeInt32 on the client side.
                    int enable = _hidl_request.readInt32();
                    MtkSupplicantStatus _hidl_out_status = setAllowScansWithTraffic(enable);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }
                case 22 /* setP2pListen */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // No arguments are read after the token, and the reply holds just the status.
                    MtkSupplicantStatus _hidl_out_status = setP2pListen();
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 23 /* getWpsNfcToken */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getWpsNfcToken(new getWpsNfcTokenCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 24 /* setWpsNfc */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The single string is passed unchanged to setWpsNfc.
                    String token = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = setWpsNfc(token);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;

                }

                case 25 /* setTdlsEnabled */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    boolean enable = _hidl_request.readBool();
                    MtkSupplicantStatus _hidl_out_status = setTdlsEnabled(enable);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 26 /* getTdlsStatus */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getTdlsStatus(new getTdlsStatusCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 27 /* startTdlsScan */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    String peerMacAddress = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = startTdlsScan(peerMacAddress);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }
                case 28 /* getTdlsScanResult */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getTdlsScanResult(new getTdlsScanResultCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 29 /* setEnableACL */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // One boolean is read, matching Proxy.setEnableACL.
                    boolean turn = _hidl_request.readBool();
                    MtkSupplicantStatus _hidl_out_status = setEnableACL(turn);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 30 /* getACL */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    getACL(new getACLCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 31 /* clearACL */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    MtkSupplicantStatus _hidl_out_status = clearACL();
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 32 /* addACL */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    String address = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = addACL(address);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 33 /* removeACL */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    String address = _hidl_request.readString();
                    MtkSupplicantStatus _hidl_out_status = removeACL(address);
                    _hidl_reply.writeStatus(0);
                    _hidl_out_status.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 34 /* connect */:
                {
                    _hidl_request.enforceInterface(IMtkSupplicantP2pIface.kInterfaceName);

                    // The 6-byte array is allocated first, then filled from the 6-byte buffer that
                    // the Proxy wrote ahead of the scalar fields.
                    byte[] peerMacAddress = new byte[6];
                    {
                        android.os.HwBlob _hidl_blob = _hidl_request.readBuffer(6 /* size */);
                        {
                            long _hidl_array_offset_0 = 0;
                            _hidl_blob.copyToInt8Array(_hidl_array_offset_0, peerMacAddress, 6 /* size */);
                        }
                    }
                    // The six fields are read in the same order Proxy.connect wrote them after the
                    // MAC buffer.
                    int pinMode = _hidl_request.readInt32();
                    String pinCode = _hidl_request.readString();
                    boolean provisionOnly = _hidl_request.readBool();
                    boolean joinExistGroup = _hidl_request.readBool();
                    int goIntent = _hidl_request.readInt32();
                    int persistentNetworkId = _hidl_request.readInt32();
                    // The reply is sent only when the implementation calls
                    // connectCallback.onValues, as in the other callback-based cases.
                    connect(peerMacAddress,pinMode,pinCode,provisionOnly,joinExistGroup,goIntent,persistentNetworkId, new connectCallback() {
                        @Override
                        public void onValues(MtkSupplicantStatus status, String value) {
                            _hidl_reply.writeStatus(0);
                            status.writeToParcel(_hidl_reply);
                            _hidl_reply.writeString(value);
                            _hidl_reply.send();
                        }
                    });
                    break;

                }

                case 256067662 /* interfaceChain */:
                {
                    // Base calls are checked against the base descriptor, because the Proxy writes
                    // that token for them rather than kInterfaceName.
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    java.util.ArrayList<String> _hidl_out_descriptors = interfaceChain();
                    _hidl_reply.writeStatus(0);
                    _hidl_reply.writeStringVector(_hidl_out_descriptors);
                    _hidl_reply.send();
                    break;
                }

                case 256131655 /* debug */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    android.os.NativeHandle fd = _hidl_request.readNativeHandle();
                    java.util.ArrayList<String> options = _hidl_request.readStringVector();
                    debug(fd, options);
                    _hidl_reply.writeStatus(0);
                    _hidl_reply.send();
                    break;
                }

                case 256136003 /* interfaceDescriptor */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    String _hidl_out_descriptor = interfaceDescriptor();
                    _hidl_reply.writeStatus(0);
                    _hidl_reply.writeString(_hidl_out_descriptor);
                    _hidl_reply.send();
                    break;
                }

                case 256398152 /* getHashChain */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    // The vector is encoded as a 16-byte header blob. The element count goes at
                    // offset 8, the ownership flag false at offset 12, and the element blob is
                    // attached at offset 0.
                    java.util.ArrayList<byte[/* 32 */]> _hidl_out_hashchain = getHashChain();
                    _hidl_reply.writeStatus(0);
                    android.os.HwBlob _hidl_blob = new android.os.HwBlob(16 /* size */);
                    {
                        int _hidl_vec_size = _hidl_out_hashchain.size();
                        _hidl_blob.putInt32(0 + 8 /* offsetof(hidl_vec<T>, mSize) */, _hidl_vec_size);
                        _hidl_blob.putBool(0 + 12 /* offsetof(hidl_vec<T>, mOwnsBuffer) */, false);
                        // The element blob holds 32 bytes per entry; the two fixed entries give 64
                        // bytes.
                        android.os.HwBlob childBlob = new android.os.HwBlob((int)(32 * _hidl_vec_size));
                        {
                            for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; ++_hidl_index_0) {
                                long _hidl_array_offset_0 = _hidl_index_0 * 32;
                                byte[] _hidl_array_item_0 = (byte[/* 32 */]) _hidl_out_hashchain.get(_hidl_index_0);

                                // An entry that is null or not exactly 32 bytes throws
                                // IllegalArgumentException here, before send is reached.
                                if (_hidl_array_item_0 == null || _hidl_array_item_0.length != 32) {
                                    throw new IllegalArgumentException("Array element is not of the expected length");
                                }

                                childBlob.putInt8Array(_hidl_array_offset_0, _hidl_array_item_0);
                            }
                        }
                        _hidl_blob.putBlob(0 + 0 /* offsetof(hidl_vec<T>, mBuffer) */, childBlob);
                    }
                    _hidl_reply.writeBuffer(_hidl_blob);
                    _hidl_reply.send();
                    break;
                }

                // Handled as one-way: the method runs and no status or reply is sent, matching the
                // Proxy, which reads none.
                case 256462420 /* setHALInstrumentation */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    setHALInstrumentation();
                    break;
                }

                case 256921159 /* ping */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    // Nothing is returned, so the reply holds only the success status that the
                    // Proxy's verifySuccess checks.
                    ping();
                    _hidl_reply.writeStatus(0);
                    _hidl_reply.send();
                    break;
                }

                case 257049926 /* getDebugInfo */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    android.hidl.base.V1_0.DebugInfo _hidl_out_info = getDebugInfo();
                    _hidl_reply.writeStatus(0);
                    // The DebugInfo from getDebugInfo is written after status 0, and the Proxy
                    // reads it with readFromParcel.
                    _hidl_out_info.writeToParcel(_hidl_reply);
                    _hidl_reply.send();
                    break;
                }

                case 257120595 /* notifySyspropsChanged */:
                {
                    _hidl_request.enforceInterface(android.hidl.base.V1_0.IBase.kInterfaceName);

                    // One-way like setHALInstrumentation: no reply is written, and the Stub's
                    // version enables instrumentation.
                    notifySyspropsChanged();
                    break;
                }

            }
        }
    }

    /**
     * Each result callback has the same onValues(status, value) signature but is a separate type
     * tied to one method. Being functional interfaces, they can be given as lambdas.
     */
    @FunctionalInterface
    public interface getWpsPinConnectCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }
    @FunctionalInterface
    public interface getWpsPinConnectedCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }
    @FunctionalInterface
    public interface getP2pListenChannelCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getSupportOperationChannelCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getDeviceAddrCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getP2pTypeCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getP2pFreqCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getP2pRelatedInfoCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getWfdDeviceInfoCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getWpsNfcTokenCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getTdlsStatusCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getTdlsScanResultCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    @FunctionalInterface
    public interface getACLCallback {
        void onValues(MtkSupplicantStatus status, String value);
    }

    /**
     * Receives the connect result: the status first, then the string the implementation returned.
     */
    @FunctionalInterface
    public interface connectCallback {
        void onValues(MtkSupplicantStatus status, String value);

    }


}
