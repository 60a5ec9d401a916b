/*
 * Splits a firmware image into pages of at most 1024 data bytes and holds one pending update with
 * the time it was queued. cutToPages puts the page's data length, as a four-digit decimal string,
 * before each page's bytes, ends each page with a carriage return and appends a boot-end command
 * as the final entry. The static servicePass and attempts maps are shared by all instances.
 */
package service;

import channelserver.NIOServer;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class FirmUpdate {
    
    public ArrayList<byte[]> firmPages;
    public long queued;
    
    public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
    
    private static final int pageSize = 1024;
    /**
     * Width of the length header; makeControlSum pads to exactly this many characters for sizes up
     * to 9999.
     */
    private static final int sum = 4;
    private static final String prefix = "";
    private static final String postfix = "\r";
    private static final String bootend = "0011at$boot end\r";
    
    FirmUpdate(ArrayList<byte[]> firmPages) {
        this.firmPages = firmPages;
        this.queued = NIOServer.currentTimeMillis();
    }
    
    /**
     * Example: 2500 bytes gives ceil(2500 / 1024.0) = 3 pages, two full ones with header 1024 and
     * a last one of 2500 - 2048 = 452 bytes with header 0452, then the boot-end line. Empty input
     * returns one empty array and no boot-end line.
     */
    static ArrayList<byte[]> cutToPages(byte[] b) {
        ArrayList<byte[]> result = new ArrayList<>(100);

        if (b.length == 0) {
            result.add(b);
        } else {
            String wholePageSum = makeControlSum(pageSize);
            int pages = (int) Math.ceil(b.length / (double) pageSize);
            //generate whole pages
            for (int i = 0; i < pages - 1; i++) {
                // Buffer sizes use String.length() while copies use getBytes(), which agree only
                // for single-byte text such as these ASCII constants.
                byte[] page = new byte[pageSize + sum + prefix.length() + postfix.length()];
                System.arraycopy(prefix.getBytes(), 0, page, 0, prefix.length());
                System.arraycopy(wholePageSum.getBytes(), 0, page, prefix.length(), sum);
                System.arraycopy(b, i * pageSize, page, prefix.length() + sum, pageSize);
                System.arraycopy(postfix.getBytes(), 0, page, prefix.length() + sum + pageSize, postfix.length());
                result.add(page);
            }

            //generate last page
            int left = b.length - (pages - 1) * pageSize;
            // left is always 1 to 1024 because pages rounds up; for an exact multiple such as 2048
            // the last page is a full 1024.
            String leftPageSum = makeControlSum(left);

            byte[] page = new byte[left + sum + postfix.length() + prefix.length()];
            System.arraycopy(prefix.getBytes(), 0, page, 0, prefix.length());
            System.arraycopy(leftPageSum.getBytes(), 0, page, prefix.length(), sum);
            System.arraycopy(b, (pages - 1) * pageSize, page, prefix.length() + sum, left);
            System.arraycopy(postfix.getBytes(), 0, page, prefix.length() + sum + left, postfix.length());
            result.add(page);
            result.add(bootend.getBytes());
        }
        return result;
    }
    
    // left-pad the size with zeros to four digits
    private static String makeControlSum(int size) {
        String wholePageSum = size + "";
        // Sizes of four or more digits fall through unchanged, so 1024 stays 1024.
        switch (wholePageSum.length()) {
            case 1 : wholePageSum = "000" + wholePageSum; break;
            case 2 : wholePageSum = "00" + wholePageSum; break;
            case 3 : wholePageSum = "0" + wholePageSum; break;
        }
        return wholePageSum;
    }

}
