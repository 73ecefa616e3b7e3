/*
 * Guesses a text file's character set. A byte-order mark selects UTF-16LE, UTF-16BE or UTF-8;
 * otherwise the bytes are scanned for a three-byte UTF-8 sequence, and GBK is the default.
 */
package com.calnerel.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class CharsetDetector {

	/**
	 * Returns an empty string, not a charset name, when the path does not exist.
	 */
	public static String detectEncoding(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
			return detectEncoding(file);
		}
        
        return "";
	}

    static String detectEncoding(File file) {
        // GBK is returned unless a mark or a three-byte UTF-8 sequence is found, including for an
        // empty file and after an exception.
        String strCharset = "GBK";
        byte[] first3Bytes = new byte[3];

        try {
            boolean checked = false;
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            // A mark limit of 3 covers the three bytes read next, so reset can return to the first
            // byte.
            bis.mark(3);
            // For a file of one or two bytes, the unread slots stay 0, so only the two-byte UTF-16
            // marks can match.
            int read = bis.read(first3Bytes, 0, 3);
            if (read == -1) {
                bis.close();
                return strCharset;
            }
            if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
                strCharset = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
                strCharset = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB
                    && first3Bytes[2] == (byte) 0xBF) {
                strCharset = "UTF-8";
                checked = true;
            }

            if (!checked) {
                // Scanning starts again from the first byte, so a character that begins among
                // the bytes read above is seen whole. ASCII bytes below 0x80 simply continue, so a
                // file of only ASCII text stays GBK.
                bis.reset();
                while ((read = bis.read()) != -1) {
                    // A byte of 0xF0 or above, or a continuation byte with no lead byte, ends the
                    // scan with GBK.
                    if (read >= 0xF0) {
                        break;
                    }
                    if (0x80 <= read && read <= 0xBF) {
                        break;
                    }
                    // A pair such as C3 A9 is passed over without a decision, so text with only
                    // two-byte sequences stays GBK.
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bis.read();
                        // 双字节 (0xC0 - 0xDF)
                        if (0x80 <= read && read <= 0xBF) { // （0x80 - 0xBF）,也可能在GB编码内
                            continue;
                        } else {
                            break;
                        }
                    } else if (0xE0 <= read && read <= 0xEF) {// 也有可能出错，但是几率较小
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = bis.read();
                            // For E4 B8 AD, a lead byte in 0xE0-0xEF followed by two continuation
                            // bytes, the file is taken as UTF-8 at the first such sequence.
                            if (0x80 <= read && read <= 0xBF) {
                                strCharset = "UTF-8";
                                break;
                            } else
                                break;
                        } else
                            break;
                    }

                }
            }
            bis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return strCharset;
    }	
}
