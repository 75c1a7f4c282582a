/*
 * Holds ECQV public and private reconstruction data as two byte arrays, copied in the constructor
 * so that later changes to the caller's arrays do not reach this object.
 */
package com.pribenix.m2m;

/**
 * Generic class that contains ECQV cert reconstruction
 * data.
 *
 */
public class ECQVReconstructionData {

    private byte[] pubReconstructionData;
    private byte[] priReconstructionData;

    public ECQVReconstructionData( byte [] pubData, byte[] priData) {

        // A null argument throws NullPointerException at .length.
        pubReconstructionData = new byte[pubData.length];
        System.arraycopy(pubData,0,pubReconstructionData,0,pubData.length);

        priReconstructionData = new byte[priData.length];
        System.arraycopy(priData,0,priReconstructionData,0,priData.length);
    }

    public byte[] getPubReconstructionData() {
        // Returns the internal array itself, so changes made by the caller alter this object's
        // data.
        return pubReconstructionData;
    }

    public byte[] getPriReconstructionData() {
        return priReconstructionData;
    }




}
