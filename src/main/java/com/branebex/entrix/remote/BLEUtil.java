/*
 * Static helpers for Bluetooth Low Energy data: a hex dump of a byte array for logs, a parser that
 * walks advertising records into service UUIDs and a local name, and a pair of functions that pack
 * a phone number into bytes and unpack it. encodeTelephone and decodeTelephone mirror each other:
 * digit pairs become complemented bytes, which are always negative, other ASCII characters stay
 * positive, and a zero byte ends the data.
 */
package com.branebex.entrix.remote;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BLEUtil {

    private static final String TAG = "BLEUtil";

    /**
     * Renders at most the first 32 bytes, each as two lowercase hex digits and a space; masking
     * with 0xff turns a byte of -1 into ff rather than a sign-extended value.
     */
    public static String dumpByteArray(byte[] theByteArray){
        StringBuilder sb = new StringBuilder();
        int numBytes = theByteArray.length;
        if (numBytes>32)
            numBytes = 32;
        for (int i=0; i<numBytes; i++){
            Byte b = theByteArray[i];
            int unsignedByte = b.intValue() & 0xff;
            sb.append(String.format("%02x ", unsignedByte));
        }
        return  sb.toString();
    }

    /**
     * Each advertising record is a length byte that counts the type byte plus payload, then the
     * type byte and payload; null input gives an empty UUID list and a null name, and parsing
     * stops at a zero length or when two or fewer bytes remain.
     */
    public static BLEAdvertisedData parseAdertisedData(byte[] theAdvertisedData){
        List<UUID> serviceIds= new ArrayList<>();
        String deviceAlias=null;
        if (theAdvertisedData==null)
            return new BLEAdvertisedData(serviceIds, null);
        ByteBuffer buffer = ByteBuffer.wrap(theAdvertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while(buffer.remaining() > 2){
            byte length = buffer.get();
            if (length == 0) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // length still counts the type byte, so a record of length 5 reads two UUIDs
                    // and leaves 1.
                    while (length >= 2) {
                        // The little-endian short fills the first eight hex digits of the
                        // Bluetooth base UUID, so bytes 0x0d 0x18 give
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        serviceIds.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        // With little-endian order the first eight bytes read are the low half of
                        // the UUID.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        serviceIds.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                case 0x09:
                    //Complete Local Name
                    byte[] nameBytes = new byte[length-1];
                    buffer.get(nameBytes);
                    try {
                        deviceAlias = new String(nameBytes, "utf-8");
                    }catch (UnsupportedEncodingException ex){
                        ex.printStackTrace();
                    }
                    break;
                default:
                    // skip
                    ((Buffer) buffer).position(buffer.position() + length - 1);
                    break;
            }
        }
        return new BLEAdvertisedData(serviceIds, deviceAlias);
    }


    /**
     * Example: "12a5" yields 12 as 12 ^ 0xFF = 0xF3, then 'a', then '5' as plain ASCII because no
     * digit follows it, then the terminating 0; characters at or above 128 are dropped, and pairs
     * 00 to 99 map to bytes 0xFF down to 0x9C, all negative, so they never clash with ASCII bytes.
     */
    public static byte[] encodeTelephone(String theTelephone){
        List<Byte> tmp= new ArrayList<>();


        for (int idx=0; idx<theTelephone.length(); idx++){
           if (Character.isDigit(theTelephone.charAt(idx))&&
                   (idx+1)<theTelephone.length() &&
                Character.isDigit(theTelephone.charAt(idx+1))){
               Byte dataByte = Byte.parseByte(theTelephone.substring(idx, idx+2), 10);
               dataByte = (byte) ((byte)0xFF & (dataByte ^(byte) 0xFF)); // two digits packed as a complemented byte, never an ASCII character
               tmp.add(dataByte);
               idx++;
           }else if (theTelephone.charAt(idx)<(char) 128) { //ASCII character
               Byte dataByte = (byte) theTelephone.charAt(idx);
               tmp.add(dataByte);
           }
        }
        // One extra slot holds the zero terminator that decodeTelephone stops at.
        byte[] dataBytes = new byte[tmp.size()+1];
        for (int idx=0; idx<tmp.size(); idx++){
            dataBytes[idx]=tmp.get(idx);
        }
        dataBytes[tmp.size()] = 0;
        return dataBytes;
    }

    /**
     * Reads until a zero byte or the end of the array; positive bytes are ASCII characters and
     * negative bytes are complemented digit pairs.
     */
    public static String decodeTelephone(byte[] theDataBytes){
        StringBuffer buffer = new StringBuffer();
        for (int idx=0; idx<theDataBytes.length; idx++){
            Byte dataByte = theDataBytes[idx];
            if (dataByte==0x00) // End
                break;
            else if (dataByte>0){ //ASCII character
               buffer.append((char) dataByte.byteValue());
            }else {
                // Complementing undoes the encoding: byte 0xF3 (-13) becomes 12, and 0xFA becomes
                // 5, printed as 05 so each pair keeps two digits.
                int dataByteAsInt = ~dataByte & 0xff;
                if (dataByteAsInt==0x00){
                    buffer.append("00");
                }else if (dataByteAsInt<10){
                    buffer.append("0"+dataByteAsInt);
                }else{
                    buffer.append(dataByteAsInt);
                }
            }
        }
        return buffer.toString();
    }

}
