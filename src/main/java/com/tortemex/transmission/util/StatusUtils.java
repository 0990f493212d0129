/*
 * Reads the server's block status string, whose first character is a header and whose later
 * characters each mark one block.
 */
package com.tortemex.transmission.util;

import java.util.regex.Pattern;

public class StatusUtils {
    public static boolean isCompleted(String status, int blockCount){
        // For blockCount 3 the pattern is "1{4}", so only "1111" matches, header included.
        Pattern pattern = Pattern.compile("1{" + (blockCount + 1) + "}");
        return  pattern.matcher(status).matches();
    }

    //头部字符不做计算
    public static double calculateProgress(String status){
        int len = status.length();

        int completeCount = 0;
        int unCompleteCount = 0;
        // Starts at index 1; any character other than '0' counts as done.
        for(int i = 1; i < len; i++){
            if( status.charAt(i) == '0' ){
                unCompleteCount ++;
            } else {
                completeCount ++;
            }
        }

        return (double)completeCount / (completeCount + unCompleteCount);
    }
}
