package vpn.certificate;

import android.os.IInterface;

/**
 * Binder interface through which a certificate provider in another process is queried.
 */
public interface ExternalCertificateProvider extends IInterface {

    /**
     * Returns the certificate data for the given alias.
     *
     * @param alias identifies the certificate to be returned.
     * @return the certificate data sent back by the provider.
     */
    byte[] getCertificate(String alias) throws android.os.RemoteException;

    /**
     * Asks the provider to sign the given data for the given alias.
     *
     * @param alias  identifies the certificate to be used for signing
     * @param bydata data to be signed
     * @return the signature sent back by the provider.
     */
    byte[] sign(String alias, byte[] bydata) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements ExternalCertificateProvider {

        public static ExternalCertificateProvider asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ExternalCertificateProvider))) {
                return ((ExternalCertificateProvider) iin);
            }
            return new Proxy(obj);
        }

        public static ExternalCertificateProvider getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements ExternalCertificateProvider {

            public static ExternalCertificateProvider defaultImpl;
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public byte[] getCertificate(String alias) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(alias);
                    boolean _status = remote.transact(Stub.TRANSACTION_getCertificate, _data, _reply, 0);
                    if (!_status && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getCertificate(alias);
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] sign(String alias, byte[] bydata) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(alias);
                    _data.writeByteArray(bydata);
                    boolean _status = remote.transact(Stub.TRANSACTION_sign, _data, _reply, 0);
                    if (!_status && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().sign(alias, bydata);
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        static final int TRANSACTION_getCertificate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sign = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.ExternalCertificateProvider";
    }
}
