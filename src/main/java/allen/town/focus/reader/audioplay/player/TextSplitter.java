/*
 * Splits text into segments of about 100 units each, as counted and cut by ListJoinUtils. It
 * records each segment's character length and the share of the whole text held by the first
 * segment. setText must run before getSegment or getSegmentLength.
 */
package allen.town.focus.reader.audioplay.player;

import allen.town.focus.reader.util.ListJoinUtils;

import android.util.Log;

public class TextSplitter {
    private String[] segments;
    private int[] segmentLengths;
    private int cursor = 0;
    public int count = 0;
    public double firstRatio;
    public double restRatio;
    private boolean multiSegment = false;

    private void split(String content) {
        int length = ListJoinUtils.getTextLength(content);
        int sourceLength = content.length();
        // count is the length divided by 100, rounded up: length 250 gives 2 with remainder 50, so
        // count becomes 3.
        int m = length % 100;
        count = Double.valueOf(length / 100).intValue();
        count = m == 0 ? count : count + 1;
        multiSegment = count > 1;
        segments = new String[count];
        segmentLengths = new int[count];
        if (count == 1) {
            segments[0] = content;
            segmentLengths[0] = content.length();
            firstRatio = 1.0;
            restRatio = 0;
        } else {
            int index = ListJoinUtils.getSplitIndex(content, 100);
            // first segment
            segments[0] = content.substring(0, index);
            segmentLengths[0] = segments[0].length();

            String newContent = content.substring(index);
            int i = 1;
            do {
                index = ListJoinUtils.getSplitIndex(newContent, 100);
                segments[i] = newContent.substring(0, index);
                segmentLengths[i] = segments[i].length();
                i++;
                newContent = newContent.substring(index);
            } while (newContent.length() > 0);
            // For example, a 400-character text whose first piece is 100 characters gives
            // firstRatio 0.25 and restRatio 0.75.
            firstRatio = (double) segmentLengths[0] / sourceLength;
            restRatio = 1 - firstRatio;
        }

        // When ListJoinUtils cuts fewer pieces than predicted, the trailing slots stay null and
        // are dropped from count, so getSegment returns null past them.
        for (int i = segments.length - 1; i >= 0; i--) {
            if (segments[i] == null) {
                count -= 1;
            }
        }

        Log.d("audioPlayer", "split, count:" + count);
        cursor = 0;
    }

    public String getSegment(int index) {
        if (index >= count) {
            return null;
        }
        return segments[index];
    }

    public int getSegmentLength(int index) {
        return segmentLengths[index];
    }

    /**
     * Clears the segments and counters; segmentLengths and the ratios remain until the next split.
     */
    public void reset() {
        cursor = 0;
        count = 0;
        multiSegment = false;
        segments = null;
    }

    public boolean setText(String context) {
        if (context == null) {
            return false;
        }
        split(context);
        return true;
    }

}
