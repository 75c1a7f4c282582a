package com.pribenix.ndef;

import com.pribenix.ndef.exception.NDEFEncodingException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The full NDEF Message 

 */
public class NDEFMessage extends NDEFObject
{
    
    private ArrayList<NDEFRecord> records = new ArrayList<NDEFRecord>();
    private boolean verified = false;
    private String verifyLog = null;

    // the default maximum array allocation size
    private static int MAX_BYTE_ALLOCATION_SIZE = 10000000;
    /**
     * Largest payload that fits the one-byte short-record length. The same bound chooses both the
     * SR flag and the length width, so the two must change together.
     */
    private static int ONE_BYTE = 0xFF;    
       
    public NDEFMessage(){
    
    }
    
    public NDEFMessage(ArrayList<NDEFRecord> ndefRecords){
        this.records = ndefRecords;
    }

    public void add(NDEFRecord record){
        records.add( record );
    }

    public ArrayList<NDEFRecord> getRecords(){
        return records;
    }

    //we are doing short form if the payload is <= 255 bytes
    private byte setSR( byte header, byte[] payload ){
        // 255 bytes still takes the short form; 256 needs the four-byte length.
        if (payload.length <= ONE_BYTE)
            header |= NDEFConstants.SR;
        return header;
    }

    //is the id there, then set it to present
    private byte setIL( byte header, NDEFRecord ndefRecord ){
        // IL is set only for a non-empty id, matching setIdLength, which writes no length byte for
        // an empty id.
        if (ndefRecord.getId() != null && ndefRecord.getId().length > 0){
            header |= NDEFConstants.IL;
        }
        return header;
    }

    //setting just the tnf value in the header
    private byte setTNF( byte header, NDEFRecord ndefRecord ){
        // getTnf must be 0 to 7, since anything larger would also set IL, SR or higher flag bits.
        return (byte)(ndefRecord.getTnf() | header);
    }

    private void setSR_IL_TNF( ByteArrayOutputStream buf, byte header, NDEFRecord ndefRecord, byte[] payload ) {
        // The header combines the flags passed in (MB, ME) with SR, IL and TNF. Example: a lone
        // short well-known record with no id gives 0x80|0x40|0x10|0x01 = 0xD1.
        buf.write(setTNF(setIL(setSR(header, payload), ndefRecord), ndefRecord));
    }

    //if the id is present, write the id size to the buffer
    private void setIdLength( ByteArrayOutputStream buf, int idLength ) {
        if (idLength > 0){
            buf.write( idLength );
        }
    }

    //short record set the length to 1 byte, otherwise long record sets the length to the full 
    //4 bytes (big endian)
    private void setPayloadLength( ByteArrayOutputStream buf, int payloadLength ){
        if (payloadLength <= ONE_BYTE){
            buf.write( (byte)payloadLength );            
        } else {
            //long record set payload length to 4 bytes (big endian)
            byte[] length = {
                    (byte)(payloadLength >>> 24),
                    (byte)(payloadLength >>> 16),
                    (byte)(payloadLength >>> 8),
                    (byte)(payloadLength & 0xFF) };
           
            // Example: a 300-byte payload is written as 00 00 01 2C.
            buf.write(length, 0, length.length);
        }
    }

    private void formatNDEFRecord( ByteArrayOutputStream buf, byte header, NDEFRecord ndefRecord ) {
        // The payload is encoded once and used for the SR decision, the length field and the bytes
        // written, so all three agree.
        byte[] payload = ndefRecord.encodePayload();
        byte[] id = ndefRecord.getId();

        setSR_IL_TNF(buf, header, ndefRecord, payload);

        // Field order must match parse: header, type length, payload length, optional id length,
        // type, id, payload.
        buf.write( ndefRecord.getType().length );
        setPayloadLength( buf, payload.length );

        if (id != null)
            setIdLength( buf, id.length );

        buf.write( ndefRecord.getType(), 0, ndefRecord.getType().length );
        // An empty id writes nothing here, consistent with IL being clear.
        if (id != null)
            buf.write( ndefRecord.getId(), 0, ndefRecord.getId().length );

        buf.write( payload, 0, payload.length );
    }

