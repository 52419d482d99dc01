/*
 * Reports which of the four fixed IDs 101 to 104 are absent from a given array, in ascending
 * order.
 */
package com.i2e1.taltenia.data;

public class MissingIdFinder {
    private static int[] defaultIds = new int[]{101, 102, 103, 104};

    public static int[] findMissing(int[] ids) {

        int counter = 0;
        // Result size is taken from the input length and assumes ids holds distinct values from
        // the default set; for example, {102, 104} gives size 2 and result {101, 103}.
        int missingItems = 4 - ids.length;
        int[] missingArray = new int[missingItems];

        for(int i = 0; i<defaultIds.length; i++){
            // Stops filling once the expected number of slots is used.
            if(counter<missingItems){
                boolean containsId = false;
                for(int givenID: ids){
                    if(defaultIds[i] == givenID){
                        containsId = true;
                        break;
                    }
                }
                if(!containsId){
                    missingArray[counter] = defaultIds[i];
                    counter++;
                }

            }
        }

        return missingArray;
    }
}
