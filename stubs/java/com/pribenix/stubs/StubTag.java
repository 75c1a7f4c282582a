// Stands in for an NFC tag: the NFC service's INfcTag behind an android.nfc.Tag (NfcA, with or
// without Ndef). It holds an NDEF message and keeps what is written to it.
package com.pribenix.stubs;

import android.nfc.ErrorCodes;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class StubTag extends INfcTag.Default {

    private static final byte[] ID = { 0x04, 0x5A, 0x1C, 0x2B, 0x3D, 0x4E, (byte) 0x80 };
    private static final int HANDLE = 1;
    private static final int MAX_SIZE = 868;       // an NTAG216

    /** The android.nfc.Tag to hand to onTagDiscovered. */
    public final Tag tag;
    /** The NDEF message the tag holds (null: none). */
    public byte[] message;
    /** The last NDEF message written to the tag; null until a write succeeds. */
    public byte[] written;

    private final boolean ndef;
    private final boolean writable;
    private final boolean writeFails;
    private final Binder binder = new Binder();

    private StubTag(byte[] message, boolean ndef, boolean writable, int maxSize, boolean writeFails) {
        this.message = message;
        this.ndef = ndef;
        this.writable = writable;
        this.writeFails = writeFails;
        binder.attachInterface(this, INfcTag.Stub.DESCRIPTOR);

        if (!ndef) {
            tag = new Tag(ID, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, HANDLE, 0, this);
            return;
        }
        Bundle extras = new Bundle();
        if (message != null)
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, ndefMessage(message));
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tag = new Tag(ID, new int[] { TagTechnology.NFC_A, TagTechnology.NDEF },
                new Bundle[] { new Bundle(), extras }, HANDLE, 0, this);
        // Robolectric's ShadowBasicTagTechnology.connect() does not mark the tag connected, which
        // Ndef's I/O checks; so the tag starts connected to Ndef.
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }

    /** A writable NDEF tag holding the given message. */
    public static StubTag withMessage(byte[] message) {
        return new StubTag(message, true, true, MAX_SIZE, false);
    }

    /** A writable NDEF tag with no message on it. */
    public static StubTag empty() {
        return new StubTag(null, true, true, MAX_SIZE, false);
    }

    /** An NfcA tag that is not NDEF formatted. */
    public static StubTag notNdef() {
        return new StubTag(null, false, false, 0, false);
    }

    public static StubTag readOnly(byte[] message) {
        return new StubTag(message, true, false, MAX_SIZE, false);
    }

    /** A writable NDEF tag with room for 16 bytes. */
    public static StubTag tooSmall() {
        return new StubTag(null, true, true, 16, false);
    }

    /** A writable NDEF tag on which every write fails with an I/O error. */
    public static StubTag writeFails() {
        return new StubTag(null, true, true, MAX_SIZE, true);
    }

    private static NdefMessage ndefMessage(byte[] bytes) {
        try {
            return new NdefMessage(bytes);
        } catch (FormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int connect(int handle, int technology) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isNdef(int handle) {
        return ndef;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return message == null ? null : ndefMessage(message);
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        if (writeFails || !writable)
            return ErrorCodes.ERROR_IO;
        written = msg.toByteArray();
        message = written;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return writable;
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return writable;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