    /**
     * Static helper method to encode a single record to a byte[]
     * @param ndefRecord
     * @return
     */
    public static byte[] encodeSingle( NDEFRecord ndefRecord ) {
        NDEFMessage message = new NDEFMessage();
        message.add( ndefRecord );
        return message.encode();
    }

    /**
     * Iterates through all of the records and serializes them into their byte format
     * @return
     */
    public byte[] encode(){

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Only the first record carries MB; the header is reset to 0 after it.
        byte header = NDEFConstants.MB;

        Iterator<NDEFRecord> itr = records.iterator();
        while (itr.hasNext()){  
            NDEFRecord ndefRecord = itr.next();
            // ME is tested after next(), so it marks the record just taken when it is the last. A
            // single-record message gets both MB and ME.
            header = setME( itr, header);
            formatNDEFRecord(buf, header, ndefRecord);
            header = 0;
        }

        // An empty record list encodes to an empty array.
        return buf.toByteArray();
    }

    //if there is no next, set this to be the last record
    private byte setME( Iterator<NDEFRecord> itr, byte header ){
        if (!itr.hasNext()){
            header |= NDEFConstants.ME;
        }
        return header;
    }
    
    /**
     * Get verified status for this message
     */
    public boolean getVerified(){
        return verified;
    }
    
    /**
     * Set verified status for this message
     */
    public void setVerified( boolean verified ){
        this.verified = verified;
    }
    
    /**
     * Get the verify logging data
     */
    public String getVerifyLog(){
        return verifyLog;
    }
    
   
    /**
     * Set the verify logging data
     */
    public void setVerifyLog( String logdata ){
        verifyLog = logdata;
    }
  
    
    /**
     * Static helper method to verify an NDEF Message byte[] without a CA certificate
     * or URI data.
     */
    
    public static NDEFMessage verify( byte[] ndefMessageByteArray ) throws NDEFEncodingException {
        return verify( ndefMessageByteArray, null, null );
    }
    
    
    
    /**
     * Static helper method to verify an NDEF Message byte[] against the given CA
     * certificate, without URI data.
     */
    
    public static NDEFMessage verify( byte[] ndefMessageByteArray, byte[] caCert ) throws NDEFEncodingException {
        return verify( ndefMessageByteArray, caCert, null );
    }
        
