package com.cylevex.reader.pdf;

class CmapToCidTableK1 {

    /**
     * Returns the CMap-to-CID character table for the given name, or null if none matches.
     */
    public static char[][] getCmapToCidTable(String name) {
        char[][] cmapArray = null;
        if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray()};
        } else if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray(),
                    "".toCharArray()};
        } else if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray()};
        } else if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray()};
        } else if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray(),
                    "".toCharArray()};
        } else if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray(),
                    "".toCharArray()};
        } else if (name.equals("")) {
            cmapArray = new char[][]{
                    "".toCharArray()};
        }
        return cmapArray;
    }
}
