package com.jalnezo.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Reads the entire contents of a {@link File} to a byte array.
     *
     * @param theFile - the file that should be read
     *
     * @return Byte array containing all of the bytes from the File.
     *
     * @throws IOException if the file can't be read
     */
    public static byte[] fullyReadFileToBytes(File theFile) throws IOException {
        // Create the byte array that will hold all of the bytes of the file
        int size = (int) theFile.length();
        // The length is cast to int, so the whole file must fit in one array.
        byte rtrnValue[] = new byte[size];
        byte readBuffer[] = new byte[size];

        // Read from the FileInputStream
        FileInputStream theInput = new FileInputStream(theFile);
        try {
            int readCount = theInput.read(rtrnValue, 0, size);
            if (readCount < size) {
                // Not everything was read at once, keep reading the rest
                int remainingSize = size - readCount;
                // Each later read lands in readBuffer and is copied to where the data so far ends.
                // For example, with size 10 and 6 bytes from the first read, the next 4 bytes are
                // copied to offset 6.
                while (remainingSize > 0) {
                    readCount = theInput.read(readBuffer, 0, remainingSize);
                    System.arraycopy(readBuffer, 0, rtrnValue, size - remainingSize, readCount);
                    remainingSize -= readCount;
                }
            }
        } catch (IOException ioEx) {
            // Rethrow the caught exception to the caller
            throw ioEx;
        } finally {
            // Runs on both the success path and the rethrow path.
            theInput.close();
        }

        return rtrnValue;
    }
}