    /**
     * Static helper method to verify an NDEF Message byte[]. It returns the parsed
     * NDEFMessage with its verified status and verify log set.
     * 
     * The verify will do the following:
     *  1. Parse the NDEF structure (throws NDEFEncodingException if invalid)
     *  2. Iterate through each record, collecting the data records
     *  3. An empty signature record (start marker) discards the collected records
     *  4. Any other signature record verifies the records collected since the previous one;
     *     a failure marks the whole message as not verified
     */
    public static NDEFMessage verify( byte[] ndefMessageByteArray, byte[] caCert, Map<String, String> uriData) throws NDEFEncodingException {

        // Stays true unless a signature check fails. A message with no signature records, or only
        // start markers, is reported as verified.
        boolean valid = true;
        int recordNum = 1;
        StringBuilder verifyInfo = new StringBuilder();

        //Check try to parse the message first
        NDEFMessage ndefMessage = NDEFMessage.parse( ndefMessageByteArray );
        // parse throws on malformed input, so this is only reached for a structurally valid
        // message.
        verifyInfo.append("NDEF Message Parsing Successful \n");
        ArrayList<NDEFRecord> records = ndefMessage.getRecords();
        ArrayList<NDEFRecord> recordsToVerify = new ArrayList<NDEFRecord>();

        verifyInfo.append("Num Records: "+records.size()+"\n");

        //verify all the records
        for (NDEFRecord record : records)
        {

            if (record instanceof SignatureRecord) {
                SignatureRecord sigRecord = (SignatureRecord)record;
                
                //its an empty signature record
                if (sigRecord.isStartMarker()) {
                    // Records collected before a start marker are passed on with no signature and
                    // then dropped, so they never affect valid.
                    NDEFVerify.verify( recordsToVerify, null, null, null );
                    recordsToVerify.clear();
                    verifyInfo.append("("+recordNum+") Found Empty Signature Record - ignoring preceeding records \n");  
                } else {
                    
                    if (recordsToVerify.size() > 0) {

                        verifyInfo.append("("+recordNum+") Signature Record Found. \n");
                        verifyInfo.append("    Starting Verify... ");

                        //verify this NDEF and set the verify status of the signRecord
                        boolean verified = false;
                        try {
                            // Any exception from verification leaves verified false, so it counts
                            // as a failure instead of propagating.
                            verified = NDEFVerify.verify( recordsToVerify, sigRecord, caCert, uriData );
                        } catch( Exception e) {
                            System.out.println("Exception during verification");
                            e.printStackTrace();
                        }
                        // Each signature covers only the records since the previous signature
                        // record or start marker.
                        recordsToVerify.clear();

                        if (verified){
                            verifyInfo.append(" Success \n");
                        } else {
                            verifyInfo.append(" Failure \n");
                            valid = false;
                        }

                        verifyInfo.append(sigRecord.getVerifyLog());

                    } else {
                        // A signature with nothing pending does not affect valid.
                        recordsToVerify.clear();
                        verifyInfo.append("("+recordNum+") SignatureRecord with no data to verify. Ignoring. \n");
                    }
                }
            } else {
                recordsToVerify.add(record);
                verifyInfo.append("("+recordNum+") Data Record Found.\n");
            }

            recordNum++;
        }
        
        //verify the final ndef records if there are not signature records at the end
        NDEFVerify.verify( recordsToVerify, null, null, null );

        // Trailing records after the last signature were passed on unsigned just above and never
        // change valid.
        ndefMessage.setVerifyLog(verifyInfo.toString());
        ndefMessage.setVerified(valid);
        
        return ndefMessage;
    }

   
    /**
     * Static helper method to parse a byte[] into its respective NDEF records
     * 
     * @param ndefMessageByteArray
     * @return
     * @throws NDEFEncodingException
     */

    public static NDEFMessage parse( byte[] ndefMessageByteArray ) throws NDEFEncodingException {

        //Needed for exception
        int recordNum = 1;

        // An empty array yields a message with no records. Record boundaries come only from the
        // length fields; MB and ME bits are not checked.
        NDEFMessage ndefMessage = new NDEFMessage();
        //parse through each record
        for (int i = 0; i < ndefMessageByteArray.length; ) {

            // Counts the header and type-length bytes. It grows by 1 or 4 for the payload length
            // and by 1 for the id length.
            int length = 2;
            byte header = ndefMessageByteArray[i];

            // type_length is a signed byte, so 0x80 and above reads as negative and is rejected
            // below. It is read in the try below, with the payload length.
            byte type_length = 0;

            byte id_length = 0;
            int payload_length = 0;
            boolean isSR = (header & NDEFConstants.SR) != 0;
            try {
                type_length = (byte)(ndefMessageByteArray[i+1] & 0xFF);
                //short record - payload size is 1 byte, otherwise 4 bytes
                if (isSR) {
                    length++;
                    payload_length = (ndefMessageByteArray[i+2] & 0xFF);
                }  else {
                    length+=4;
                    // Big-endian four-byte length. A top byte of 0x80 or more gives a negative
                    // int, rejected below.
                    payload_length =  (ndefMessageByteArray[i+2] & 0xFF) << 24  |
                                      (ndefMessageByteArray[i+3] & 0xFF) << 16  |
                                      (ndefMessageByteArray[i+4] & 0xFF) << 8   |
                                      (ndefMessageByteArray[i+5] & 0xFF)        ;
                }
                
            } catch (IndexOutOfBoundsException iOO ) {
                throw new NDEFEncodingException("Record #"+recordNum+": Exception Parsing Payload Length. Tried to access index out of bounds" ,iOO );
            }
            
            try {
                //add the length of the id
                if ( (header & NDEFConstants.IL) != 0 ) {
                    // Signed byte as with the type length: 0x80 and above is rejected below.
                    id_length = (byte)(ndefMessageByteArray[i+length] & 0xFF);
                    length++;
                }
            } catch ( IndexOutOfBoundsException iOO ) {
                throw new NDEFEncodingException("Record #"+recordNum+": Out of Bounds Error while parsing the ID Length. " +
                                                "Tried to access index "+ (i+length) + ". " +
                                                "Total Size: " + ndefMessageByteArray.length , iOO );
            }
            
            
            //add indexes of type, id, payload, and length itself
            //this should tell us the full record size, which we can then copy over into a single full record    
            int recordLength = length + type_length + payload_length + id_length;

            // Example: a short record with type length 1, payload 5 and no id gives recordLength =
            // 3 + 1 + 5 = 9, and the next record starts 9 bytes on. These checks run before
            // allocation, so an oversized or negative length becomes an NDEFEncodingException
            // instead of an allocation failure or NegativeArraySizeException.
            if (payload_length > MAX_BYTE_ALLOCATION_SIZE)
                    throw new NDEFEncodingException("Record #"+recordNum+" payload is larger than this system supports." +
                                                    " Max Size (bytes): " + MAX_BYTE_ALLOCATION_SIZE +
                                                    ". Payload size (bytes): " + payload_length
                                                   );

            if (type_length < 0 )
                    throw new NDEFEncodingException("Record #"+recordNum+" reported Type Length is negative (" + type_length +")" );
            if (payload_length < 0 )
                    throw new NDEFEncodingException("Record #"+recordNum+" reported Payload Length is negative (" + payload_length +")" );
            if (id_length < 0 )
                    throw new NDEFEncodingException("Record #"+recordNum+" reported ID Length is negative (" + id_length +")" );
            if (recordLength < 0 )
                    throw new NDEFEncodingException("Record #"+recordNum+" reported Record Length is negative (" + recordLength +")" );
                    
            
            byte[] record = new byte[recordLength];
            byte[] type_bytes = new byte[type_length];         
            byte[] id_bytes = new byte[id_length];
            byte[] payload = new byte[payload_length];    
            
            
            //arraycopy throws IndexOutOfBoundsException when a reported length exceeds the remaining data
            
            int remainingBytes = 0;
            
            //copy the bytes of the type to its own array, length is in the record
            remainingBytes = ndefMessageByteArray.length - i - length;
            try {
                System.arraycopy(ndefMessageByteArray, i+length, type_bytes, 0, type_length);
                            
            } catch (IndexOutOfBoundsException iOO ){
                throw new NDEFEncodingException("Record #"+recordNum+": Type Length provided is greater than remaining data. " +
                                                "Reported Size (bytes): " + type_length + ". Remaining Bytes: "+remainingBytes, iOO );
            } 
            
            //copy the bytes of the id to its own array, length is in the record
            remainingBytes = ndefMessageByteArray.length - i - length - type_length;
            try {
                System.arraycopy(ndefMessageByteArray, i+length+type_length, id_bytes, 0, id_length);
            } catch (IndexOutOfBoundsException iOO ){
                throw new NDEFEncodingException("Record #"+recordNum+": ID Length provided is greater than remaining data. " +
                                                "Reported Size (bytes): " + id_length + ". Remaining Bytes: "+remainingBytes, iOO );
            }
                       
            //copy the bytes of the payload to its own array, length is in the record
            remainingBytes = ndefMessageByteArray.length - i - length - type_length - id_length;
            try {
                System.arraycopy(ndefMessageByteArray, i+length+type_length+id_length, payload, 0, payload_length);
            } catch (IndexOutOfBoundsException iOO ){
                throw new NDEFEncodingException("Record #"+recordNum+": Payload Length provided is greater than remaining data. " +
                                                "Reported Size (bytes): " + payload_length + ". Remaining Bytes: "+remainingBytes, iOO );
            }

            //copy the bytes of the full record to its own array, length is in the record
            remainingBytes = ndefMessageByteArray.length - i;
            try {
                // The full record bytes, header included, are kept on the parsed record. This copy
                // spans the whole range the parts were taken from.
                System.arraycopy(ndefMessageByteArray, i, record, 0, recordLength);	
            } catch (IndexOutOfBoundsException iOO ){
                throw new NDEFEncodingException("Record #"+recordNum+": Record Size provided is greater than remaining data. " +
                                                "Reported Size (bytes): " + recordLength + ". Remaining Bytes: "+remainingBytes, iOO );
            }
                        

            //look for signature record
            NDEFRecord parsedRecord;

            // Type bytes are compared exactly, so any difference in value or length falls through
            // to UnknownRecord.
            if (type_length == 3 &&
                type_bytes[0] == (byte)0x53  &&
                type_bytes[1] == (byte)0x69  &&
                type_bytes[2] == (byte)0x67 ) {

                parsedRecord = new SignatureRecord( record, header, type_bytes, id_bytes, payload );
    
            } else if (type_length == 2 &&
                type_bytes[0] == (byte)0x53  &&
                type_bytes[1] == (byte)0x70 ) {
                parsedRecord = new SmartPosterRecord( record, header, type_bytes, id_bytes, payload );
            } else if (type_length == 1 ) {
                // Any other one-byte type becomes UnknownRecord.
                if (type_bytes[0] == (byte)0x54)
                    parsedRecord = new TextRecord( record, header, type_bytes, id_bytes, payload );
                else if (type_bytes[0] == (byte)0x55)
                    parsedRecord = new URIRecord( record, header, type_bytes, id_bytes, payload );
                else
                    parsedRecord = new UnknownRecord( record, header, type_bytes, id_bytes, payload );

            } else {
                parsedRecord = new UnknownRecord( record, header, type_bytes, id_bytes, payload );
            }

           
            //add the record to the msg
            ndefMessage.add(parsedRecord);

                

            //increment the current position
            i += recordLength;
            recordNum++;
        }

        return ndefMessage;
    }
   
    @Override
    public String toPlainText() {
        return toPlainText(new StringBuffer(), 0).toString();
    }
  
    @Override
    public StringBuffer toPlainText(StringBuffer sb, int indentLevel) {
        ArrayList<NDEFRecord> records = getRecords();
        
        final String LINE_SEPARATOR = System.getProperty("line.separator");
        
        indent(sb, indentLevel).append("NDEF Message {").append(LINE_SEPARATOR);
    
        int i = 0;
        for (NDEFRecord r : records)
        {
            // Indexes print from 0, while recordNum in verify and parse counts from 1.
            indent(sb, indentLevel+1).append("[").append(i).append("] ").append("NDEFRecord")
            .append(LINE_SEPARATOR);
            
            // Any record not of the four listed classes must be an UnknownRecord, or the cast
            // throws ClassCastException.
            if (r instanceof SignatureRecord) {
                ((SignatureRecord)r).toPlainText(sb,indentLevel+2);
            } else if (r instanceof TextRecord) {
                ((TextRecord)r).toPlainText(sb,indentLevel+2);
            } else if (r instanceof URIRecord) {
                ((URIRecord)r).toPlainText(sb,indentLevel+2);
            } else if (r instanceof SmartPosterRecord) {
                ((SmartPosterRecord)r).toPlainText(sb,indentLevel+2);
            } else {  
                ((UnknownRecord)r).toPlainText(sb,indentLevel+2);
            }

            i++;
        }
                
        indent(sb, indentLevel).append("}").append(LINE_SEPARATOR);
        
        return sb;
    }


}
